// Stand-in of the host platform's class kd.bos.form.chart.HistogramChart: a bar chart.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public BarSeries createBarSeries(String name) {
        return addSeries(new BarSeries(name));
    }
}
