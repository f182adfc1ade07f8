/*
 * Builds the field tree of a bill entity for formula controls and caches its JSON in the plugin's
 * page cache. The main entity and any given entry ids are selected, and primary key fields are
 * included.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.Arrays;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 公式表单控件的辅助类
 **/
public class ExpressionFormHelper {

    /**
     * 获取取值节点属性，结果缓存在页面缓存中
     */
    public static String getSourceBillFieldNode(String formId,String cacheKey, AbstractFormPlugin plugin,String... entryIds){
        // A cached non-blank value is returned directly, so the tree is built at most once per
        // page and key. A second call with the same key but another formId gets the first result.
        String fieldsJson = plugin.getPageCache().get(cacheKey);

        if(StringUtils.isBlank(fieldsJson)){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            BillTreeBuildParameter buildParameter = new BillTreeBuildParameter(entityType);
            // The main entity and each given entry id must be marked selected for their fields to
            // appear in the tree.
            buildParameter.getSelectedEntity().add(formId);
            Arrays.stream(entryIds).forEach(buildParameter.getSelectedEntity()::add);
            buildParameter.setIncludePKField(true);
            TreeNode tree = EntityParseHelper.buildBillTreeNodes(buildParameter);
            fieldsJson = SerializationUtils.toJsonString(tree);

            plugin.getPageCache().put(cacheKey,fieldsJson);
        }
        return fieldsJson;
    }

}
