// Stand-in for the host platform: one series of a chart, its name, data and display properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final String name;
    protected Object[] data = new Object[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name + ": " + Arrays.toString(data);
    }
}
