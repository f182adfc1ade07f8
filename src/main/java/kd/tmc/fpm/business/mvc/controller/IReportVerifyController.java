package kd.tmc.fpm.business.mvc.controller;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;

/**
 * 编制单的数据校验：取适用的校验规则，按规则校验并在不通过时阻止提交
 */
public interface IReportVerifyController {

    /** Loads the enabled check rules that apply to the report; true when there is at least one. */
    Boolean loadRule(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);

    /** Checks the report against the loaded rules; a failure shows the notice and cancels the operation. */
    void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);
}
