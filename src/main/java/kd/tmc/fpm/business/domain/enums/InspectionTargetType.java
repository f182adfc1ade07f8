/*
 * Lists the six pre-occupy and actual-occupy actions a bill can be checked for. Each constant
 * carries a stored code, a default Chinese name and a resource key. getName turns the name and key
 * into shown text, and getByCode maps a stored code back to a constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务单据巡检的检查对象：单据应有的预占/实占执行动作，每个对应配置上的一个检查条件及执行记录的一种执行操作
 */
public enum InspectionTargetType implements ITypeEnum {
    PRE_OCCUPY("PRE_OCCUPY", "预占", "InspectionTargetType_0"),
    CANCEL_PRE_OCCUPY("CANCEL_PRE_OCCUPY", "取消预占", "InspectionTargetType_1"),
    RELEASE_PRE_OCCUPY("RELEASE_PRE_OCCUPY", "释放预占", "InspectionTargetType_2"),
    ACTUAL_OCCUPY("ACTUAL_OCCUPY", "实占", "InspectionTargetType_3"),
    CANCEL_ACTUAL_OCCUPY("CANCEL_ACTUAL_OCCUPY", "取消实占", "InspectionTargetType_4"),
    RELEASE_ACTUAL_OCCUPY("RELEASE_ACTUAL_OCCUPY", "释放实占", "InspectionTargetType_5");

    private final String number;
    private final String name;
    private final String resKey;

    InspectionTargetType(String number, String name, String resKey) {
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
        // Sends the default Chinese name, its resource key and the tmc-fpm-business project to
        // ResManager, so the shown text follows the platform's language resources while the stored
        // code stays fixed.
        return ResManager.loadKDString(name, resKey, "tmc-fpm-business");
    }

    /** The target with this code; null for an empty or unknown code. */
    public static InspectionTargetType getByCode(String code) {
        // Passes this enum's class to the shared ITypeEnum lookup.
        return ITypeEnum.getByNumber(code, InspectionTargetType.class);
    }
}
