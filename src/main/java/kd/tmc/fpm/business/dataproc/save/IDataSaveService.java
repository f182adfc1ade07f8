package kd.tmc.fpm.business.dataproc.save;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * 以 SQL 批量回写数据并校验结果
 */
public interface IDataSaveService {

    /**
     * Runs the update SQL once per value, with the parameters the builder adds for that value, and
     * fails when any run changed no row (the data was changed or removed meanwhile).
     */
    void updateAndCheckResult(Supplier<String> sqlSupplier, Collection<?> values, BiConsumer<Object, List<Object>> paramBuilder);
}
