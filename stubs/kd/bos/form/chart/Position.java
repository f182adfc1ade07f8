// Stand-in for the host platform: a side of a chart.
package kd.bos.form.chart;

public enum Position {
    left, top, right, bottom
}
