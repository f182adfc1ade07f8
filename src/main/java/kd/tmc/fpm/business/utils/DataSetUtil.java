package kd.tmc.fpm.business.utils;

import kd.bos.algo.DataSet;

/**
 * 数据集工具
 */
public class DataSetUtil {

    /** 关闭数据集，空的不处理 */
    public static void closeDataSet(DataSet dataSet) {
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
