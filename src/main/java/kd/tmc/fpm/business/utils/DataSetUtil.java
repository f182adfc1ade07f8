/*
 * Two helpers for algo data sets: one closes a set when it exists, and the other builds an
 * in-memory set from row arrays, with column i named by fieldNames[i] and typed by dataTypes[i].
 */
package kd.tmc.fpm.business.utils;

import java.util.Collection;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * 数据集工具
 */
public class DataSetUtil {

    /** 关闭数据集，空的不处理 */
    public static void closeDataSet(DataSet dataSet) {
        // Accepting null lets cleanup code call this whether or not the set was ever created.
        if (dataSet != null) {
            dataSet.close();
        }
    }

    /** A data set of the rows, columns named and typed by position. */
    public static DataSet createRow(String algoKey, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> rows) {
        // Field count follows fieldNames. A shorter dataTypes array throws here, and extra entries
        // are ignored.
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] row : rows) {
            // Rows are appended in the collection's iteration order, and each array's positions
            // must line up with the fields.
            builder.append(row);
        }
        // The built set is handed to the caller, who must close it, for example through
        // closeDataSet.
        return builder.build();
    }
}
