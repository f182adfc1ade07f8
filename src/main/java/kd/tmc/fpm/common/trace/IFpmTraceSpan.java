/*
 * One timed span. Its close is redeclared without a throws clause, so try-with-resources needs no
 * catch.
 */
package kd.tmc.fpm.common.trace;

/**
 * 追踪中的一段：记下经过的标记，关闭时记下耗时
 */
public interface IFpmTraceSpan extends AutoCloseable {

    void addTag(String tag);

    @Override
    void close();
}
