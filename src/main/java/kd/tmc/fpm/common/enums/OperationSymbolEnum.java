/*
 * Lists the operators a subject formula may use and returns their symbols as a string array.
 */
package kd.tmc.fpm.common.enums;

/**
 * 科目公式可用的运算符：目前只有加和减
 */
public enum OperationSymbolEnum {
    ADD("+"),
    SUBTRACT("-");

    private final String value;

    OperationSymbolEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Every symbol, in the order the formula editor lists them. */
    public static String[] getValueOfAllElement() {
        // The array follows declaration order, so the result is + and then -.
        OperationSymbolEnum[] all = values();
        String[] out = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            out[i] = all[i].value;
        }
        return out;
    }
}
