/*
 * Saves dimension members with a derived level and leaf flag, then marks each referenced parent as
 * a non-leaf. Levels are set in one pass over the batch, so a child can reuse the level given to
 * its parent earlier in that pass. Members are saved first; their parents are then reloaded and
 * saved again.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 维度成员保存（成员表单与系统引入的保存）：成员的级次为上级级次加一（无上级为 1），没有下级的成员是叶子；
 * 成员的上级不再是叶子。保存前的 beforsave、saveorg、savecompany、savesubject 与引入后的 submitop
 * 在成员入库前后由插件调用，其校验在插件中
 */
public class MemberSaveService extends AbstractTmcBizOppService {
    private static final String ENTITY = "fpm_member";

    /**
     * 成员按上级在前的次序传入（引入按级次排序）
     */
    @Override
    public void process(DynamicObject[] dataEntities) {
        // Maps each member id to the level just assigned, so a child whose parent came earlier in
        // the batch needs no database read.
        Map<Long, Integer> levels = new HashMap<>(dataEntities.length);
        List<Object> parentIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject member : dataEntities) {
            DynamicObject parent = member.getDynamicObject("parent");
            int level = 1;
            if (parent != null && parent.getLong("id") != 0L) {
                Integer parentLevel = levels.get(parent.getLong("id"));
                // The stored row is read only when the batch has no level for the parent. A parent
                // at level 2 in the batch gives 3, and a stored parent at level 4 gives 5.
                DynamicObject stored = parentLevel == null ? BusinessDataServiceHelper.loadSingle(parent.getLong("id"), ENTITY, "level") : null;
                // 上级不是成员时（引入时指向源数据）保留成员自带的级次
                level = parentLevel != null ? parentLevel + 1 : stored != null ? stored.getInt("level") + 1 : member.getInt("level");
                parentIds.add(parent.getLong("id"));
            }
            levels.put(member.getLong("id"), level);
            member.set("level", level);
            // A member is a leaf when no stored member names it as parent. A parent handled
            // earlier in this batch may get true here, but the reload and save below set it back
            // to false.
            member.set("isleaf", !QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("parent", "=", member.getLong("id"))}));
        }
        SaveServiceHelper.save(dataEntities);
        // Reloads the parents after the member save, so the flag is written onto their stored
        // state; duplicate parent ids in the list are allowed.
        DynamicObject[] parents = BusinessDataServiceHelper.load(parentIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY));
        for (DynamicObject parent : parents) {
            parent.set("isleaf", Boolean.FALSE);
        }
        SaveServiceHelper.save(parents);
        getOperationResult().setSuccess(true);
    }
}
