// Stand-in of the host platform's enum kd.bos.form.chart.ChartType.
package kd.bos.form.chart;

public enum ChartType {
    bar, line
}
