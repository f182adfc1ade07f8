/*
 * Income and expense directions as lower-case codes, without names or a lookup.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 收支方向
 */
public enum InoutDirectionType {
    IN("in"),
    OUT("out"),
    OTHER("other");

    private final String number;

    InoutDirectionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
