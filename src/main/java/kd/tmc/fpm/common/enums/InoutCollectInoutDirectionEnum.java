/*
 * Stores the direction as the lower-case words "in", "out" and "other", read through getCode;
 * compare codes, not constant names.
 */
package kd.tmc.fpm.common.enums;

/**
 * 收支方向
 */
public enum InoutCollectInoutDirectionEnum {
    /** 流入 */
    IN("in"),
    /** 流出 */
    OUT("out"),
    /** 其他 */
    OTHER("other");

    private final String code;

    InoutCollectInoutDirectionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
