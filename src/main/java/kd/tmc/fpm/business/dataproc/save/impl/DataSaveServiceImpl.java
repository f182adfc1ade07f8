/*
 * Builds one parameter array per value with the caller's builder and runs the supplied update SQL
 * as a single batch on the tmc route. It throws with a localized message when any statement's
 * update count is below one.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;

public class DataSaveServiceImpl implements IDataSaveService {
    private static final Log logger = LogFactory.getLog(DataSaveServiceImpl.class);

    @Override
    public void updateAndCheckResult(Supplier<String> sqlSupplier, Collection<?> values, BiConsumer<Object, List<Object>> paramBuilder) {
        // Null or empty input returns before the SQL supplier is called.
        if (values == null || values.isEmpty()) {
            return;
        }
        String sql = sqlSupplier.get();
        List<Object[]> params = new ArrayList<>(values.size());
        for (Object value : values) {
            List<Object> row = new ArrayList<>(4);
            // The builder fills the row in the order of the SQL's placeholders.
            paramBuilder.accept(value, row);
            params.add(row.toArray());
        }
        int[] counts = DB.executeBatch(DBRoute.of("tmc"), sql, params);
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] < 1) {
                // Logs the SQL and the first parameter of the failing value before throwing.
                logger.error("update changed no row: " + sql + " " + params.get(i)[0]);
                throw new IllegalStateException(ResManager.loadKDString("数据已被修改或删除，请刷新后重试。",
                        "DataSaveServiceImpl_0", "tmc-fpm-business"));
            }
        }
    }
}
