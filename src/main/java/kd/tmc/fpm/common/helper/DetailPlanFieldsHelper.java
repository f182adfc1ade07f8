/*
 * Decides whether a detail plan field of a body system may still have its display and data type
 * changed, by looking for templates that use it.
 */
package kd.tmc.fpm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 明细计划字段的引用校验
 */
public class DetailPlanFieldsHelper {

    /**
     * 体系下的模板未引用该明细字段时才可修改其显示与数据类型；模板的明细字段分录（detailfieldentry）引用了它时返回 false
     */
    public static Boolean showChangeValidator(Object bodySysId, Object fieldId) {
        QFilter filter = new QFilter("model", "=", bodySysId)
                .and(new QFilter("detailfieldentry.detailfield", "=", fieldId));
        // A single matching fpm_template of the system is enough to return false.
        return !QueryServiceHelper.exists("fpm_template", new QFilter[]{filter});
    }
}
