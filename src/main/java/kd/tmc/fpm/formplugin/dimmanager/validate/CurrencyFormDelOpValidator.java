/*
 * Blocks deletion of a currency member whose name equals the currency name of its body system.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CurrencyFormDelOpValidator extends AbstractDimFormOpValidator {

    public CurrencyFormDelOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        long pkValue = validateData.getLong("id");
        // Reloads the record by id from the database, then loads its body system to read the
        // currency name. A match fails the check with a message naming the member's number. In
        // both outcomes the returned list is the shared errorInfos.
        DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType(getMatedataName()));
        long modelId = validateDataFromDB.getLong("bodysystem.id");
        DynamicObject model = TmcDataServiceHelper.loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        String dimMemName = validateDataFromDB.getString("name");
        String orgName = model.getDynamicObject("currency").getString("name");
        if (orgName.equals(dimMemName)){
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("%s为本体系责任组织预置本位币，不可进行移除处理", "CurrencyFormDelOpValidator_0", "tmc-fpm-formplugin", new Object[0]), validateDataFromDB.getString("number")));
            return Pair.of(isSuccess, errorInfos);
        }
        return Pair.of(isSuccess, errorInfos);
    }
}
