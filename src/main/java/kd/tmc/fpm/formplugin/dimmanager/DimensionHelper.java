/*
 * Static helper that queries fpm_dimension for one body system. It builds a filter list that
 * starts with bodysystem equal to modelid as a Long, adds any extra filters, queries the selected
 * fields, and returns the rows in a new ArrayList.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 维度管理辅助类
 **/
public class DimensionHelper {

    /**
     * 查询所有维度字典数据
     * @param modelid 模型
     * @param selectFields 查询字段
     * @param qFilters 过滤条件
     * @return 维度数据列表
     */
    public static List<DynamicObject> queryAllDim(String modelid,String selectFields,QFilter[] qFilters){
        List<QFilter> qfilterList =new ArrayList<>();
        // Long.valueOf throws NumberFormatException when modelid is null or not numeric.
        qfilterList.add(new QFilter("bodysystem","=",Long.valueOf(modelid)));
        // Null or empty extra filters are ignored. Otherwise they are passed alongside the body
        // system filter.
        if(null!=qFilters&&qFilters.length>0){
            qfilterList.addAll(Arrays.asList(qFilters));
        }

        DynamicObjectCollection dims = QueryServiceHelper.query("fpm_dimension",selectFields,
                qfilterList.toArray(new QFilter[qfilterList.size()]));
        // The capacity of 50 is only an initial size, and the list grows past it.
        List<DynamicObject> allDim=new ArrayList<>(50);
        // The rows are copied into a new list, so callers can add or remove entries without
        // changing the query result collection.
        dims.forEach(e->allDim.add(e));
        return allDim;
    }


}
