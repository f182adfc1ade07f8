// Stand-in for the host platform: a bar series.
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }
}
