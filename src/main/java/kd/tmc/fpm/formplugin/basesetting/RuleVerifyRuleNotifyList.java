/*
 * Fills a list form with one row per rule-verification result passed in through the form's custom
 * parameters. It then sets a banner message and its colour from the first result, and from whether
 * the check came from a submit or a batch submit. Clicking the rule cell of a row opens that rule
 * in view status in a modal form. The confirm operation hands the same custom parameters back to
 * the parent view and then closes, so the caller gets back exactly the values it sent.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * description: 规则校验不通过提醒列表插件
 *
 */
@SuppressWarnings("unchecked")
public class RuleVerifyRuleNotifyList extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            // The rule value is read for every hyperlink click, but it is only cast and used for
            // the rulecheck column, where afterCreateNewData stored the rule object loaded for
            // that row.
            Object ruleObj = this.getModel().getValue("rulecheck", hyperLinkClickEvent.getRowIndex());
            if ("rulecheck".equals(fieldName)) {
                OperationStatus status = OperationStatus.VIEW;
                BaseShowParameter formShowParameter = new BaseShowParameter();
                formShowParameter.setPkId(((DynamicObject) ruleObj).getPkValue());
                formShowParameter.setFormId("fpm_reportcheckrule");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(status);
                this.getView().showForm(formShowParameter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        //是否来源是在提交单据大纪录中提交按钮来发起的校验
        boolean fromCommit = Boolean.parseBoolean(customParams.get("fromCommit").toString());
        boolean batchCommit = Boolean.parseBoolean(customParams.get("batchCommit").toString());
        String dataVerifyResult = customParams.get("dataVerifyResult").toString();
        // dataVerifyResult holds a JSON array of ReportVerifyRuleNotifyDTO. A null or empty list
        // returns here, so no rows are added and the message label keeps its design-time text.
        List<ReportVerifyRuleNotifyDTO> notifyDTOList = JSONArray.parseArray(dataVerifyResult, ReportVerifyRuleNotifyDTO.class);
        if (CollectionUtils.isEmpty(notifyDTOList)) {
            return;
        }
        for (ReportVerifyRuleNotifyDTO notifyDTO: notifyDTOList) {
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("reportnumber", notifyDTO.getReportNumber(), newEntryRow);
            // checkResult is a string, and Boolean.parseBoolean returns true only for "true" in
            // any letter case. A null or any other value therefore shows the not-passed text.
            this.getModel().setValue("result", Boolean.parseBoolean(notifyDTO.getCheckResult()) ? ResManager.loadKDString("通过", "RuleVerifyRuleNotifyList_4", "tmc-fpm-formplugin", new Object[0]) : ResManager.loadKDString("不通过", "RuleVerifyRuleNotifyList_5", "tmc-fpm-formplugin", new Object[0]), newEntryRow);
            QFilter qFilter = new QFilter("id", "=", notifyDTO.getRuleId());
            // One query per result row loads the full rule by id so the rulecheck cell can hold
            // the object that the hyperlink handler later opens.
            DynamicObject checkRule = FpmDataServiceHelper.loadSingle("fpm_reportcheckrule", new QFilter[]{qFilter});
            this.getModel().setValue("rulecheck", checkRule, newEntryRow);
            this.getModel().setValue("leftvalue", notifyDTO.getLeftExpressResult(), newEntryRow);
            this.getModel().setValue("rightvalue", notifyDTO.getRightExpressResult(), newEntryRow);
            // Each dimension list holds ids as plain objects, which are converted through toString
            // to Long. For example, [101, "102"] becomes {101L, 102L} and is stored as an array
            // value. An empty or null list leaves that cell unset.
            if (!CollectionUtils.isEmpty(notifyDTO.getReportOrgDimensionId())) {
                Long[] ids = notifyDTO.getReportOrgDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("reportorg", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getCurrencyDimensionId())) {
                Long[] ids = notifyDTO.getCurrencyDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("currency", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getSubjectDimensionId())) {
                Long[] ids = notifyDTO.getSubjectDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("subject", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getPeriodDimensionId())) {
                Long[] ids = notifyDTO.getPeriodDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("period", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getSettlementTypeDimensionId())) {
                Long[] ids = notifyDTO.getSettlementTypeDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("settlement", ids, newEntryRow);
            }
            if (!CollectionUtils.isEmpty(notifyDTO.getCompanyDimensionId())) {
                Long[] ids = notifyDTO.getCompanyDimensionId().stream().map(item -> Long.valueOf(item.toString())).toArray(Long[]::new);
                this.getModel().setValue("company", ids, newEntryRow);
            }
        }

        String messageColor = "";
        String message = "";
        // Only the first result supplies the org name and check effect, while the count is the
        // size of the whole list. For example, three results give 共计3条 with the first result's
        // org.
        ReportVerifyRuleNotifyDTO notifyDTO = notifyDTOList.get(0);
        if (fromCommit) {
            ReportVerifyCheckEffectEnum checkEffect = notifyDTO.getCheckEffect();
            // REPORT asks whether to continue, in orange #FF991C; DISABLE reports a failed submit,
            // in red #FB2323. Any other effect leaves both the message and the colour as empty
            // strings.
            switch (checkEffect) {
                case REPORT:
                    message = String.format(ResManager.loadKDString("【%1$s】的编制单据其数据校验检查结果未全部通过，不通过记录共计%2$s条，请确认是否继续提交？", "RuleVerifyRuleNotifyList_0", "tmc-fpm-formplugin", new Object[0]), notifyDTO.getOrgName(), notifyDTOList.size());
                    messageColor = "#FF991C";
                    break;
                case DISABLE:
                    message = String.format(ResManager.loadKDString("提交失败！【%1$s】的编制单据其数据校验检查结果未全部通过，不通过记录共计%2$s条，请确认后再操作！", "RuleVerifyRuleNotifyList_1", "tmc-fpm-formplugin", new Object[0]), notifyDTO.getOrgName(), notifyDTOList.size());
                    messageColor = "#FB2323";
                    break;
                default:
                    break;
            }
        } else {
            message = String.format(ResManager.loadKDString("【%1$s】的编制单据其数据校验检查结果未全部通过，不通过记录共计%2$s条，请确认。", "RuleVerifyRuleNotifyList_2", "tmc-fpm-formplugin", new Object[0]), notifyDTO.getOrgName(), notifyDTOList.size());
            messageColor = "#FF991C";
        }

        // 批量提交时使用批量提交的提示文案
        if (batchCommit){
            // Batch submit overrides whatever the branches above chose, whether or not fromCommit
            // is set, and always uses red.
            message = ResManager.loadKDString("当前选择的计划编制表中存在数据校验结果未全部通过，批量提交不成功，请先重新编制后提交。", "RuleVerifyRuleNotifyList_3", "tmc-fpm-formplugin", new Object[]{notifyDTO.getOrgName(), notifyDTOList.size()});
            messageColor = "#FB2323";
        }

        Label messageLabel = this.getView().getControl("message");
        messageLabel.setText(message);

        // The chosen colour reaches the label through updateControlMetadata under the key fc. In
        // the default branch this is an empty string.
        Map<String, Object> item = new HashMap<>();
        item.put("fc", messageColor);
        this.getView().updateControlMetadata("message", item);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // 继续提交之后操作
        switch (opKey) {
            // Only confirm is handled; any other operation key does nothing here. The parent
            // receives the original custom parameters map, including fromCommit, batchCommit and
            // dataVerifyResult.
            case "confirm":
                FormShowParameter fsp = this.getView().getFormShowParameter();
                Map<String, Object> customParams = fsp.getCustomParams();
                this.getView().returnDataToParent(customParams);
                this.getView().close();
                break;
            default:
        }
    }
}
