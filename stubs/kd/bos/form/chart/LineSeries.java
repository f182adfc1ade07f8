// Stand-in for the host platform: a line series.
package kd.bos.form.chart;

public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setSmooth(boolean smooth) {
        setPropValue("smooth", smooth);
    }
}
