/*
 * Inspection scopes stored by the codes BILL, BILL_NOT_EXIST and REPORT, with localized names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 巡检范围，编码与配置上的检查范围（InspectionScopeEnum）一致
 */
public enum InspectionScope implements ITypeEnum {
    BILL_INSPECTION("BILL", "业务单据巡检", "InspectionScope_0"),
    BILL_NOT_EXIST("BILL_NOT_EXIST", "业务单据不存在", "InspectionScope_1"),
    /**
     * Stored as REPORT, so valueOf on a stored code would not find this constant.
     */
    REPORT_INSPECTION("REPORT", "计划表巡检", "InspectionScope_2");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionScope(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }
}
