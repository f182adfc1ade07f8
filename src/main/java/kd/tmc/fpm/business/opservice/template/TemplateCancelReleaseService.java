/*
 * Marks every given template as unpublished and saves them all in one call, without checking their
 * current status first.
 */
package kd.tmc.fpm.business.opservice.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 模板撤销发布（cancelrelease）：模板保存为未发布。
 */
public class TemplateCancelReleaseService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            data.set("releasestatus", false);
        }
        // Templates that were already unpublished are saved as well; the status is set again with
        // the same value.
        SaveServiceHelper.save(dataEntities);
    }
}
