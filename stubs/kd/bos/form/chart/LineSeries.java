// Stand-in of the host platform's class kd.bos.form.chart.LineSeries.
package kd.bos.form.chart;

public class LineSeries extends Series {
    private String itemColor;

    public LineSeries(String name) {
        super(name);
        setType(ChartType.line);
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }
}
