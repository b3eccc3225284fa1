// Stand-in of the host platform's enum kd.bos.form.chart.Position.
package kd.bos.form.chart;

public enum Position {
    left, right, insideRight
}
