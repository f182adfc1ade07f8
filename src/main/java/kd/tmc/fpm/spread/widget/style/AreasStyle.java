/*
 * Pairs one style map with the list of areas it applies to, so several areas share a single style
 * entry.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.CellArea;

/**
 * 一组区域共用的样式
 */
public class AreasStyle implements Serializable {
    /**
     * Starts as an empty list; setRange replaces it with the caller's list, which may be null.
     */
    private List<CellArea> range = new ArrayList<>();
    private Map<String, Object> style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public Map<String, Object> getStyle() {
        return style;
    }

    public void setStyle(Map<String, Object> style) {
        this.style = style;
    }
}
