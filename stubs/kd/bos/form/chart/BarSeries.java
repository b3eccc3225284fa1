// Stand-in of the host platform's class kd.bos.form.chart.BarSeries.
package kd.bos.form.chart;

public class BarSeries extends Series {
    private String color;

    public BarSeries(String name) {
        super(name);
        setType(ChartType.bar);
    }

    public void setColor(String color) {
        this.color = color;
    }
}
