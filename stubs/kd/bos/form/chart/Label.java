// Stand-in of the host platform's class kd.bos.form.chart.Label: the label of a series or axis pointer.
package kd.bos.form.chart;

public class Label {
    private boolean show;
    private String backgroundColor;
    private Position position;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "{show=" + show + ", backgroundColor=" + backgroundColor + (position == null ? "" : ", position=" + position) + "}";
    }
}
