/*
 * Fails a disable or delete when any plan template of the member's body system lists this member
 * in its dimension settings, giving one message per such template.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度禁用与删除的校验器
 */
public class DimForUsedOpValidator extends AbstractDimFormOpValidator{

    private String operateKey;

    public DimForUsedOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    public DimForUsedOpValidator(DynamicObject validateData, String dimType, String operateKey) {
        super(validateData, dimType);
        this.operateKey = operateKey;
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        // Keys other than disable and delete keep the generic wording for the operation part of
        // the message.
        String operateText = ResManager.loadKDString("继续操作", "DimForUsedOpValidator_3", "tmc-fpm-formplugin", new Object[0]);
        if (operateKey.equals("disable")){
            operateText = ResManager.loadKDString("禁用", "DimForUsedOpValidator_2", "tmc-fpm-formplugin", new Object[0]);
        } else if (operateKey.equals("delete")) {
            operateText = ResManager.loadKDString("删除", "DimForUsedOpValidator_1", "tmc-fpm-formplugin", new Object[0]);
        }
        // Templates are matched on two things: the model field equals the record's body system,
        // and a dimension setting entry member equals the record's primary key.
        DynamicObjectCollection templateArrs = QueryServiceHelper.query("fpm_template", "id,name",
                new QFilter[]{
                        new QFilter("model", "=", validateData.getDynamicObject("bodysystem").getPkValue()),
                        new QFilter("dimsettingentry.plantemplatemember.fbasedataid", "=", validateData.getPkValue())
                });

        String errorInfo = ResManager.loadKDString("%1$s已被%2$s模板引用，请解除关联后方可%3$s", "DimForUsedOpValidator_0", "tmc-fpm-formplugin", new Object[0]);
        for (DynamicObject templateMsg : templateArrs) {
            // Each message is filled with the member name followed by its dimension type name,
            // then the template name and the operation text. For example, two referencing
            // templates give two messages.
            errorInfos.add(String.format(errorInfo, validateData.getString("name") + DimsionEnums.getDimsionByNumber(dimType).getName(), templateMsg.getString("name"), operateText));
        }
        // The check fails whenever errorInfos holds any message, including any left from an
        // earlier call on the same instance.
        if (errorInfos != null && errorInfos.size() > 0){
            isSuccess = false;
        }

        return Pair.of(isSuccess, errorInfos);
    }
}
