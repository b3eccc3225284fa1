// Stand-in of the host platform's enum kd.bos.form.chart.AxisType.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
