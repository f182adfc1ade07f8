package kd.tmc.fpm.formplugin.dync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* 权限检查
*/
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface DynBillPermission {
    /**
    * 实体标识
    */
    String entityName();

    /**
    * 功能点
    */
    String[] opKeyArr();

    /**
    * 功能点显示标题
    */
    String[] opKeyNameArr();

    /**
    * opKeyArr对应的权限项
    */
    String[] opKeyPerKeyArr();
}
