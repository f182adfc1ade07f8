package kd.tmc.fpm.common.trace;

/**
 * 耗时追踪：一次处理中打开的各段（span）及其标记，结束后打印到日志
 */
public interface IFpmTracer extends AutoCloseable {

    /** The tracer of the current thread; the outermost call creates it, nested calls share it. */
    static IFpmTracer getInstance() {
        return FpmTracer.current();
    }

    IFpmTraceSpan createSpan(String name);

    /** Writes the closed spans with their tags and durations to the log. */
    void print();

    /**
     * Redeclared without a checked exception, so try-with-resources around the tracer needs no
     * catch block.
     */
    @Override
    void close();
}
