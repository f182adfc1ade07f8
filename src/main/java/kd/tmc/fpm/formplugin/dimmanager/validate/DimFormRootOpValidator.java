/*
 * Fails an enable, disable or delete on a root member, meaning one whose parent id is empty or
 * "0", with the message for that operation.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度数据校验器
 */
public class DimFormRootOpValidator extends AbstractDimFormOpValidator{

    private String operateKey;

    public DimFormRootOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    public DimFormRootOpValidator(DynamicObject validateData, String dimType, String operateKey) {
        super(validateData, dimType);
        this.operateKey = operateKey;
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        String errorInfo = "";
        // Any other key leaves the message as an empty string, which is still added when the
        // record is a root.
        if (operateKey.equals("enable")){
            errorInfo = ResManager.loadKDString("根节点不允许启用", "DimFormRootDelOpValidator_0", "tmc-fpm-formplugin", new Object[0]);
        } else if (operateKey.equals("disable")) {
            errorInfo = ResManager.loadKDString("根节点不允许禁用", "DimFormRootDelOpValidator_3", "tmc-fpm-formplugin", new Object[0]);
        } else if (operateKey.equals("delete")) {
            errorInfo = ResManager.loadKDString("根节点不允许删除", "DimFormRootDelOpValidator_4", "tmc-fpm-formplugin", new Object[0]);
        }

        // The parent id is read as a string, and both an empty value and "0" count as a root.
        String parentId = validateData.getString("parent.id");
        if (EmptyUtil.isEmpty(parentId) || parentId.equals("0")){
            isSuccess = false;
            errorInfos.add(errorInfo);
        }
        return Pair.of(isSuccess, errorInfos);
    }
}
