/*
 * Runs after a push-down conversion and fills in the target bills. For each target bill, it
 * matches every entry to a source bill by bill number. It then writes that source bill's id into
 * the entry. Finally it stamps the current user as approver and the current date as approval date.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 收支归集下推审批转单插件
 */
public class InoutCollectConvertApprovalPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            //获取源单
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Source bills are keyed by billno so that each entry's entry_billno can find its
            // source. If two sources share a number, the merge function keeps the first one.
            Map<String, DynamicObject> dynamicObjectMap = srcData.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("billno"),
                    Function.identity(),
                    (a, b) -> a));
            // 遍历分录
            DynamicObjectCollection dynamicObjectCollection = targetBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String billNo = dynamicObject.getString("entry_billno");
                Optional<DynamicObject> collectBillOptional = Optional.ofNullable(dynamicObjectMap.get(billNo));
                // An entry whose bill number matches no source bill is skipped, and its
                // entry_applyinfoid is left as it was.
                if (!collectBillOptional.isPresent()) {
                    continue;
                }
                // 给目标单回写下推源单id
                DynamicObject collectBill = collectBillOptional.get();
                dynamicObject.set("entry_applyinfoid", collectBill.getLong("id"));
            }
            // 给目标单设置审批人及审批日期
            DynamicObject bosUser = TmcDataServiceHelper.newDynamicObject("bos_user");
            bosUser.set("id", RequestContext.get().getCurrUserId());
            targetBill.set("approvaluser", bosUser);
            targetBill.set("approvaldate", DateUtils.getCurrentDate());
        }
    }
}
