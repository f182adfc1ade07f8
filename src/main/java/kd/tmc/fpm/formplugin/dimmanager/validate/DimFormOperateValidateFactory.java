package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度数据禁用，启用，删除等操作的校验类工厂
 */
public class DimFormOperateValidateFactory {

    /**
     * 获取维度数据启用时的校验器
     * @param dimType 维度类型
     * @param validateData 需要校验的维度数据
     * @return 校验器组
     */
    public static List<AbstractDimFormOpValidator> getEnableValidators(String dimType, DynamicObject... validateData){
        List<AbstractDimFormOpValidator> validators = new ArrayList<>();
        for (DynamicObject valiData : validateData) {
            if (DimsionEnums.PERIOD.getNumber().equals(dimType)){
                validators.add(new PeriodDimFormEnableOpValidator(valiData, dimType));
            }
        }
        return validators;
    }

    /**
     * 获取维度数据禁用时的校验器
     * @param dimType 维度类型
     * @param validateData 需要校验的维度数据
     * @return 校验器组
     */
    public static List<AbstractDimFormOpValidator> getDisableValidators(String dimType, DynamicObject... validateData){
        List<AbstractDimFormOpValidator> validators = new ArrayList<>(10);
        // Every member gets a reference check. Period members also get the period-specific disable
        // check, added after the reference check.
        for (DynamicObject valiData : validateData) {
            validators.add(new DimForUsedOpValidator(valiData, dimType, "disable"));
            if (DimsionEnums.PERIOD.getNumber().equals(dimType)){
                validators.add(new PeriodDimFormDisableOpValidator(valiData, dimType));
            }
        }
        return validators;
    }

    /**
     * 获取维度数据删除时的校验器
     * @param dimType 维度类型
     * @param validateData 需要校验的维度数据
     * @return 校验器组
     */
    public static List<AbstractDimFormOpValidator> getDelValidators(String dimType, DynamicObject... validateData){
        List<AbstractDimFormOpValidator> validators = new ArrayList<>(10);
        for (DynamicObject valiData : validateData) {
            // Every member gets a reference check. Org members also get the org deletion check, currency
            // members the check of the system's own currency.
            validators.add(new DimForUsedOpValidator(valiData, dimType, "delete"));
            if (DimsionEnums.ORG.getNumber().equals(dimType)){
                validators.add(new OrgFormDelOpValidator(valiData, dimType));
            } else if (DimsionEnums.CURRENCY.getNumber().equals(dimType)) {
                validators.add(new CurrencyFormDelOpValidator(valiData, dimType));
            }
        }
        return validators;
    }
}
