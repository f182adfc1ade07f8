package kd.tmc.fpm.business.domain.enums;

/**
 * 校验方与被校验方的数据关系（fpm_reportcheckrule.dataverifyrel），值为表达式里的比较符
 */
public enum ReportVerifyDataRelTypeEnum {
    EQUAL("1", "="),
    GREATER("2", ">"),
    GREATER_EQUAL("3", ">="),
    LESS("4", "<"),
    LESS_EQUAL("5", "<="),
    NOT_EQUAL("6", "!=");

    /**
     * code is the stored choice and value is the operator. For example, code "5" maps to "<=" and
     * "6" maps to "!=".
     */
    private final String code;
    private final String value;

    ReportVerifyDataRelTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    /** The comparison sign of a relation code; an empty text when no relation is chosen. */
    public static String getValueByCode(String code) {
        for (ReportVerifyDataRelTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.value;
            }
        }
        return "";
    }
}
