/*
 * Sets each collect bill's reporting system from its apply organization, using the same lookup as
 * bill generation, and then saves the batch.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 收支计划采集单保存（及提交）：与生成、采集的单据一样，按申请组织填写所属资金计划体系（列表按体系过滤）。
 */
public class InoutCollectSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DynamicObject applyOrg = bill.getDynamicObject("applyorg");
            // A bill without an apply organization gets a null reporting system.
            bill.set("bodysys", CronPlanCollectGenerateBillService.bodySystemOf(applyOrg == null ? null : applyOrg.getPkValue()));
        }
        TmcDataServiceHelper.save(dataEntities);
    }
}
