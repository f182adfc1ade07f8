// Stand-in for the host platform: the series of a pie chart; its slices print when set.
package kd.bos.form.chart;

public class PieSeries extends Series {
    private final PieChart chart;

    public PieSeries(String name, PieChart chart) {
        super(name);
        this.chart = chart;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
        chart.note("chart " + chart.getKey() + " " + this);
    }
}
