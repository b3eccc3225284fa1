// Stand-in of the host platform's series of a chart: its name, type, colour, label and data.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final String name;
    private ChartType type;
    private Label label;
    private int animationDuration;
    private Number[] data = new Number[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChartType getType() {
        return type;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public List<Number> getData() {
        return Arrays.asList(data);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return name + " (" + type + ") " + Arrays.toString(data);
    }
}
