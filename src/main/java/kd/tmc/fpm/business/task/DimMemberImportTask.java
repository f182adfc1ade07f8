/*
 * A scheduled task that builds one dimension-member record for each node marked new in the tree
 * selection. It resolves each node's parent to a member id using maps seeded from the dimension's
 * existing members. All built records are saved in a single "save" operation, and success plus the
 * operation's error messages are fed back. Nodes are processed in ascending level so that a parent
 * created in the same run is already registered when its children are built.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

/**
 * 维度成员系统引入任务：把树形选择中新选的组织按原有上下级建成体系的编报主体成员并保存。
 * 上级也是本次新选的，指向其新成员；上级已引入过的（节点带源 id 或已有成员的 id），指向已有成员。结果以 success / errorMessages 回传。
 */
public class DimMemberImportTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DimMemberImportTask.class);
    private static final String ENTITY = "fpm_member";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        // The systemId, dimId, dimNumber and selection JSON parameters are all required. A missing
        // one throws here, outside any catch, so no result is fed back.
        Long systemId = Long.valueOf(params.get("systemId").toString());
        Long dimId = Long.valueOf(params.get("dimId").toString());
        String dimNumber = params.get("dimNumber").toString();
        TreeDataSelectedReturnData returnData = JSON.parseObject(params.get("treeDataSelectedReturnDataJson").toString(),
                TreeDataSelectedReturnData.class);
        List<TreeDataSelectedNode> nodes = new ArrayList<>();
        for (TreeDataSelectedNode node : returnData.getRightNodeList()) {
            // Only new nodes become records. Other nodes on the right tree matter only as parents
            // of new ones.
            if (node.isNew()) {
                nodes.add(node);
            }
        }
        // Sorting by level puts a parent ahead of its children, provided a child's level is higher
        // than its parent's. For example, new org A (level 1) gets member id 900 before its child
        // B (level 2) is built, so B's parent resolves to 900.
        nodes.sort(Comparator.comparingInt(TreeDataSelectedNode::getLevel));
        // Maps a source (org) id, as text, to its member id. It is seeded with the existing
        // members and extended with each new record at the end of the loop.
        Map<String, Long> memberBySource = new HashMap<>(16);
        // 右树中已有成员的节点带的是成员 id
        Map<String, Long> sourceByMember = new HashMap<>(16);
        QFilter ofDimension = new QFilter("bodysystem", "=", systemId).and("dimension", "=", dimId);
        for (DynamicObject member : BusinessDataServiceHelper.load(ENTITY, "id,sourceid", new QFilter[]{ofDimension})) {
            // The source id is used as a text key so it matches the node ids, which are strings.
            // If two existing members share a source id, the later one wins.
            memberBySource.put(member.getString("sourceid"), member.getLong("id"));
            sourceByMember.put(member.getString("id"), member.getLong("sourceid"));
        }
        List<DynamicObject> members = new ArrayList<>(nodes.size());
        Date now = new Date();
        for (TreeDataSelectedNode node : nodes) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // The id is assigned before saving so that children built later in this loop can point
            // at this record through memberBySource.
            long id = DB.genGlobalLongId();
            member.set("id", id);
            member.set("number", node.getNumber());
            member.set("name", node.getName());
            member.set("fullname", node.getName());
            member.set("status", BillStatusEnum.AUDIT.getValue());
            member.set("enable", "1");
            member.set("creator", requestContext.getCurrUserId());
            member.set("modifier", requestContext.getCurrUserId());
            member.set("createtime", now);
            member.set("modifytime", now);
            member.set("bodysystem", systemId);
            member.set("dimension", dimId);
            member.set("dimtype", dimNumber);
            // TreeEntryEntityUtils orders siblings by serial, so this nanoTime value sets where
            // the new member appears among its siblings.
            member.set("serial", System.nanoTime());
            member.set("level", node.getLevel());
            member.set("isleaf", node.isLeaf());
            // The node id must be numeric text. Otherwise Long.valueOf throws, and the task ends
            // without feedback.
            member.set("sourceid", Long.valueOf(node.getId()));
            member.set("masterid", Long.valueOf(node.getId()));
            member.set("caporg", Long.valueOf(node.getId()));
            // A parent id that is an existing member's id makes that member the parent, with its
            // source id as sourceparentid. Any other non-empty parent id is treated as a source id
            // and resolved through memberBySource; the parent becomes null if that lookup fails. A
            // node without a parent id gets neither field.
            if (node.getParentId() != null && !node.getParentId().isEmpty() && sourceByMember.containsKey(node.getParentId())) {
                member.set("sourceparentid", sourceByMember.get(node.getParentId()));
                member.set("parent", Long.valueOf(node.getParentId()));
            } else if (node.getParentId() != null && !node.getParentId().isEmpty()) {
                member.set("sourceparentid", Long.valueOf(node.getParentId()));
                member.set("parent", memberBySource.get(node.getParentId()));
            }
            // Registers this node's id so that its children, which come later in level order,
            // resolve to this record.
            memberBySource.put(node.getId(), id);
            members.add(member);
        }
        // All records go through one save operation. Every validation error is gathered from its
        // result instead of being thrown.
        OperationResult saved = OperationServiceHelper.executeOperate("save", ENTITY, members.toArray(new DynamicObject[0]),
                OperateOption.create());
        List<String> errorMessages = new ArrayList<>();
        for (OperateErrorInfo error : saved.getAllErrorInfo()) {
            errorMessages.add(error.getMessage());
        }
        logger.info(String.format("imported %s members of dimension %s, %s errors", members.size(), dimId, errorMessages.size()));
        result.put("success", saved.isSuccess());
        result.put("errorMessages", errorMessages);
        // The result map reaches the caller through the task's custom feedback, whatever the save
        // outcome.
        feedbackCustomdata(result);
    }
}
