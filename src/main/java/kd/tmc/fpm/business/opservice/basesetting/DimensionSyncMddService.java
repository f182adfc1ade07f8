/*
 * For each dimension in the operation, sends all its members with parent, level, leaf and enable
 * fields to the multidimensional data service under the dimension number, and reports success once
 * every dimension was sent.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.mdd.MultiDimDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 维度同步到多维数据服务：每个维度的成员（上下级、级次、是否叶子、启用状态）
 */
public class DimensionSyncMddService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // When the service is unavailable nothing is synced and the operation fails with the
        // service's status message.
        if (!MultiDimDataServiceHelper.isAvailable()) {
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(MultiDimDataServiceHelper.getStatusMessage());
            return;
        }
        for (DynamicObject dimension : dataEntities) {
            DynamicObject[] members = BusinessDataServiceHelper.load("fpm_member", "id,number,name,parent,level,isleaf,enable",
                    new QFilter[]{new QFilter("dimension", "=", dimension.getPkValue())});
            MultiDimDataServiceHelper.syncMembers(dimension.getString("number"), members);
        }
        // Success is set only after the loop, so an exception from a sync call leaves it unset.
        getOperationResult().setSuccess(true);
    }
}
