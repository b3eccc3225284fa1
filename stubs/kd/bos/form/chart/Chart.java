// Stand-in of the host platform's chart controls: what a chart draws (axes and series), recorded and
// printed for the launcher when the plug-in refreshes it.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.standin.Journal;

public abstract class Chart extends Control {
    private final List<Series> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);
    private boolean showLegend;
    private boolean legendVertical;
    private boolean showTooltip;

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    protected <T extends Series> T addSeries(T s) {
        series.add(s);
        return s;
    }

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

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendVertical(boolean legendVertical) {
        this.legendVertical = legendVertical;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public List<Series> getSeries() {
        return series;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    /** Draws the chart: the launcher prints its axes and series. */
    public void refresh() {
        Journal.add("chart " + getKey() + ": x " + xAxes + ", y " + yAxes);
        for (Series s : series) {
            Journal.add("  series " + s);
        }
    }
}
