/*
 * Drives the edit page of a plan-adjustment bill: a card entry lists the bill's original reports,
 * and a spreadsheet shows the adjustment details of the selected card. Selecting a card, changing
 * a page dimension or saving reloads the report through a lazily created
 * PlanChangeManageController, which calls back into this view through refreshPageDim, refreshBook
 * and updateCell. Cell edits, F7 picks and row deletions flow the other way, into the controller's
 * copy, update and deleteRows. State shared across requests lives in the page cache: the
 * serialized report data manager, the current max row and column, the page-dimension mapping, the
 * hidden rows and columns, the F7 cell position, and flags such as INIT_REPORT_FIRST and
 * confirmAudit. Submit, audit, data verification and row deletion pass through confirm or result
 * dialogs whose callbacks re-invoke the next operation, and rowAndColVisible can only run after a
 * report has been loaded into the cache.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.impl.ReportVerifyControllerImpl;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.RowAndColVisibleCmdChain;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 预算调整单编辑页插件
 * 主附表以卡片分录切换，加载对应报表的调整明细
 */
public class ReportPlanAdjustPlugin extends AbstractSpreadPlugin implements IPlanChangeManageView, IReportVerifyView {

     private static final String MAIN_REPORT_NUMBER = "MAIN_REPORT_NUMBER";

     /**
      * Created on first use by getOrCreateReportController and kept for the life of this plugin
      * instance; pageRelease and a card switch call release on it, but the reference itself is
      * never cleared.
      */
     private IPlanChangeManageController planChangeManageController;

    /**
     * Built once by getReportVerifyController, bound to the report of the card selected at that
     * moment; later card switches do not rebuild it.
     */
    private IReportVerifyController verifyController;

    /**
     * Page-cache flag: initCardEntryEntityAndGetDefaultReport sets it to "Y" just before selecting
     * card 0, so the row-click event raised by that selection returns early instead of reloading
     * the report a second time; the click handler then sets it to "N".
     */
    private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";

    /**
     * Lazily built in getCellDataSource over a page cache service keyed by this page's id, so
     * every request reads the same cached cell grid and metadata.
     */
    private CellDataSource cellDataSource;

    /**
     * Used by getRollPeriodRow4DetailTemp to turn a cached cell's style mark back into style info
     * before testing its style flag.
     */
    private AuxiliaryCellStyleConvert auxiliaryCellStyleConvert = new AuxiliaryCellStyleConvert();

    /**
     * Key of the spreadsheet control; spreadF7LookUpData also uses it as the target of the
     * client-side setLookupData call.
     */
    protected String getSpreadKey() {
        return "spreadap";
    }

     /**
      * Null or empty lists show nothing; two or more messages are joined with newlines into one
      * message box (for example ["a","b"] gives "a\nb"), and a single message is shown as an error
      * notification instead.
      */
     public void showErrMessage(List<String> errMessageList) {
          if (!CollectionUtils.isEmpty(errMessageList)) {
               if (errMessageList.size() > 1) {
                    this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]), errMessageList.stream().reduce((a, b) -> {
                         return a + '\n' + b;
                    }).orElseGet(() -> {
                         return "";
                    }), MessageTypes.Default);
               } else if (errMessageList.size() == 1) {
                    this.getView().showErrorNotification(errMessageList.get(0));
               }
          }

     }

     /**
      * A null message is ignored; any other string, even an empty one, is shown as a success
      * notification.
      */
     public void showSuccessMessage(String successMessage) {
          if (null != successMessage) {
               this.getView().showSuccessNotification(successMessage);
          }
     }

     /**
      * A null message is ignored; any other string is shown as a tip notification.
      */
     public void showWarnMessage(String warnMessage) {
          if (null != warnMessage) {
               this.getView().showTipNotification(warnMessage);
          }

     }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("refreshreport", "refreshimg","showadjustsubjects");
        //监听卡片分录行点击事件
        addCardEntryListener();

        // Written by refreshPageDim after a report load; before the first load this is absent, the
        // mapping is empty and no page-dimension F7 listeners are added.
        String mapperInfoStr = this.getView().getPageCache().get("page_dim_mapping_cache");

        // Also written by refreshPageDim from the template's system id.
        String sysId = this.getView().getPageCache().get("system_id_cache");

        // Maps a page-dimension control key such as custompagemember1 to the template dimension
        // whose members it may show.
        Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);
        if (EmptyUtil.isNoEmpty(mapperInfo)) {
            Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entries) {
                BasedataEdit pageDim = this.getControl(entry.getKey());
                pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    TemplateDim templateDim = entry.getValue();
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // When no system id has been cached the filter falls back to 0 for bodysystem.
                    QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> {
                        return 0L;
                    }));
                    filter.and("dimtype", "=", templateDim.getDimType().getNumber());
                    // Restricts the list to the member scope of that page dimension, on top of its
                    // dimension type.
                    filter.and("id", "in", templateDim.getMemberScope());
                    showParameter.getListFilterParameter().setFilter(filter);
                    showParameter.setShowTitle(false);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
                });
            }
        }

        BasedataEdit detailPeriod = (BasedataEdit) this.getControl("detailperiod");
        // The detail-period selector lists only enabled periods of the bill's body system and
        // report type that are children of the bill's report period; bodysys, reportperiod and
        // reporttype are read directly, so all three must be set before this selector is opened.
        detailPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //设置期间的的根据主体系获取
            DynamicObject system = this.getModel().getDataEntity().getDynamicObject("bodysys");
            QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
            //报表期间为期间过滤明细期间的父级
            DynamicObject reportPeriodDy = this.getModel().getDataEntity().getDynamicObject("reportperiod");
            filter.and(new QFilter("parent", "=", reportPeriodDy.getPkValue()));
            //报表类型
            DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
            filter.and("reporttype", "=", reportType.getPkValue());
            filter.and("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
        });

        this.addClickListeners("reportplanadjustbill", "openfilter");
        // Reads the report data manager from the page cache, so the filter controls follow the
        // report loaded in the previous request.
        filterControlInit();
    }

    /**
     * Wires the card entry: a row click switches the spreadsheet to the clicked report, and a
     * hyperlink click opens that report read-only in a modal window.
     */
    private void addCardEntryListener() {
        CardEntry cardEntry = (CardEntry) getControl("card_entryentity");
        cardEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int row = evt.getRow();
                int[] selectRows = cardEntry.getSelectRows();
                // Zero or several selected cards: the selection is reset to the clicked card and,
                // in staged status, the header is saved; the report is not reloaded in this
                // branch.
                if (selectRows.length != 1) {
                    cardEntry.clearEntryState();
                    cardEntry.selectCard(row);
                    //非单选时改为选中当前卡片，暂存状态下先保存
                    if (checkRequire()) {
                        convertHeadAndDoSave();
                    }
                    return;
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
                // The report is loaded from fpm_report only to read its template type, which
                // decides the menu and checkbox handling below.
                Long reportId = entryEntity.get(row).getLong("cardreportid");
                DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));

                DynamicObject templateDy = report.getDynamicObject("template");
                String templateType = templateDy.getString("templatetype");
                String status = getModel().getDataEntity().getString("billstatus");
                //明细模板且暂存状态时隐藏删除行菜单
                if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())
                        && "A".equals(status)) {
                    List<String[]> contextMenuItemsEnums = new ArrayList<String[]>() {
                        {
                            add(new String[]{ContextMenuItemsEnum.DELETEROWS.getNumber()});
                        }
                    };
                    getSpreadCommandInvoker().hideContextSubMenuItems(null, contextMenuItemsEnums);
                }

                // Consumes the "Y" set while rebuilding the cards, so the automatic selection of
                // card 0 does not trigger a second load right after afterBindData.
                if (Objects.equals(getPageCache().get(INIT_REPORT_FIRST), "Y")) {
                    getPageCache().put(INIT_REPORT_FIRST, "N");
                    return;
                }

                //初始化操作
                controlShowAdjustSubjectsFieldVisible(templateType, status, false);

                // The "reportname" option makes switchParamLoadChangeReport release the controller
                // and load the new report without page-dimension members.
                switchParamLoadChangeReport("reportname", true);

                // Hiding is reapplied because the reload rebuilds the sheet and the cached data
                // manager.
                rowAndColVisible();
            }
        });
        // If several cards are selected, the selection is narrowed to the clicked card before the
        // report opens in view mode.
        cardEntry.addHyperClickListener(hyperLinkClickEvent -> {
            final int rowIndex = hyperLinkClickEvent.getRowIndex();
            int[] selectRows = cardEntry.getSelectRows();
            if (selectRows.length > 1) {
                cardEntry.clearEntryState();
                cardEntry.selectCard(rowIndex);
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("card_entryentity");
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            Long reportId = dynamicObject.getLong("cardreportid");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("fpm_reportplan");
            // fpm_reportplan receives the card's report id through the report_id custom parameter.
            showParameter.setCustomParam("report_id", reportId);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "submitadjustplan":
                String adjustReason = (String) this.getModel().getValue("adjustreason");
                // A blank adjustment reason cancels the submit before any confirmation is shown.
                if (StringUtils.isEmpty(adjustReason)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写调整原因", "ReportPlanAdjustPlugin_5", "tmc-fpm-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }

                String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_1", "tmc-fpm-formplugin", new Object[0]);
                // The submit request always stops here; when the user answers Yes, confirmCallBack
                // invokes dataverifysubmit, which runs the rule checks and then the real submit.
                this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
                args.setCancel(true);
                break;
            case "dataverifysubmit"://数据校验并提交
                // initRuleCheckDTO builds one DTO per original report, and only those DTOs for
                // which loadRule returns true are checked.
                List<ReportRuleCheckDTO> dataVerifySubmitRuleFilter = initRuleCheckDTO(true).stream().filter(item -> getReportVerifyController().loadRule(item, args)).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(dataVerifySubmitRuleFilter)) {
                    for (ReportRuleCheckDTO checkDTO : dataVerifySubmitRuleFilter) {
                        getReportVerifyController().ruleCheck(checkDTO, args);
                        //校验被取消时不再继续
                        if (args.isCancel()) {
                            break;
                        }
                    }
                }
                //校验通过，则保存数据并执行提交操作
                if (!args.isCancel()) {
                    // Saves without reloading the report, invokes the real submit, then rebuilds
                    // the card entry from the original reports without reloading the sheet.
                    this.saveAndRefresh(false);
                    this.getView().invokeOperation("submit");
                    updateCardView(false);
                }
                break;
            case "dataverify": //执行数据校验
                args.setCancel(true);

                List<ReportRuleCheckDTO> dataVerifyRuleFilter = initRuleCheckDTO(false).stream().filter(item -> getReportVerifyController().loadRule(item, args)).collect(Collectors.toList());
                // When no report has an applicable rule, nothing is saved and no check runs.
                if(CollectionUtils.isEmpty(dataVerifyRuleFilter)){
                    break;
                }
                //执行数据校验前先保存
                if(checkRequire()){
                    // In staged status the data is saved first through saveadjustplan, whose
                    // afterDoOperation handler also reloads the report and reapplies hiding.
                    getView().invokeOperation("saveadjustplan");
                }
                for (ReportRuleCheckDTO checkDTO : dataVerifyRuleFilter) {
                    getReportVerifyController().ruleCheck(checkDTO, args);
                }
                break;
            case "audit":
                String confirmAudit = getView().getPageCache().get("confirmAudit");
                // "1" is set by confirmCallBack after the user accepts the warning; the re-invoked
                // audit then skips the check once and resets the flag to "0".
                if("1".equals(confirmAudit)){
                    getView().getPageCache().put("confirmAudit", "0");
                    break;
                }
                //审核进行校验调整可用与调整后可用的关系
                DynamicObject[] ids = TmcDataServiceHelper.load(new Object[]{this.getModel().getValue("id")},
                        MetadataServiceHelper.getDataEntityType("fpm_reportplan_adjust"));
                // The bill is reloaded from storage and checked for how adjusted available amounts
                // relate to each other; a false left value carries the warning text in the right
                // value.
                Pair<Boolean, String> checkResult = ReportChangeCheckHelper.checkAdjustedAvailableAmt(Arrays.asList(ids));
                if (!checkResult.getLeft()) {
                    String msg = ResManager.loadKDString("%s是否继续？", "ReportPlanAdjustPlugin_2", "tmc-fpm-formplugin", checkResult.getRight());
                    // The audit is cancelled and continues only if the user answers Yes, which is
                    // handled under the "audit" callback id in confirmCallBack.
                    this.getView().showConfirm("", msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("audit", this));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing is done when the operation produced no result.
        if (operationResult != null) {
            switch (operateKey) {
                case "saveadjustplan":
                    if (operationResult.isSuccess()) {
                        // A successful save reloads the report with the current page dimensions,
                        // then reapplies row and column hiding on the rebuilt sheet.
                        this.saveAndRefresh(true);
                        rowAndColVisible();
                    }
                    break;
                case "upsearch":
                    if (operationResult.isSuccess()) {
                        // Opens the main report of the bill through trackUp.
                        this.trackUp();
                    }
                    break;
                case "dataverify":
                    if (operationResult.isSuccess()) {
                        // Shows either the operation message or the rule-check result dialog, as
                        // decided in handleDataVerifyNotify.
                        handleDataVerifyNotify(afterDoOperationEventArgs);
                    }
                    break;
                case "submit":
                case "audit":
                    if (operationResult.isSuccess()) {
                        // A successful submit or audit is followed by a page refresh, so the view
                        // shows the stored status.
                        getView().invokeOperation("refresh");
                    }
                    break;
                case "unsubmit":
                case "unaudit":
                    if (operationResult.isSuccess()) {
                        String billStatus = getModel().getDataEntity().getString("billstatus");
                        // FIXED is passed regardless of the actual template, so visibility depends
                        // only on the new status; propertyChanged=true sets the value through a
                        // normal setValue, which fires propertyChanged for showadjustsubjects.
                        controlShowAdjustSubjectsFieldVisible(TemplateTypeEnum.FIXED.getValue(), billStatus, true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化调整单的卡片分录及字段状态
        initAdjustParamInfo();
        //报表变更单主键
        Long adjustId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue())
                .map(o -> Long.valueOf(o.toString()))
                .orElseGet(() -> 0L);
        Long reportId = getReportId();
        this.getOrCreateReportController().load(adjustId, reportId, getView().getPageId());
        //修改原单据报表的标题为编号
        String originalReportIds = (String) this.getModel().getValue("originalreportids");
        if (StringUtils.isNotBlank(originalReportIds)) {
            // originalreportids is a comma-separated list of report ids; the matching bill numbers
            // are joined with ";", for example ids "11,12" give two numbers shown as "no1;no2".
            Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "billno"),
                    new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
            this.getModel().setValue("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dy -> dy.getString("billno")).collect(Collectors.joining(";")));
        }

        //隐行隐列
        this.rowAndColVisible();
        // The filter panel starts collapsed; the openfilter label toggles it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filterflex"});


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // refreshreport and refreshimg only reapply row and column hiding; they do not reload
        // report data.
        switch (key) {
            case "refreshreport":
            case "refreshimg"://刷新报表
                rowAndColVisible();
                break;
            case "openfilter"://折叠、展开过滤
                Label label = this.getView().getControl("openfilter");
                String openFilter = this.getView().getPageCache().get("open_filter");
                String open = ResManager.loadKDString("展开过滤", "ReportPlanSumPlugin_4", "tmc-fpm-formplugin", new Object[0]);
                String close = ResManager.loadKDString("收起过滤", "ReportPlanSumPlugin_5", "tmc-fpm-formplugin", new Object[0]);
                // Toggle trace: with nothing cached the else branch runs and caches the collapse
                // text while showing the panel; the next click finds that text, which differs from
                // the expand text, so it caches the expand text and hides the panel.
                if (!EmptyUtil.isEmpty(openFilter) && !open.equals(openFilter)) {
                    openFilter = open;
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filterflex"});
                } else {
                    openFilter = close;
                    this.getView().setVisible(Boolean.TRUE, new String[]{"filterflex"});
                }
                label.setText(openFilter);
                this.getView().getPageCache().put("open_filter", openFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the header only in staged status; with refreshReport false,
     * switchParamLoadChangeReport returns before loading anything, so only the save happens.
     */
    private void saveAndRefresh(boolean refreshReport) {
        //暂存状态下先保存
        if (checkRequire()) {
            convertHeadAndDoSave();
        }
        switchParamLoadChangeReport("", refreshReport);
    }

    /**
     * True only when billstatus equals BillStatus.STAGE's number; callers use it to decide whether
     * the header may be saved.
     */
    private boolean checkRequire() {
        String status = getModel().getDataEntity().getString("billstatus");
        if(!Objects.equals(status, BillStatus.STAGE.getNumber())){
            return false;
        }
        return true;
    }

    /**
     * 单据属性变更事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (changeKey) {
            case "adjustreference"://关联引用
                // A null value becomes "", which splits into a set holding one empty string, so
                // the branch below is skipped.
                String newVal = Optional.ofNullable(newValue).map(o -> o.toString()).orElseGet(() -> "");
                Set<String> newSets = Arrays.stream(newVal.split(",")).collect(Collectors.toSet());
                //调整后可用数，切换时需要加上前，后的，即锁定额和使用额
                if (EmptyUtil.isNoEmpty(newSets) && newSets.contains(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())) {
                    newSets.add(PlanChangeReferIndex.LOCKAMT.getValue());
                    newSets.add(PlanChangeReferIndex.REALAMT.getValue());
                    getModel().setValue("adjustreference", newSets.stream().collect(Collectors.joining(",")));
                }
                // Changing which reference columns show does not mark the bill as modified.
                getModel().setDataChanged(false);
                break;

            case "showadjustsubjects":
                // showAdjustSubject returns false when the checkbox change must not reload the
                // report.
                if (showAdjustSubject(e)) {
                    this.saveAndRefresh(true);
                    rowAndColVisible();
                    getModel().setDataChanged(false);
                }
                break;

            case "custompagemember1"://动态维度1
            case "custompagemember2"://动态维度2
            case "detailperiod":
                // Saves and reloads the report for the new page dimension or detail period, then
                // falls through into the next group of cases, which also clears the dirty flag.
                this.saveAndRefresh(true);
                rowAndColVisible();
            case "reportplanadjustbill"://变更报表
            case "amountunit"://金额单位
            case "cardreportname":
            case "cardreportnumber":
            case "cardreportid":
            case "filter_col_01":
            case "filter_col_02":
            case "filter_row_01":
            case "filter_row_02":
                // These fields only steer the display or are filled by code, so their changes do
                // not mark the bill as modified.
                getModel().setDataChanged(false);
                break;

            default:
        }
    }

    /**
     * 创建单据数据时加载调整单
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The page opens an existing adjustment bill: the report_id custom parameter holds that
        // bill's id, and the loaded bill becomes the page's data instead of a blank one.
        super.createNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (Objects.isNull(formShowParameter)) return;
        // The cast requires the caller to pass the id as a Long.
        Long recordId = (Long) formShowParameter.getCustomParam("report_id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(recordId, "fpm_reportplan_adjust");

        String originalReportIds = dynamicObject.getString("originalreportids");

        if (StringUtils.isNotBlank(originalReportIds)) {
            Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "billno"),
                    new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
            // Same bill-number display as in afterBindData, written straight onto the loaded
            // entity before it is bound.
            dynamicObject.set("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dy -> dy.getString("billno")).collect(Collectors.joining(";")));

        }

        e.setDataEntity(dynamicObject);
    }

    /**
     * Called by the controller after loading: assigns page-dimension controls to the template's
     * non-organization page dimensions, shows and fills the ones that match the loaded page
     * values, and caches the mapping for the F7 filters in registerListener.
     */
    public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
        Map<String, TemplateDim> mapper = new HashMap<>(16);
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();

        int count = 1;
        // Non-ORG page dimensions take custompagemember1, custompagemember2 and so on in template
        // order; for example [ORG, X, Y] maps X to custompagemember1 and Y to custompagemember2.
        for (int i = 0; i < pageDimList.size(); i++) {
            TemplateDim templateDim = pageDimList.get(i);
            if (templateDim.getDimType() != DimensionType.ORG) {
                String pageDimSign = String.format("custompagemember%s", count++);
                mapper.put(pageDimSign, templateDim);
            }
        }

        // Both controls are hidden first; only a dimension with a matching page value becomes
        // visible again below.
        this.getView().setVisible(false, new String[]{"custompagemember1", "custompagemember2"});
        for (ReportCalcVal reportCalcVal : reportCalcVals) {
            Long id = Long.valueOf(reportCalcVal.getValue().toString());
            Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
            for (Map.Entry<String, TemplateDim> entry : entrys) {
                String sign = entry.getKey();
                List<Long> ids = entry.getValue().getMemberScope();
                DynamicObject reportorg = (DynamicObject) this.getModel().getValue("reportorg");
                if (ids.contains(id)) {
                    // A value equal to the bill's report organization keeps its control hidden but
                    // still gets set.
                    boolean isReportOrg = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
                    getView().setVisible(!isReportOrg, new String[]{sign});

                    BasedataEdit control = this.getControl(sign);
                    control.setCaption(new LocaleString(entry.getValue().getDimensionName()));

                    // When isChange is true the value is set without a property-change event; a
                    // plain setValue would run the custompagemember branch of propertyChanged,
                    // which saves and reloads the report.
                    if (isChange) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), sign, id);
                    } else {
                        this.getView().getModel().setValue(sign, id);
                    }
                    getModel().setDataChanged(false);
                    // Each page value fills at most one control: the first dimension whose member
                    // scope contains it.
                    break;
                }
            }
        }

        // registerListener reads these two entries on later requests to build the page-dimension
        // F7 filters.
        this.getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
        this.getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
    }

    /**
     * Builds the header the controller uses for loading: the eight reference indices in fixed
     * order, the selected detail-period ids when any are chosen, and the show-adjust-subjects
     * flag, which may be null.
     */
    public PlanChangeHeader getReferIndex() {
        List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
        referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.PLANAMT);
        referIndexs.add(PlanChangeReferIndex.LOCKAMT);
        referIndexs.add(PlanChangeReferIndex.REALAMT);
        referIndexs.add(PlanChangeReferIndex.AVAILABLEAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT);
        PlanChangeHeader changeHeader = new PlanChangeHeader();
        changeHeader.setReferIndexS(referIndexs);

        DynamicObjectCollection detailPeriods = this.getModel().getDataEntity().getDynamicObjectCollection("detailperiod");
        if (EmptyUtil.isNoEmpty(detailPeriods)) {
            // detailperiod is a multi-select field, so each row holds the chosen base-data id
            // under fbasedataid.id.
            List<Long> detailPeriodIds = detailPeriods.stream().filter(Objects::nonNull)
                    .map(o -> o.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            changeHeader.setDetailPeriods(detailPeriodIds);
        }

        Boolean showAdjustSubjects = (Boolean) getModel().getValue("showadjustsubjects");
        changeHeader.setShowAdjustSubjects(showAdjustSubjects);

        return changeHeader;
    }

    public IPageCache getCache() {
        return this.getView().getPageCache();
    }

    /**
     * 加载报表并刷新缓存的最大行列及是否存在调整项
     *
     * @param book
     */
    public void refreshBook(Book book) {
        if (null == book) {
            String msg = ResManager.loadKDString("当前计划调节表没有数据，无法进行加载预览。", "ReportPlanAdjustPlugin_0", "tmc-fpm-formplugin", new Object[0]);
            showErrMessage(Collections.singletonList(msg));
            return;
        }

        // Caches the columns whose headers name the adjust, adjusted-available and
        // after-adjustment amounts; the returned map is not used here.
        this.markFlagOfCol(book);

        // The previous max row and column default to 0 when nothing is cached yet and are passed
        // to the initialization chain together with the book.
        int maxRow = Optional.ofNullable(FpmPageCacheHelper.<Integer>getCacheData(getView(), "currenttable_maxrow_cache", Integer.class))
                .map(o -> o)
                .orElseGet(() -> 0);
        int maxCol = Optional.ofNullable(FpmPageCacheHelper.<Integer>getCacheData(getView(), "currenttable_maxcol_cache", Integer.class))
                .map(o -> o)
                .orElseGet(() -> 0);

        List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
        List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
        ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols).generatorChain(this.getSpreadCommandInvoker(), book);
        spreadCommand.execCommand();

        //按调整项背景色判断是否存在调整项
        List<Cell> cacheCells = book.getSheet().getCellList();
        // Adjustment items are found by style alone: any amount cell in the data area whose
        // background colour equals this fixed value counts; showAdjustSubject reads the cached
        // result.
        boolean existAdjustSubjects = cacheCells.stream()
                .filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .filter(cell -> cell.getCellType() == CellTypeEnum.AMOUNT)
                .anyMatch(cell -> Objects.equals(cell.getStyleInfo().getBkc(), "#DFE6FA"));
        FpmPageCacheHelper.setCacheData(getView(), "exist_adjust_subject_cache", existAdjustSubjects);

        //刷新缓存的最大行列
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get());
    }

    /**
     * Pushes the given cells to the spreadsheet through an update-cell command chain; the
     * controller calls this after it changes cell data.
     */
    public void updateCell(List<Cell> cells) {
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true).generatorChain(getSpreadCommandInvoker(), cells);
        spreadCommand.execCommand();
    }

    @Override
    public void cellValueUpdate(List<CellValueEvent> events) {
        super.cellValueUpdate(events);
        // Handles edits typed into the sheet: widget cells are copied into the controller as raw
        // values, other cells are converted by the update factory, and the cached max row and
        // column grow to cover newly touched cells.
        CellDataSource cellDataSource = this.getCellDataSource();
        //去除超出报表范围的单元格
        events.removeIf(event ->
                !cellDataSource.checkBounds(event.getCell().getRow(), event.getCell().getCol())
        );
        // F7, dropdown and multi-type widget cells are passed as plain new values to the
        // controller's copy.
        List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull).filter(o -> {
            CacheCell cell = cellDataSource.getCell(o.getCell().getRow(), o.getCell().getCol());
            if (EmptyUtil.isEmpty(cell)) {
                return false;
            }
            CellTypeEnum cellType = cell.getCellType();
            return cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType || CellTypeEnum.MUTITYPEWIDGET == cellType;
        }).map(o -> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue())).collect(Collectors.toList());

        //控件类单元格走复制
        if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
            getOrCreateReportController().copy(copyDataBaseCellSources);
        }

        // Both values are unboxed directly, so the caches written by refreshBook must already
        // exist.
        int maxRow = FpmPageCacheHelper.<Integer>getCacheData(getView(), "currenttable_maxrow_cache", Integer.class);
        int maxCol = FpmPageCacheHelper.<Integer>getCacheData(getView(), "currenttable_maxcol_cache", Integer.class);

        List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
        for (CellValueEvent event : events) {
            CacheCell cell = cellDataSource.getCell(event.getCell().getRow(), event.getCell().getCol());
            //无缓存单元格时只记录最大行列
            if (EmptyUtil.isEmpty(cell)) {
                maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
                maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
                continue;
            }
            CellTypeEnum cellType = cell.getCellType();
            // Widget cells were handled by copy above, and summary cells are never updated from
            // user input.
            if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType || CellTypeEnum.MUTITYPEWIDGET == cellType || cell.isSummary()) {
                continue;
            }

            try {
                CellUpdateResult updateCellInfo = null;
                updateCellInfo = CellValueUpdateFactory.createCellValueUpdateInstance(event, cell).update();
                cellUpdateResults.add(updateCellInfo);
            } catch (Exception e) {
                // Any failure aborts the whole batch as a business exception with the original
                // message, so the later events and the cache writes at the end are skipped.
                throw new KDBizException(e.getMessage());
            }
        }

        // Error texts from the results are shown together through showErrMessage.
        List<String> failureMsgs = cellUpdateResults.stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg())).map(CellUpdateResult::getErrMsg).collect(Collectors.toList());
        showErrMessage(failureMsgs);

        // Cells of every non-null result are sent to the controller in a single update call.
        List<Cell> updateCells = cellUpdateResults.stream().filter(Objects::nonNull).map(CellUpdateResult::getCell).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(updateCells)) {
            getOrCreateReportController().update(updateCells);
        }

        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxrow_cache", maxRow);
        FpmPageCacheHelper.setCacheData(getView(), "currenttable_maxcol_cache", maxCol);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Releases the controller's report data for this page.
        getOrCreateReportController().release();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles two close callbacks: the spreadsheet F7 list window and the rule-check result
        // dialog opened by showVerifyResultDialog.
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("spreadjs_f7winclose_callback".equals(key)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }

            // Only the first selected row is used.
            Long id = (Long) returnData.getPrimaryKeyValues()[0];
            //get prev cell
            Cell currCell = FpmSerializeUtil.deserialize(getPageCache().get("cell_pagecache"), Cell.class);
            CacheCell cell = getCellDataSource().getCell(currCell.getRow(), currCell.getCol());

            // The widget value of an F7 cell is the entity name, so the chosen record's name is
            // read from that entity for the display text.
            DynamicObject selectDataDy = BusinessDataServiceHelper.loadSingle(id, cell.getWidgetValue().toString(), "id,name");

            cell.setDisplayValue(selectDataDy.getString("name"));
            cell.setNewValue(id);
            cell.setValue(id);

            getOrCreateReportController().update(Collections.singletonList(cell));
        }

        if ("dataverify".equals(key)) { //数据校验
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // The dialog returns the rule-check results as a JSON array under dataVerifyResult.
            String dataVerifyResult = returnData.get("dataVerifyResult").toString();
            List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
            if (CollectionUtils.isEmpty(notifyDTOList)) {
                return;
            }
            // The dialog opened by handleDataVerifyNotify sets fromCommit to "false", so only
            // results from the submit path get past this check.
            boolean commit = notifyDTOList.stream().anyMatch(ReportVerifyRuleNotifyDTO::getFromCommit);
            //不是提交触发，则不执行下面操作
            if (!commit) {
                return;
            }
            //生效标识为禁用的则不执行提交操作
            boolean anyMatch = notifyDTOList.stream().anyMatch(item -> ReportVerifyCheckEffectEnum.DISABLE.getCode().equals(item.getCheckEffect().getCode()));
            if (!anyMatch) {
                //执行保存操作
                convertHeadAndDoSave();
                //执行提交操作
                getView().invokeOperation("submit");
                updateCardView(false);
            }
        }
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        super.deleteRows(event);
        // Row indices arrive 0-based and are shown 1-based, for example [0,4] is listed as "1,5".
        List<Integer> rows = (List<Integer>) event.getParams();
        String rowsStr = rows.stream().map(o -> String.format("%s", o + 1)).collect(Collectors.joining(","));
        // The whole event is kept in the page cache because the Yes answer arrives in a later
        // request.
        this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
        this.getView().showConfirm("", String.format(ResManager.loadKDString("确定删除%s行(表头行不删除)吗?", "ReportPlanPlugin_7", "tmc-fpm-formplugin", new Object[0]), rowsStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if ("deleteRows".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            AskExecuteEvent askEvent = FpmSerializeUtil.deserialize(getView().getPageCache().get("deleteRows"), AskExecuteEvent.class);
            getOrCreateReportController().deleteRows(askEvent);
        }
        if (Objects.equals(callBackId,"submit") && MessageBoxResult.Yes.equals(result)) {
            getView().invokeOperation("dataverifysubmit");
        }
        if (Objects.equals(callBackId,"audit") && MessageBoxResult.Yes.equals(result)) {
            // Makes the re-invoked audit skip the available-amount check once.
            getView().getPageCache().put("confirmAudit", "1");
            getView().invokeOperation("audit");
            updateCardView(false);
        }
    }

    /**
     * Rebuilds the card entry from originalreportids, putting the main report first and selecting
     * it, then reloads only if isRefreshReport is true; a null id list leaves everything
     * unchanged.
     */
    private void updateCardView(boolean isRefreshReport) {
        //根据原报表重建卡片分录
        Optional<String> originReportIdsOP = Optional.ofNullable(getModel().getDataEntity().getString("originalreportids"));
        if (!originReportIdsOP.isPresent()) {
            return;
        }
        String reportIds = originReportIdsOP.get();
        List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] reports = TmcDataServiceHelper.load(originalReportIdList.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
        initCardEntryEntityAndGetDefaultReport(reports);
        switchParamLoadChangeReport("", isRefreshReport);
    }

    /**
     * Opens the base-data list for an F7 cell: the cell's widget value names the entity, the
     * controller supplies the filters for that position, and the position is cached for
     * closedCallBack.
     */
    public void spreadF7Click(int row, int col) {
        CacheCell cell = this.getCellDataSource().getCell(row, col);
        if (cell == null) {
            return;
        }
        String billSign = Optional.ofNullable(cell.getWidgetValue())
                .map(o -> o.toString())
                .orElseGet(() -> null);
        // Cells without a widget value open nothing.
        if(EmptyUtil.isEmpty(billSign)){
            return;
        }

        ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
        CloseCallBack callBack = new CloseCallBack(this, "spreadjs_f7winclose_callback");
        spreadJSF7ListForm.setCloseCallBack(callBack);
        List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
        List<QFilter> f7Filters = ((PlanChangeManageController) getOrCreateReportController()).getF7Filter(row, col, null);
        //对于找不到number和name属性的基础资料，加入恒假条件不返回数据
        if (!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)){
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign);
            String nameProperty = basedataEntityType.getNameProperty();
            String numberProperty = basedataEntityType.getNumberProperty();
            if(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty)) {
                f7Filters.add(new QFilter("1", "!=", 1));
            }
        }

        filters.addAll(f7Filters);

        this.getView().showForm(spreadJSF7ListForm);
        //save current data
        Cell finalCell = new Cell();
        finalCell.setRow(row);
        finalCell.setCol(col);
        // Read back as cell_pagecache in closedCallBack when the list window closes.
        this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(finalCell));
    }

    /**
     * Answers the spreadsheet's lookup request for a cell: F7 cells get up to 20 matches from
     * queryBaseDataInfo, while dropdown and multi-type cells list their map entries as [value,
     * value, key]; any other cell type sends null data.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        CacheCell cell = this.getCellDataSource().getCell(args.getR(), args.getC());
        if (cell == null) {
            return;
        }
        CellTypeEnum cellType = cell.getCellType();
        List<Object> params = null;
        if (cellType == CellTypeEnum.F7WIDGET) {
            Object billSign = cell.getWidgetValue();
            // An F7 cell without an entity name returns without answering the lookup.
            if (billSign == null || billSign.toString().isEmpty()) {
                return;
            }

            params = this.queryBaseDataInfo(billSign, args);
        } else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET) {
            Map<String, Object> comboxValues = (Map<String, Object>) cell.getWidgetValue();
            Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
            params = new ArrayList<>(comboxValues.size());
            for (Map.Entry<String, Object> entry : entries) {
                List<Object> param = new ArrayList<>();
                param.add(entry.getValue());
                param.add(entry.getValue());
                param.add(entry.getKey());
                params.add(param);
            }
        }

        Map<String, Object> f7Params = new HashMap<>();
        f7Params.put("data", params);
        f7Params.put("r", args.getR());
        f7Params.put("c", args.getC());
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The reply carries the rows with the request's row and column, so the client can place
        // them on the right cell.
        iClientViewProxy.invokeControlMethod(this.getSpreadKey(), "setLookupData", new Object[]{f7Params});
    }

    /**
     * Returns rows of [id, number, name]; bank categories and business partners use the fixed
     * properties name and number, while other entities take theirs from metadata.
     */
    private List<Object> queryBaseDataInfo(Object billSign, LookUpDataArgs args) {
        List<Object> result = new ArrayList<>(20);
        String nameProperty = "name";
        String numberProperty = "number";
        if (!Arrays.asList(DetailDimType.BANK_CATE.getExtVal(), DetailDimType.BUSINESS_PARTNER.getExtVal()).contains(billSign)){
            //针对自定义的基础资料，从元数据取名称和编码属性
            BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(billSign.toString());
            nameProperty = basedataEntityType.getNameProperty();
            numberProperty = basedataEntityType.getNumberProperty();
        }
        // An entity that lacks either property returns an empty list without querying.
        if(!(StringUtils.isEmpty(nameProperty) || StringUtils.isEmpty(numberProperty))) {
            // The typed text, trimmed, goes into the controller's filters for this cell, and the
            // query returns at most 20 records.
            List<QFilter> f7Filters = ((PlanChangeManageController) getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
            DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), String.join(",", "id", nameProperty, numberProperty),
                    f7Filters.toArray(new QFilter[0]), "", 20);
            for (DynamicObject element : elements) {
                List<Object> param = new ArrayList<>(3);
                param.add(element.getString("id"));
                param.add(element.getString(numberProperty));
                param.add(element.getString(nameProperty));
                result.add(param);
            }
        }
        return result;
    }

    /**
     * Writes a value picked from the in-cell F7 dropdown into the controller and then the
     * spreadsheet; when both name and number are empty it does nothing.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
            return;
        }
        Cell cell = new Cell();
        cell.setRowAndCol(arg.getR(), arg.getC());
        cell.setDisplayValue(arg.getName());
        Object value = arg.getId();
        // An id of 0 means no record id, so the number is stored instead; for example id "0" with
        // number "B01" stores "B01"; the id must parse as a long.
        value = Long.valueOf(value.toString()).equals(0L) ? arg.getNumber() : value;
        cell.setNewValue(value);
        cell.setValue(value);

        getOrCreateReportController().update(Collections.singletonList(cell));
        // Redraws only this cell after the controller has taken the value.
        ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false,true,0,0,false).generatorChain(this.getSpreadCommandInvoker(), Collections.singletonList(cell));
        spreadCommand.execCommand();
    }


    /**
     * Lazy creation keeps one controller per plugin instance, bound to this view for its
     * callbacks.
     */
    protected IPlanChangeManageController getOrCreateReportController() {
        if (null == planChangeManageController) {
            planChangeManageController = new PlanChangeManageController(this);
        }
        return planChangeManageController;
    }

    /**
     * 初始化卡片分录、明细期间、金额单位、参考调整项及右键菜单
     */
    private void initAdjustParamInfo() {

        DynamicObject defaultReportDy = null;

        Optional<String> originReportIdsOP = Optional.ofNullable(getModel().getDataEntity().getString("originalreportids"));
        if (originReportIdsOP.isPresent()) {
            String reportIds = originReportIdsOP.get();
            List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] reports = TmcDataServiceHelper.load(originalReportIdList.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
            // The returned default is the main report when it is among the originals, else the
            // first loaded report.
            defaultReportDy = initCardEntryEntityAndGetDefaultReport(reports);

            // detailperiod is shown only when the report type has a non-blank orgreporttype.
            getView().setVisible(Boolean.FALSE, new String[]{"detailperiod"});
            DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
            String detailReportType = reportType.getString("orgreporttype");
            if (EmptyUtil.isNoEmpty(detailReportType.trim())) {
                getView().setVisible(Boolean.TRUE, new String[]{"detailperiod"});
            }
            DynamicObject template = defaultReportDy.getDynamicObject("template");
            // The amount unit always follows the default report's template and cannot be edited;
            // writing it without marking data changed keeps the bill clean.
            String amount = template.getString("amountunit");
            getView().setEnable(false, "amountunit");
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "amountunit", amount);

            ComboEdit referIndex = getView().getControl("adjustreference");
            List<ComboItem> referIndexItems = new ArrayList<>(16);
            String status = getModel().getDataEntity().getString("billstatus");
            for (PlanChangeReferIndex refer : PlanChangeReferIndex.getIsChoiceReferIndex()) {
                // On an audited bill only the plan-amount reference remains selectable; otherwise
                // every choosable reference index is offered.
                if ((BillStatusEnum.AUDIT.getValue().equals(status) && refer != PlanChangeReferIndex.PLANAMT)) { //审核后，只保留资金计划
                    continue;
                }
                ComboItem comboItem = new ComboItem(new LocaleString(refer.getName()), refer.getValue());
                referIndexItems.add(comboItem);
            }
            referIndex.setComboItems(referIndexItems);

            DynamicObject templateDy = defaultReportDy.getDynamicObject("template");
            String templateType = templateDy.getString("templatetype");

            // Sets the show-adjust-subjects checkbox inside beginInit/endInit, so no
            // propertyChanged runs during binding.
            controlShowAdjustSubjectsFieldVisible(templateType, status, false);

            List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
            // Detail templates add delete-rows to the right-click menu.
            if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
                extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
            }

            ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(getSpreadCommandInvoker());
            spreadCommand.execCommand();

            return;
        }
        getView().showErrorNotification(ResManager.loadKDString("没有默认的主表", "ReportPlanAdjustPlugin_3", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Clears and refills the card entry, one card per report with the main report first, selects
     * card 0 and returns that report; for example ids [5,7] with mainreportid 7 give cards 7 then
     * 5.
     */
    private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObject[] reports) {
        DynamicObjectCollection cardEntryEntity = getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
        cardEntryEntity.clear();
        // The sort is stable, so reports other than the main one keep their load order.
        List<DynamicObject> reportList = Arrays.stream(reports).sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
        for (int i = 0; i < reportList.size(); i++) {
            DynamicObject report = reportList.get(i);
            DynamicObject dynamicObject = cardEntryEntity.addNew();
            dynamicObject.set("cardreportname", report.getString("name"));
            dynamicObject.set("cardreportnumber", report.getString("billno"));
            dynamicObject.set("cardreportid", report.getString("id"));
        }
        // Refilling the cards must not mark the bill as modified.
        getModel().setDataChanged(false);
        DynamicObject defaultReportDy = reportList.get(0);
        getView().updateView("card_entryentity");
        CardEntry cardEntry = (CardEntry) getControl("card_entryentity");
        // Set before selectCard so the row-click handler skips the reload that this selection
        // would otherwise cause.
        getPageCache().put(INIT_REPORT_FIRST, "Y");
        cardEntry.selectCard(0);
        return defaultReportDy;
    }

    /**
     * Sort key: 0 for the report matching mainreportid, 1 for every other report.
     */
    private int getReportScore(DynamicObject report) {
        if (Objects.equals(report.getString("id"), getModel().getDataEntity().getString("mainreportid"))) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Loads the selected card's report into the controller; sameReportIdNeedRefresh false skips
     * the load entirely, and a missing bill id is passed as 0.
     */
    public void switchParamLoadChangeReport(String option, boolean sameReportIdNeedRefresh) {
        Long adjustId = Optional.ofNullable(this.getModel().getValue("id"))
                .map(o -> Long.valueOf(o.toString()))
                .orElseGet(() -> 0L);

        if (!sameReportIdNeedRefresh) {
            return;
        }

        Long reportId = getReportId();
        if (EmptyUtil.isEmpty(reportId)) {
            return;
        }

        // "reportname" releases the previous report and loads without page members, as used on
        // card switches; any other option keeps the report and loads with the current organization
        // and page members.
        if (option.equals("reportname")) {
            getOrCreateReportController().release();
            getOrCreateReportController().load(adjustId, reportId, getView().getPageId());
        } else {
            this.getOrCreateReportController().load(adjustId, reportId, getPageDimMemberIds(), getView().getPageId());
        }
    }

    /**
     * Id of the first selected card, or 0 when no card is selected.
     */
    private Long getReportId() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
        CardEntry cardEntry = (CardEntry) getControl("card_entryentity");
        int[] selectRows = cardEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return 0L;
        }
        Long reportId = entryEntity.get(selectRows[0]).getLong("cardreportid");
        return reportId;
    }

    /**
     * The report organization comes first, followed by whichever page members are set; for example
     * with only custompagemember1 set the list is [orgId, member1Id].
     */
    private List<Long> getPageDimMemberIds() {
        List<Long> pageDimS = new ArrayList<>(2);
        Long reportOrgId = this.getView().getModel().getDataEntity(true).getLong("reportorg.id");
        pageDimS.add(reportOrgId);
        Long pageMember1 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember1"))
                .map(o -> Long.valueOf(o.getPkValue().toString()))
                .orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember1)) {
            pageDimS.add(pageMember1);
        }

        Long pageMember2 = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember2"))
                .map(o -> Long.valueOf(o.getPkValue().toString()))
                .orElseGet(() -> null);
        if (EmptyUtil.isNoEmpty(pageMember2)) {
            pageDimS.add(pageMember2);
        }
        return pageDimS;
    }

    /**
     * Builds a change record from the bill header and saves it through the controller, not through
     * a bill operation; originalreportids must be non-blank, with every part a number.
     */
    private void convertHeadAndDoSave() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        PlanChangeRecord planChangeRecord = new PlanChangeRecord();
        planChangeRecord.setId((Long) dataEntity.getPkValue());
        planChangeRecord.setAdjustType(ITypeEnum.getByNumber(dataEntity.getString("adjusttype"), AdjustType.class));
        // The creator is the user of the current request.
        planChangeRecord.setCreatorId(String.valueOf(RequestContext.get().getCurrUserId()));
        planChangeRecord.setApplyDate(dataEntity.getDate("applydate"));
        planChangeRecord.setOriginalReportIdList(Arrays.stream(dataEntity.getString("originalreportids").split(",")).map(Long::valueOf).collect(Collectors.toList()));
        planChangeRecord.setAdjustReason(dataEntity.getString("adjustreason"));
        planChangeRecord.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amountunit")));
        getOrCreateReportController().save(planChangeRecord);
    }

    private void trackUp() {
        // mainreportid is passed on without checking whether it is set.
        Object reportId = this.getModel().getValue("mainreportid");
        ReportShowHelper.showReportPlanView(this.getView(), reportId, false);
    }

    /**
     * Sets up the toolbar and right-click menu for the given report, adding delete-rows only for
     * detail templates, the same rule initAdjustParamInfo applies.
     */
    private void initSpreadJSComponent(DynamicObject report) {
        List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
        DynamicObject templateDy = report.getDynamicObject("template");
        String templateType = templateDy.getString("templatetype");
        if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
            extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
        }
        ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(getSpreadCommandInvoker());
        spreadCommand.execCommand();
    }

    /**
     * Finds the header columns of the adjust, adjusted-available and after-adjustment amounts by
     * comparing each column-header cell's trimmed text with the index names, and caches the sets;
     * without a book it reads the cached sets instead.
     */
    private Map<String, Set<Integer>> markFlagOfCol(Book book) {
        Map<String, Set<Integer>> markMap = null;
        //有book时计算并缓存标记列，否则从缓存反序列化
        if (EmptyUtil.isNoEmpty(book)) {
            markMap = new HashMap<>(16);
            // Only column-dimension cells are compared, so data cells with the same text cannot
            // match.
            List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS).collect(Collectors.toList());
            Set<Integer> adjustAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
            Set<Integer> adjustedAvaAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);
            Set<Integer> afterAdjAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName())).map(Cell::getCol).collect(Collectors.toSet());
            markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);
            getView().getPageCache().put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
        } else {
            markMap = FpmSerializeUtil.deserialize(getView().getPageCache().get("cellColMarkInfo"), Map.class);
        }

        return markMap;
    }

    /**
     * 初始化筛选控件
     */
    private void filterControlInit() {
        this.getView().setVisible(false,
                new String[]{"filter_col_01", "filter_col_02", "filter_col_03",
                        "filter_row_01", "filter_row_02"});
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        // The data manager is read from the page cache, so a template appears only after a report
        // load in an earlier request.
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        if (EmptyUtil.isEmpty(reportTemplate)) {
            return;
        }
        Long systemId = reportTemplate.getSystemId();
        if (EmptyUtil.isEmpty(reportTemplate.getAllTemplateDim())) {
            return;
        }
        //获取所有筛选维度
        List<TemplateDim> filterDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        int colFilterIndex = 1;
        int rowFilterIndex = 1;
        // Dimensions are walked in level order; a column or row dimension takes the next index
        // even when it is not a filter dimension, so control positions follow levels, for example
        // a filter dimension at the second column level uses filter_col_02.
        for (TemplateDim templateDim : filterDimList) {
            String controlKey = "";
            if (templateDim.getLocation() == DimLocation.COL) {
                controlKey = String.format("filter_col_0%s", colFilterIndex++);
            } else if (templateDim.getLocation() == DimLocation.ROW) {
                controlKey = String.format("filter_row_0%s", rowFilterIndex++);
            } else {
                // Dimensions located neither in columns nor in rows get no filter control.
                continue;
            }
            if (!templateDim.isFilterDim()) {
                continue;
            }
            this.getView().setVisible(true, new String[]{controlKey});
            BasedataEdit filterDim = this.getControl(controlKey);
            filterDim.setCaption(new LocaleString(templateDim.getDimensionName() + "："));
            filterDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter filter = new QFilter("bodysystem", "=", systemId);
                filter.and("dimtype", "=", templateDim.getDimType().getNumber());

                // For period dimensions the F7 lists the children of the scope members and falls
                // back to the scope itself when there are none.
                if (templateDim.getDimType() == DimensionType.PERIOD) {
                    DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{new QFilter("parent", "in", templateDim.getMemberScope())});
                    List<Long> idList = query.stream()
                            .map(item -> item.getLong("id"))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(idList)) {
                        filter.and("id", "in", templateDim.getMemberScope());
                    } else {
                        filter.and("id", "in", idList);
                    }
                } else {
                    filter.and("id", "in", templateDim.getMemberScope());
                }

                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setShowTitle(false);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin", new Object[0]), templateDim.getDimensionName()));
            });
        }
    }

    /**
     * Hides header rows and columns from the filter controls, the reference-column choice,
     * template total rows and empty rolling-period rows; it first shows again whatever the
     * previous call hid, then hides the new set and caches it.
     */
    private void rowAndColVisible() {
        String managerJson = this.getView().getPageCache().get("adjustbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        FundPlanSystem system = reportDataManager.getSystem();
        Dimension adjustDim = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        // Maps each adjustment-type member number to its id, so reference values stored as numbers
        // can be matched to header cell values.
        Map<String, Long> adjustDimMemberMap = adjustDim.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getNumber, DimMember::getId));

        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> currColDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        List<ReportCalcVal> currRowDimValList = new ArrayList<>(0);
        //明细表没有行维只有列维。所以只能在这判断模板类型，然后处理。
        if (reportDataManager.getReportTemplate().getTemplateType() == TemplateType.FIXED) {
            currRowDimValList.addAll(meta.getRowDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList()));
        }
        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
        List<TemplateDim> colDimList = reportTemplate.getColDimList().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        List<TemplateDim> rowDimList = reportTemplate.getRowDimList().stream()
                .filter(item -> !item.isViDim())
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        //根据筛选控件值 获取要隐藏的行列
        //列维筛选控件
        DynamicObjectCollection firstColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_01");
        DynamicObjectCollection secondColIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_col_02");
        //行维筛选控件
        DynamicObjectCollection firstRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_01");
        DynamicObjectCollection secondRowIdList = this.getModel().getDataEntity(true).getDynamicObjectCollection("filter_row_02");
        //要隐藏的列
        List<Integer> needHideColList = new ArrayList<>(16);
        //要隐藏的行
        List<Integer> needHideRowList = new ArrayList<>(16);
        //隐藏列维表头之后的合计行
        if (reportTemplate.getTotalRow() > 0) {
            //对模板当前所占最大行数进行计算
            int currRow = currColDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
            for (int i = 1; i <= reportTemplate.getTotalRow(); i++) {
                currRow++;
                needHideRowList.add(currRow);
            }
        }
        //获取调整类型维度
        TemplateDim adjustTypeDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
        //要展示的列指标
        List<Long> referIndexS = new ArrayList<>(16);
        //当前、调整额、调整后固定显示，不受参考调整项的控制
        referIndexS.add(adjustDimMemberMap.get(PlanChangeReferIndex.CURRENTPLANAMT.getValue()));
        referIndexS.add(adjustDimMemberMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue()));
        referIndexS.add(adjustDimMemberMap.get(PlanChangeReferIndex.AFTERADJUSTAMT.getValue()));
        //参考调整列指标
        Object adjustRefer = this.getModel().getValue("adjustreference");
        if (EmptyUtil.isNoEmpty(adjustRefer)) {
            String[] refers = adjustRefer.toString().split(",");
            for (String refer : refers) {
                if (EmptyUtil.isNoEmpty(refer.trim())) {
                    referIndexS.add(adjustDimMemberMap.get(refer.trim()));
                }
            }
        }
        // referIndexS always holds at least the three fixed entries, so this block runs on every
        // call.
        if (!CollectionUtils.isEmpty(firstColIdList) || !CollectionUtils.isEmpty(secondColIdList) || !CollectionUtils.isEmpty(referIndexS)) {
            //根据筛选控件的顺序，来确定是哪一个维度
            //第一个列维度
            Integer oneMaxRow = currColDimValList.stream().filter(item -> colDimList.get(0).getDimensionId().equals(item.getDimensionId())).map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            //第二个列维度
            Optional<Integer> max = colDimList.size() == 1 ? Optional.empty() : currColDimValList.stream().filter(item -> colDimList.get(1).getDimensionId().equals(item.getDimensionId())).map(ReportCalcVal::getRow).max(Integer::compareTo);
            Integer twoMaxRow = max.isPresent() ? max.get() : 0;
            //第一个列维度要隐藏的
            List<Long> firstColDimIdList = firstColIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondColDimIdList = secondColIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            // A column header is hidden when its member is outside a non-empty selection of the
            // first or second column filter, or when it is an adjustment-type header whose member
            // is not in referIndexS.
            List<ReportCalcVal> needHideList = currColDimValList.stream()
                    .filter(item -> item.getValue() != null &&
                            ((!CollectionUtils.isEmpty(firstColDimIdList) && !firstColDimIdList.contains(item.getValue()) && oneMaxRow == item.getRow() && colDimList.get(0).getDimensionId().equals(item.getDimensionId()))
                                    || (!CollectionUtils.isEmpty((secondColDimIdList)) && !secondColDimIdList.contains(item.getValue()) && twoMaxRow == item.getRow() && colDimList.get(1).getDimensionId().equals(item.getDimensionId())
                                    || !referIndexS.contains(item.getValue()) && adjustTypeDim.getDimensionId().equals(item.getDimensionId()))))
                    .collect(Collectors.toList());
            Set<Integer> needHideColSet = new HashSet<>(16);
            //合并单元格需按列跨度逐列隐藏
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHideColSet.add(reportCalcVal.getCol());
                // A merged header spans several columns, so each spanned column is hidden; for
                // example column 5 with span 3 hides 5, 6 and 7.
                for (int i = 1; i < reportCalcVal.getColSpan(); i++) {
                    needHideColSet.add(reportCalcVal.getCol() + i);
                }
            }
            needHideColList = new ArrayList<>(needHideColSet);
        }
        // With a row filter set, the row list is replaced below, so the total rows collected above
        // are hidden only when no row filter is set.
        if (!CollectionUtils.isEmpty(firstRowIdList) || !CollectionUtils.isEmpty(secondRowIdList)) {
            List<Long> firstRowDimIdList = firstRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> secondRowDimIdList = secondRowIdList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<ReportCalcVal> needHideList = currRowDimValList.stream()
                    .filter(item -> item.getValue() != null &&
                            ((!CollectionUtils.isEmpty(firstRowDimIdList) && !firstRowDimIdList.contains(item.getValue()) && rowDimList.get(0).getDimensionId().equals(item.getDimensionId()))
                                    || (!CollectionUtils.isEmpty(secondRowDimIdList) && !secondRowDimIdList.contains(item.getValue()) && rowDimList.get(1).getDimensionId().equals(item.getDimensionId()))))
                    .collect(Collectors.toList());
            Set<Integer> needHidRowSet = new HashSet<>(16);
            for (ReportCalcVal reportCalcVal : needHideList) {
                needHidRowSet.add(reportCalcVal.getRow());
                //获取单元格跨度
                for (int i = 1; i < reportCalcVal.getRowSpan(); i++) {
                    needHidRowSet.add(reportCalcVal.getRow() + i);
                }
            }
            needHideRowList = new ArrayList<>(needHidRowSet);
        }

        //明细模板中期间单元格无值的滚动期间行也隐藏
        List<Integer> rollPeriodHideRows = getRollPeriodRow4DetailTemp(reportDataManager, reportTemplate);
        needHideRowList.addAll(rollPeriodHideRows);

        //先恢复上次隐藏的行列
        String hideColsStr = this.getPageCache().get("HIDECOLS");
        String hideRowsStr = this.getPageCache().get("HIDEROWS");
        // Rows and columns cached from the previous call are shown again first, so clearing a
        // filter brings back what it hid.
        if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr) || !kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
            List<Integer> colS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideColsStr)) {
                colS = JSONArray.parseArray(hideColsStr, Integer.class);
            }
            List<Integer> rowS = new ArrayList<>(16);
            if (!kd.bos.orm.util.StringUtils.isEmpty(hideRowsStr)) {
                rowS = JSONArray.parseArray(hideRowsStr, Integer.class);
            }
            ISpreadCommand showSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), rowS, colS, true);
            showSpreadCommand.execCommand();
        }

        //隐藏
        if (!CollectionUtils.isEmpty(needHideRowList) || !CollectionUtils.isEmpty(needHideColList)) {
            ISpreadCommand hideSpreadCommand = new RowAndColVisibleCmdChain(getSpreadCommandInvoker(), needHideRowList, needHideColList, false);
            hideSpreadCommand.execCommand();
            this.getPageCache().put("HIDECOLS", JSON.toJSONString(needHideColList));
            this.getPageCache().put("HIDEROWS", JSON.toJSONString(needHideRowList));
        }

    }

    /**
     * Opens the rule-check result dialog with a close callback, so closedCallBack can save and
     * submit after a check started from submit.
     */
    public void showVerifyResultDialog(Map<String, String> customShowParameter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        parameter.setCloseCallBack(new CloseCallBack(this, "dataverify"));
        this.getView().showForm(parameter);
    }

    /**
     * A non-empty operation message is shown as success and ends handling; otherwise the
     * rule-check parameters from the interaction context open the result dialog.
     */
    private void handleDataVerifyNotify(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            showSuccessMessage(operationResult.getMessage());
            return;
        }
        InteractionContext interactionContext = operationResult.getInteractionContext();
        if (null == interactionContext) {
            return;
        }
        Map<String, String> customShowParameter = interactionContext.getCustShowParameter();
        if (CollectionUtils.isEmpty(customShowParameter)) {
            return;
        }
        // Marks the results as not coming from submit; with no close callback, this dialog never
        // leads to a save or submit.
        customShowParameter.put("fromCommit", String.valueOf(false));
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fpm_reportrulechecknotify");
        parameter.getCustomParams().putAll(customShowParameter);
        //无需关闭回调
        this.getView().showForm(parameter);
    }

    /**
     * Binds to the report of the first selected card when its id is non-empty; a card must be
     * selected, since the first entry of the selection is read directly.
     */
    protected IReportVerifyController getReportVerifyController() {
        if (null == verifyController) {
            CardEntry cardEntry = (CardEntry) getControl("card_entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
            DynamicObject dynamicObject = entryEntity.get(cardEntry.getSelectRows()[0]);
            Long reportId = dynamicObject.getLong("cardreportid");
            if (EmptyUtil.isNoEmpty(reportId)) {
                verifyController = new ReportVerifyControllerImpl(this, reportId);
            } else {
                verifyController = new ReportVerifyControllerImpl(this);
            }
        }
        return verifyController;
    }

    /**
     * 按原报表逐个构建规则校验参数
     */
    private List<ReportRuleCheckDTO> initRuleCheckDTO(boolean commit) {
        List<ReportRuleCheckDTO> reportRuleCheckDTOS = new ArrayList<>();
        Long recordId = (Long) getModel().getDataEntity().getPkValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(recordId, "fpm_reportplan_adjust");
        String originalReportIds = dynamicObject.getString("originalreportids");
        if (!StringUtils.isEmpty(originalReportIds)) {
            Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
            for (Object reportId : originalReportIdArr) {
                DynamicObject reportOrg = (DynamicObject) getModel().getValue("reportorg");
                DynamicObject reportPeriod = (DynamicObject) getModel().getValue("reportperiod");
                // The report type is taken from the report period rather than from the bill
                // header.
                DynamicObject reportType = reportPeriod.getDynamicObject("reporttype");
                ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
                checkDTO.setReportId((Long) reportId);
                checkDTO.setRecordId(recordId);
                checkDTO.setOrgId((Long) reportOrg.getPkValue());
                checkDTO.setOrgName(reportOrg.getString("name"));
                checkDTO.setReportTypeId((Long) reportType.getPkValue());
                checkDTO.setReportPeriodId((Long) reportPeriod.getPkValue());
                checkDTO.setReportPeriodName(reportPeriod.getString("name"));
                checkDTO.setDataSourceType(ReportDataSourceType.REPORT_PLAN_CHANGE);
                // Every DTO carries the same cached data manager JSON, that of the report
                // currently loaded.
                checkDTO.setReportManagerJson(getCache().get("adjustbill_reportdata_manager_cache"));
                checkDTO.setFromCommit(commit);
                reportRuleCheckDTOS.add(checkDTO);
            }
        }
        return reportRuleCheckDTOS;
    }

    /**
     * Created once per plugin instance over the page cache of this page id.
     */
    protected CellDataSource getCellDataSource() {
        if (cellDataSource == null) {
            cellDataSource = new CellDataSource(new FpmPageCacheService(getPageId()));
        }
        return cellDataSource;
    }

    @Override
    public String getPageId() {
        return this.getView().getPageId();
    }

    /**
     * Shows the checkbox only for fixed templates in saved or submitted status, and its value is
     * true only in submitted status; any other template or status hides it and sets it to false.
     */
    private void controlShowAdjustSubjectsFieldVisible(String templateType, String billStatus, boolean propertyChanged) {
        BiConsumer<Boolean, Boolean> biConsumer = (init, val) -> {
            // propertyChanged true uses a plain setValue, which fires propertyChanged; otherwise
            // the value is set inside beginInit/endInit so no change event runs, and the field is
            // redrawn.
            if (propertyChanged) {
                this.getModel().setValue("showadjustsubjects", val);
                return;
            }
            this.getModel().beginInit();
            this.getModel().setValue("showadjustsubjects", val);
            this.getView().updateView("showadjustsubjects");
            this.getModel().endInit();
        };

        if (!Objects.equals(TemplateTypeEnum.FIXED.getValue(), templateType)) {
            this.getView().setVisible(false, new String[]{"showadjustsubjects"});
            biConsumer.accept(propertyChanged, false);
            return;
        }

        if (Objects.equals(BillStatusEnum.SAVE.getValue(), billStatus)) {
            this.getView().setVisible(true, new String[]{"showadjustsubjects"});
            biConsumer.accept(propertyChanged, false);
        } else if (Objects.equals(BillStatusEnum.SUBMIT.getValue(), billStatus)) {
            this.getView().setVisible(true, new String[]{"showadjustsubjects"});
            biConsumer.accept(propertyChanged, true);
        } else {
            this.getView().setVisible(false, new String[]{"showadjustsubjects"});
            biConsumer.accept(propertyChanged, false);
        }

    }

    /**
     * For detail templates returns the rows whose period-column cell carries the style flag isL
     * and has no value, scanning from the row offset to the max row inclusive; other templates get
     * an empty list.
     */
    private List<Integer> getRollPeriodRow4DetailTemp(IReportDataManagerV2 reportDataManager, ReportTemplate reportTemplate) {
        if (reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return Collections.emptyList();
        }

        FundPlanSystem fundPlanSystem = reportDataManager.getSystem();
        Long periodDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getId();

        CacheCellMeta meta = getCellDataSource().getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // The period column is taken from the column header of the system's main period dimension;
        // getAsInt requires such a header to exist.
        int periodDimCol = colDimList.stream().filter(calcVal -> periodDimId.compareTo(calcVal.getDimensionId()) == 0).mapToInt(ReportCalcVal::getCol).findAny().getAsInt();

        CellDataSource cellDataSource = getCellDataSource();
        List<Integer> rollPeriodHideRows = IntStream.rangeClosed(meta.getRowOffSet(), meta.getMaxRow()).filter(row -> {
            CacheCell cell = cellDataSource.getCell(row, periodDimCol);
            if (Objects.isNull(cell)) {
                return false;
            }
            AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = auxiliaryCellStyleConvert.toAuxiliaryCellStyle(cell.getCellStyleMark());
            CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
            // Rows without a cached period cell are kept visible.
            if (cellStyleInfo.isL() && Objects.isNull(cell.getValue())) {
                return true;
            }
            return false;
        }).mapToObj(Integer::valueOf).collect(Collectors.toList());
        return rollPeriodHideRows;
    }


    /**
     * Returns true only when the checkbox change should save and reload; it relies on the
     * exist_adjust_subject_cache entry written by refreshBook.
     */
    private boolean showAdjustSubject(PropertyChangedArgs e) {
        Boolean existAdjustSubject = FpmPageCacheHelper.getCacheData(getView(), "exist_adjust_subject_cache", Boolean.class);
        Boolean oldValue = (Boolean) e.getChangeSet()[0].getOldValue();
        oldValue = Objects.isNull(oldValue) ? Boolean.FALSE : oldValue;
        Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
        // Turning the option off reloads only when adjustment items exist; for example old true,
        // new false and exist true returns true.
        if (!newValue && oldValue && (Objects.isNull(existAdjustSubject) || !existAdjustSubject)) { // 由true变为false,需要判断有无调整项
            return false;
        }
        // Turning it on without known adjustment items resets the field to false; that setValue
        // fires propertyChanged again with old true and new false, which returns false here, so no
        // reload follows.
        if (newValue && (!Objects.nonNull(existAdjustSubject) || !existAdjustSubject)) { // 由false变为true,需要判断有无调整项,没有的话置为false
            getModel().setValue("showadjustsubjects", Boolean.FALSE);
            this.showErrMessage(Collections.singletonList(ResManager.loadKDString("没有调整项, 不可显示！或者，请保存调整项并刷新后再查看！", "ReportPlanAdjustPlugin_6", "tmc-fpm-formplugin", new Object[0])));
            return false;
        }
        return true;
    }
}
