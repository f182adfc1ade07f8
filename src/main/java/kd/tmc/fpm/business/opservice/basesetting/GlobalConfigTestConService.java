/*
 * Tests the connection to the multidimensional data service and puts the outcome on the operation
 * result. When the service is available, the result is a success with a localized confirmation;
 * otherwise it is a failure carrying the helper's own status text.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.mdd.MultiDimDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 全局参数测试连接：多维数据服务是否可用及其提示
 */
public class GlobalConfigTestConService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        boolean available = MultiDimDataServiceHelper.isAvailable();
        getOperationResult().setSuccess(available);
        getOperationResult().setMessage(available
                ? ResManager.loadKDString("多维数据服务连接成功。", "GlobalConfigTestConService_0", "tmc-fpm-business")
                : MultiDimDataServiceHelper.getStatusMessage());
    }
}
