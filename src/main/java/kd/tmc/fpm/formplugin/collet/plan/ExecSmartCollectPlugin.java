/*
 * Runs a smart collection from a dialog form. When the form is opened with a schemeId custom
 * parameter, it loads that scheme, fills in the scheme's source bill and locks that field. Two
 * lookup listeners narrow the source bill and organization range choices. The OK button invokes
 * the confirm operation and passes the scheme id to it as an operation variable. After confirm
 * succeeds, the plugin tells the user that data is now being collected from the named source bill.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;

/**
 * @Desc 执行智能采集插件
 */
public class ExecSmartCollectPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ExecSmartCollectPlugin.class);

    private static final String HEAD_SOURCEBILL = "sourcebill";
    private static final String HEAD_ORGRANGE = "orgrange";
    private static final String OP_CONFIRM = "confirm";
    private static final String BTN_OK = "btnok";
    /**
     * The same key is used to read the form's custom parameter and to name the variable handed to
     * the confirm operation.
     */
    private static final String SCHEMEID = "schemeId";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click() is never called for the OK button.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased because it is compared with the lowercase constant BTN_OK.
        String key = control.getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            OperateOption option = OperateOption.create();
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object schemeId = fsp.getCustomParam(SCHEMEID);
            // If no scheme id was passed, confirm still runs, but without the schemeId variable.
            if (schemeId != null) {
                option.setVariableValue(SCHEMEID, schemeId.toString());
            }
            // The outcome of confirm arrives later, in afterDoOperation, and is not known here.
            this.getView().invokeOperation(OP_CONFIRM, option);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object schemeId = fsp.getCustomParam(SCHEMEID);
        if (schemeId != null) {
            // Loads the full scheme record from fpm_smartcollect using the id passed in by the
            // opener.
            DynamicObject scheme = TmcDataServiceHelper.loadSingle(
                    schemeId, MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
            // The basedata field is set from the scheme's source bill number, not from the
            // referenced object itself.
            this.getModel().setValue(HEAD_SOURCEBILL, scheme.getDynamicObject(HEAD_SOURCEBILL).getString("number"));
            // Disabling the field keeps the scheme's source bill fixed for this run.
            this.getView().setEnable(false, HEAD_SOURCEBILL);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgRangeF7 = this.getView().getControl(HEAD_ORGRANGE);
        // The organization lookup depends on the source bill, because that bill's entity metadata
        // decides the organization function.
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取来源单据
            DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(HEAD_SOURCEBILL);
            if (EmptyUtil.isEmpty(sourceBill)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择来源业务单据", "ExecSmartCollectPlugin_02", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            //获取主业务组织功能属性
            String sourceBillNum = sourceBill.getString("number");
            // The source bill's number doubles as an entity id, so its metadata can be fetched and
            // its main organization property found.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillNum);
            String mainOrg = dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp) dataEntityType.findProperty(mainOrg);

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Gives the lookup list the organization function of that main organization property.
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());

            // 默认过滤用户有权限的已审核、已启用的资金组织
            List<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
            // Allows only organizations the current user has permission for, flagged as fund
            // organizations, audited and enabled; setFilter replaces any filter already on the
            // list.
            QFilter qFilter = new QFilter("id", "in", orgs)
                    .and("fisbankroll", "=", Boolean.TRUE)
                    .and("status", "=", BillStatus.AUDITED.getNumber())
                    .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit sourcebillF7 = this.getView().getControl(HEAD_SOURCEBILL);
        // Limits source bill choices to the bills that enabled schemes refer to.
        sourcebillF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //先查方案,再从方案中取出来源单据
            DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load(
                    "fpm_smartcollect", HEAD_SOURCEBILL, new QFilter[]{new QFilter("enable", "=", "1")});
            // Collecting into a set removes duplicates, so two schemes on the same bill produce
            // one number.
            Set<String> billNumbers = Arrays.stream(smartCollectPlans)
                    .filter(Objects::nonNull)
                    .map(o -> o.getDynamicObject("sourcebill").getString("number"))
                    .collect(Collectors.toSet());
            // With no enabled scheme, the lookup is cancelled and a tip asks the user to configure
            // a scheme first.
            if (billNumbers.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先配置智能采集方案，在进行执行智能采集", "ExecSmartCollectPlugin_01", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("number", "in", billNumbers);
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Applies only to the confirm operation, and only when it succeeded.
        if (OP_CONFIRM.equals(operateKey) && evt.getOperationResult().isSuccess()) {
            logger.info(String.format("%s 操作执行成功，后台抓取符合采集条件的数据中...", operateKey));

            String sourceBill = this.getModel().getDataEntity().getDynamicObject(HEAD_SOURCEBILL).getString("number");
            // Turns the source bill number into its entity display name in the current locale, for
            // use in the message.
            String billName = MetadataServiceHelper.getDataEntityType(sourceBill).getDisplayName().getLocaleValue();

            String tipMsg = String.format(ResManager.loadKDString("已执行从【%s】抓取符合条件的数据生成收支计划采集单，请稍后查询。",
                    "ExecSmartCollectPlugin_04", "tmc-fpm-formplugin"), billName);
            this.getView().showTipNotification(tipMsg);
        }
    }
}
