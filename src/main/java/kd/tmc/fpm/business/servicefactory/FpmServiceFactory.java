/*
 * Hands out one lazily built implementation per interface and caches it in a static map. The whole
 * lookup is synchronized, so concurrent first calls create only one instance.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务服务工厂：按接口给出其实现（实现类为同包下 impl 子包中去掉前缀 I、加后缀 Impl 的类），每个接口一个实例
 */
public class FpmServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    public static synchronized <T> T getBizService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            String simple = type.getSimpleName().startsWith("I") ? type.getSimpleName().substring(1) : type.getSimpleName();
            String name = type.getPackage().getName() + ".impl." + simple + "Impl";
            try {
                // The implementation needs an accessible no-argument constructor; otherwise this
                // throws, and nothing is cached, so the next call tries again.
                service = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no implementation " + name + " of " + type.getName(), e);
            }
            SERVICES.put(type, service);
        }
        // Throws ClassCastException if the loaded class does not implement the requested type.
        return type.cast(service);
    }
}
