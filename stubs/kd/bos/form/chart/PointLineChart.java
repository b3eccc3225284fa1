// Stand-in of the host platform's class kd.bos.form.chart.PointLineChart: a line chart.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    public LineSeries createLineSeries(String name) {
        return addSeries(new LineSeries(name));
    }
}
