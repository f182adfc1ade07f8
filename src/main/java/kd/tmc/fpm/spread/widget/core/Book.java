package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

/**
 * 报表工作簿：模板预览与编报只用一页
 */
public class Book implements Serializable {
    private final Sheet sheet = new Sheet();

    public Sheet getSheet() {
        return sheet;
    }
}
