/*
 * Checks whether a period dimension member may be enabled using two independent rules. Both rules
 * always run, so one call can add two messages: a member under a disabled parent fails, and so
 * does a member whose end date is already past.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 期间维度启用操作校验器
 */
public class PeriodDimFormEnableOpValidator extends AbstractDimFormOpValidator {

    public PeriodDimFormEnableOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        String number = validateData.getString("number");
        DynamicObject parent = validateData.getDynamicObject("parent");
        // A member without a parent skips this rule; a failure here adds a message but does not
        // record the id in errorIds.
        if (parent != null && !parent.getBoolean("enable")) {
            isSuccess = false;
            errorInfos.add(String.format(
                    ResManager.loadKDString("%s:启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理",
                            "PeriodDimFormEnableOperateValidator_0", "tmc-fpm-formplugin"), number));
        }
        Date endDate = validateData.getDate("enddate");
        // Only a positive comparison fails, so an end date equal to the current time passes; a
        // failure here also records the id.
        if(DateUtils.getCurrentTime().compareTo(endDate) > 0){
            isSuccess = false;
            errorIds.add(validateData.getLong("id"));
            errorInfos.add(String.format(
                    ResManager.loadKDString("%s:启用失败，期间结束日期小于系统当前日时，暂不支持启用操作",
                            "PeriodDimFormEnableOperateValidator_1", "tmc-fpm-formplugin"), number));
        }
        return Pair.of(isSuccess, errorInfos);
    }

}
