/*
 * Keeps one tracer per thread in a ThreadLocal. IFpmTracer.getInstance calls current, which
 * returns the thread's tracer and raises its depth. Closing a span appends a line with the span
 * name, elapsed milliseconds and tags, then calls release, and closing the tracer also calls
 * release. Each release lowers the depth, and when it reaches zero the thread's slot is cleared.
 * print writes the collected lines to the log and empties the list.
 */
package kd.tmc.fpm.common.trace;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 线程内的追踪器：getInstance 的嵌套调用共用同一个，最外层关闭时丢弃
 */
final class FpmTracer implements IFpmTracer {
    private static final Log LOG = LogFactory.getLog(FpmTracer.class);
    private static final ThreadLocal<FpmTracer> CURRENT = new ThreadLocal<>();

    private final List<String> lines = new ArrayList<>();
    private int depth;

    static FpmTracer current() {
        FpmTracer tracer = CURRENT.get();
        if (tracer == null) {
            tracer = new FpmTracer();
            CURRENT.set(tracer);
        }
        // Every call, including the one that creates the tracer, adds one level. The slot is
        // cleared only after as many releases as there were calls.
        tracer.depth++;
        return tracer;
    }

    @Override
    public IFpmTraceSpan createSpan(String name) {
        long start = System.currentTimeMillis();
        List<String> tags = new ArrayList<>();
        return new IFpmTraceSpan() {
            @Override
            public void addTag(String tag) {
                tags.add(tag);
            }

            @Override
            public void close() {
                lines.add(name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
                release();
            }
        };
    }

    @Override
    public void print() {
        for (String line : lines) {
            LOG.info(line);
        }
        lines.clear();
    }

    @Override
    public void close() {
        release();
    }

    private void release() {
        // At a depth of zero or below the thread-local is removed, so the next getInstance on this
        // thread starts a fresh tracer with no lines.
        if (--depth <= 0) {
            CURRENT.remove();
        }
    }
}
