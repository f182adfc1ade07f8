/*
 * Placed on a plugin class, this makes the plugin lock the entityName record at page start. lockId
 * names the page-cache key, braces allowed, that holds the record id.
 */
package kd.tmc.fpm.formplugin.dync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* 互斥锁
*/
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DynBillMutexLock {
    String entityName();

    String lockId();
}
