/*
 * Base class for the checks run on a dimension member operation. Each instance wraps one record
 * and its dimension type number. A subclass's validate fills the shared errorInfos list and
 * returns it with a pass flag, and callers may read errorIds afterwards. loadSonData and
 * getMatedataName let subclasses fetch child members with the entity type that matches the
 * dimension type.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractDimFormOpValidator {

    // 需要校验的数据
    protected DynamicObject validateData;

    protected String dimType;

    // 子级数据
    protected List<DynamicObject> sonDataList = new ArrayList<>();

    // 校验后的提示信息
    protected List<String> errorInfos = new ArrayList<>();

    // 校验的维度的id
    protected List<Long> errorIds = new ArrayList<>();

    public AbstractDimFormOpValidator(DynamicObject validateData, String dimType){
        this.validateData = validateData;
        this.dimType = dimType;
    }

    /**
     * 加载当前维度的子级维度数据
     */
    protected void loadSonData(){
        // Queries fpm_member rows whose parent is this record, then reloads them by primary key
        // using the dimension's own entity type. Results are appended, so a second call adds the
        // children again.
        long dimensionId = validateData.getLong("id");
        DynamicObject[] sonDatas = TmcDataServiceHelper.load("fpm_member", "dimtype,id", new QFilter[]{new QFilter("parent","=", dimensionId)});
        if (sonDatas.length > 0){
            List<Object> sonDataIds = Arrays.stream(sonDatas)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            sonDatas = TmcDataServiceHelper.load(sonDataIds.toArray(), EntityMetadataCache.getDataEntityType(getMatedataName()));
        }
        sonDataList.addAll(Arrays.asList(sonDatas));
    }

    public String getMatedataName(){
        DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimType);
        return dimsionByNumber.getMetadata();
    }

    /**
     * 校验方法
     * @return Pair集合
     * first放是否没有失败数据(true为没有,false为有)
     * second放提示信息集合
     */
    public abstract Pair<Boolean, List<String>> validate();

    public List<Long> getErrorIds() {
        return errorIds;
    }
}
