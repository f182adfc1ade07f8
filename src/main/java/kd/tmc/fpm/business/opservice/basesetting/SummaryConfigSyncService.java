/*
 * Brings each enabled summary configuration of one reporting system up to date with that system's
 * enabled organization-type members. Members are sorted by level so that parents are placed before
 * children. Each configuration's tree rows are then extended with the members they lack, with each
 * new row linked to the row of the member's parent. All configurations are saved together, and the
 * number of added rows is reported.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 汇总参数同步：把体系中已启用、尚未出现在可用汇总参数编报主体树中的编报主体成员，挂到其上级成员的行下（无上级时为顶级）
 */
public class SummaryConfigSyncService extends AbstractTmcBizOppService {
    private static final String ENTRY = "treeentryentity";

    /**
     * 按变量 systemId 同步该体系的可用汇总参数；传入的数据不使用
     */
    @Override
    public void process(DynamicObject[] dataEntities) {
        // A missing or non-numeric systemId makes Long.valueOf throw before anything is loaded.
        Long systemId = Long.valueOf(getOperationVariable().get("systemId"));
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpm_summaryconfig", "id,name,bodysys,enable," + ENTRY,
                new QFilter[]{new QFilter("bodysys", "=", systemId).and("enable", "=", "1")});
        QFilter memberFilter = new QFilter("bodysystem", "=", systemId).and("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and("enable", "=", "1");
        List<DynamicObject> members = new ArrayList<>();
        for (DynamicObject member : BusinessDataServiceHelper.load("fpm_member", "id,parent,level", new QFilter[]{memberFilter})) {
            members.add(member);
        }
        // Sorting by ascending level means a parent is already placed (or was already present)
        // when its child is reached, so the child can find the parent's row id.
        members.sort(Comparator.comparingInt(member -> member.getInt("level")));
        int added = 0;
        // The count adds up across configurations, so a member missing from two configurations
        // counts as two additions.
        for (DynamicObject config : configs) {
            added += addMissingMembers(config.getDynamicObjectCollection(ENTRY), members);
        }
        // Every loaded configuration is saved, including those that gained no rows.
        SaveServiceHelper.save(configs);
        getOperationResult().setSuccess(true);
        getOperationResult().setMessage(String.format(ResManager.loadKDString("汇总参数同步完成，新增编报主体%1$s个。",
                "SummaryConfigSyncService_0", "tmc-fpm-business"), added));
    }

    /**
     * Returns how many rows were appended to one configuration's tree entry. rowIdByMember starts
     * from the existing rows and grows as rows are added, which lets later children point at rows
     * created in this call.
     */
    private int addMissingMembers(DynamicObjectCollection rows, List<DynamicObject> members) {
        Map<Long, Long> rowIdByMember = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject reportOrg = row.getDynamicObject("sum_reportorg");
            if (reportOrg != null) {
                rowIdByMember.put(reportOrg.getLong("id"), row.getLong("id"));
            }
        }
        int added = 0;
        for (DynamicObject member : members) {
            if (rowIdByMember.containsKey(member.getLong("id"))) {
                continue;
            }
            DynamicObject parent = member.getDynamicObject("parent");
            DynamicObject row = rows.addNew();
            // The row id is assigned now, not at save time, because child rows added later in this
            // loop store it as their pid.
            row.set("id", DB.genGlobalLongId());
            // If the parent has no row in this tree, or there is no parent, pid 0 puts the row at
            // top level. For example, a level-1 member gets row R with pid 0, and its level-2
            // child then gets pid R.
            row.set("pid", parent == null ? 0L : rowIdByMember.getOrDefault(parent.getLong("id"), 0L));
            row.set("sum_reportorg", member);
            rowIdByMember.put(member.getLong("id"), row.getLong("id"));
            added++;
        }
        return added;
    }
}
