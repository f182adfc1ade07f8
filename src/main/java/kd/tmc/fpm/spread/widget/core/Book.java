package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.List;

/**
 * 报表工作簿：模板预览与编报只用一页
 */
public class Book implements Serializable {
    private Sheet sheet = new Sheet();

    public Sheet getSheet() {
        return sheet;
    }

    /** The book's page: the first sheet given. */
    public void setSheetList(List<Sheet> sheetList) {
        // Later sheets are dropped. An empty list throws IndexOutOfBoundsException.
        this.sheet = sheetList.get(0);
    }
}
