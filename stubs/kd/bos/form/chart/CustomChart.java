// Stand-in for the host platform: a chart of axes with line and bar series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class CustomChart extends Chart {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    @Override
    public void clearData() {
        super.clearData();
        xAxes.clear();
        yAxes.clear();
    }

    @Override
    public void bindData(Object data) {
        note("chart " + key + " x " + xAxes + ", y " + yAxes);
        super.bindData(data);
    }
}
