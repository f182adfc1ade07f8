// Stand-in for the host platform: an axis of a chart with its categories.
package kd.bos.form.chart;

import java.util.Arrays;

public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys = new String[0];

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    @Override
    public String toString() {
        return (name == null || name.isEmpty() ? type.name() : name) + (categorys.length == 0 ? "" : " " + Arrays.toString(categorys));
    }
}
