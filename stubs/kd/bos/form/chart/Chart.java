// Stand-in for the host platform: a chart control; it keeps what the plug-in sets and prints its series when bound.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart extends Control {
    private String name;
    private boolean showLegend;
    private boolean showTitle;
    private boolean showTooltip;
    private XAlign legendX;
    private YAlign legendY;
    private final Map<String, Object> titleProps = new LinkedHashMap<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();
    private final Map<Position, String> margins = new LinkedHashMap<>();
    protected final List<Series> series = new ArrayList<>();

    public void setName(LocaleString name) {
        this.name = String.valueOf(name);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        this.legendX = x;
        this.legendY = y;
    }

    public void setTitlePropValue(String key, Object value) {
        titleProps.put(key, value);
    }

    public void setLegendPropValue(String key, Object value) {
        legendProps.put(key, value);
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public void clearData() {
        series.clear();
    }

    /** The host sends the chart to the client, which draws it (the runner prints its series); the next request builds it anew. */
    public void bindData(Object data) {
        for (Series one : series) {
            note("chart " + key + " " + one);
        }
        clearData();
    }

    protected <T extends Series> T add(T one) {
        series.add(one);
        return one;
    }

    protected void note(String line) {
        if (view instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) view).note(line);
        }
    }
}
