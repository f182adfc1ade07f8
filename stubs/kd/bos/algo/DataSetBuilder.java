// Stand-in for the host platform: collects rows, value by column position, into a data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSetBuilder {
    private final String key;
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(String key, RowMeta rowMeta) {
        this.key = key;
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        Field[] fields = rowMeta.getFields();
        if (values.length != fields.length) {
            throw new IllegalArgumentException(key + ": a row of " + values.length + " values for " + fields.length + " columns");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i].getName(), values[i]);
        }
        rows.add(new Row(row));
        return this;
    }

    public DataSet build() {
        return new DataSet(new ArrayList<>(rows));
    }
}
