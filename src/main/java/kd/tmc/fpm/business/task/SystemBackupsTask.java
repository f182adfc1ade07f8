/*
 * Copies a system and then all of its dimensions and members under fresh ids. The system copy is
 * saved first. Every dimension and member is then cloned while an old-id to new-id map is
 * recorded. A second pass over the member clones re-points their parent, dimension, linked
 * subject, owning system and formula member ids to the copies. Copies are saved together, and any
 * RuntimeException becomes success false with its message. Nothing in this method undoes the
 * system copy already saved if a later step fails.
 */
package kd.tmc.fpm.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系备份任务：复制体系（含编报类型分录）及其维度、维度成员，成员的上级、所属维度、关联科目、所属体系与公式中的成员指向副本。
 * 结果以 success / errorMessage 回传给发起的列表。
 */
public class SystemBackupsTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SystemBackupsTask.class);
    /**
     * Matches a member reference such as [101] in a formula, with group 1 holding the digits.
     */
    private static final Pattern MEMBER_IN_FORMULA = Pattern.compile("\\[(\\d+)\\]");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            Object systemId = params.get("systemId");
            DynamicObject system = BusinessDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
            if (system == null) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("体系%s不存在。", "SystemBackupsTask_0", "tmc-fpm-business"), systemId));
            }
            // The suffix has 14 digits to the second, so two backups of one system in the same
            // second get the same number.
            String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            DynamicObject systemCopy = copy(system);
            systemCopy.set("number", system.getString("number") + "_" + suffix);
            systemCopy.set("name", system.getString("name") + ResManager.loadKDString("（备份）", "SystemBackupsTask_1", "tmc-fpm-business"));
            SaveServiceHelper.save(new DynamicObject[]{systemCopy});

            // Keys are the originals' pk values. copyFormula looks them up with Long keys, so it
            // finds only ids stored as Long.
            Map<Object, Object> newIds = new HashMap<>(16);
            QFilter ofSystem = new QFilter("bodysystem", "=", systemId);
            List<DynamicObject> copies = new ArrayList<>();
            // Every id is mapped before the second pass, so a member copied before its parent
            // still gets re-pointed.
            for (String entity : new String[]{"fpm_dimension", "fpm_member"}) {
                for (DynamicObject source : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{ofSystem})) {
                    DynamicObject target = copy(BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity));
                    target.set("id", DB.genGlobalLongId());
                    target.set("bodysystem", systemCopy);
                    newIds.put(source.getPkValue(), target.getPkValue());
                    copies.add(target);
                }
            }
            // A second pass is needed because, during copying, a reference may name a record whose
            // copy did not yet exist.
            for (DynamicObject target : copies) {
                boolean member = "fpm_member".equals(target.getDataEntityType().getName());
                // Dimension copies get no reference rewrite. A reference to a record outside this
                // system is not in newIds and keeps pointing at the original.
                for (String reference : member ? new String[]{"parent", "dimension", "linksubject"} : new String[0]) {
                    DynamicObject old = target.getDynamicObject(reference);
                    if (old != null && newIds.containsKey(old.getPkValue())) {
                        target.set(reference, newIds.get(old.getPkValue()));
                    }
                }
                // bodysysmanage is replaced only when the original member had one set.
                if (member && target.getDynamicObject("bodysysmanage") != null) {
                    target.set("bodysysmanage", systemCopy);
                }
                String formula = member ? target.getString("formulavalue") : null;
                if (formula != null && !formula.isEmpty()) {
                    target.set("formulavalue", copyFormula(formula, newIds));
                }
            }
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
            result.put("success", Boolean.TRUE);
            result.put("systemId", systemCopy.getPkValue());
        } catch (RuntimeException e) {
            logger.error("system backup failed", e);
            result.put("success", Boolean.FALSE);
            result.put("errorMessage", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    /**
     * 公式 [成员id] 中的成员换成其副本
     */
    private static String copyFormula(String formula, Map<Object, Object> newIds) {
        Matcher matcher = MEMBER_IN_FORMULA.matcher(formula);
        StringBuffer copied = new StringBuffer();
        while (matcher.find()) {
            // Each bracketed id is looked up as a Long. An id too long for a long throws, and the
            // whole backup fails through the outer catch.
            Object newId = newIds.get(Long.valueOf(matcher.group(1)));
            // Ids without a copy are kept as written. For example, "[101]+[102]" with only 101
            // mapped to 901 becomes "[901]+[102]".
            matcher.appendReplacement(copied, newId == null ? matcher.group() : "[" + newId + "]");
        }
        matcher.appendTail(copied);
        return copied.toString();
    }

    private static DynamicObject copy(DynamicObject source) {
        return (DynamicObject) OrmUtils.clone(source, false, true);
    }
}
