/*
 * Runs a list of dimension validators in order and merges their results into one pass flag and
 * message list, collecting each validator's error ids along the way.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class DimFormOperateValidator {

    private List<AbstractDimFormOpValidator> validators;

    // 校验的维度的id
    private List<Long> errorIds = new ArrayList<>();

    public DimFormOperateValidator(List<AbstractDimFormOpValidator> validators){
        this.validators = validators;
    }

    public Pair<Boolean, List<String>> excute(){
        boolean isSuccess = true;
        List<String> errorInfos = new ArrayList<>();
        for (AbstractDimFormOpValidator validator : validators) {
            Pair<Boolean, List<String>> validateResult = validator.validate();
            // 当出现root类错误时,不继续检验,直接结束
            if (validator instanceof DimFormRootOpValidator){
                if (!validateResult.getLeft()){
                    isSuccess = false;
                    errorInfos.addAll(validateResult.getRight());
                    break;
                }
            }
            if (!validateResult.getLeft()){
                isSuccess = false;
                errorInfos.addAll(validateResult.getRight());
            }
            errorIds.addAll(validator.getErrorIds());
        }
        return Pair.of(isSuccess, errorInfos);
    }

    public List<Long> getErrorIds() {
        return errorIds;
    }
}
