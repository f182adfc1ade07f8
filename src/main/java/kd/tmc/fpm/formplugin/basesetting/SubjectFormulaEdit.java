/*
 * Backs a dialog for editing a subject formula made of digit literals, bracketed member ids such
 * as [101], and the signs + and -. When the form opens, it reads custom parameters from the
 * caller, fills a subject tree from fpm_member and an operator tree, and copies the incoming
 * expression and description into the model. Clicking a subject node appends "[id]" and clicking
 * an operator leaf appends its text, so the model's expression field is the state every handler
 * reads and writes. Each change to that field under 2000 characters runs validatorExpress without
 * an operation event, which writes any error into the description fields. The "comfirm" operation
 * runs it again with the event and cancels on failure; after success, it returns the expression
 * and description to the parent and closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OperationSymbolEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 计算公式编辑<br/>
 * 目前仅支持公式由数字文本、[科目成员]、+和-组成。<br/>
 */
public class SubjectFormulaEdit extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Font color that buildTree gives to subject nodes whose id is not in a non-empty enableIds
     * list, marking members that treeNodeClick will refuse to insert.
     */
    private static final String DISABLE_NODE_COLOR = "#c6c6c6";
    private static final String[] MATHSYMBOLS = new String[]{"+", "-"};
    /**
     * Resource project name passed with every localized message key to ResManager.loadKDString.
     */
    private static final String FPM_FORMPLUGIN = "tmc-fpm-formplugin";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定树节点点击事件
        TreeView accountTreeView = this.getView().getControl("accounttreeviewap");
        accountTreeView.addTreeNodeClickListener(this);
        TreeView calcTreeView = this.getView().getControl("calcctreeviewap");
        calcTreeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters set by the caller: model selects the member system, id is the subject
        // being edited, enableIds is a JSON array of member ids, and express and expressDesc are
        // the current formula and its readable text.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("model");
        Object subjectId = fsp.getCustomParam("id");
        String enableIdsStr = (String) fsp.getCustomParam("enableIds");
        // A missing enableIds yields an empty list, which buildTree and treeNodeClick treat as no
        // restriction; for example "[101,102]" leaves only members 101 and 102 insertable.
        List<Long> enableIds = Optional.ofNullable(enableIdsStr)
                .map(ids -> JSONArray.parseArray(ids, Long.class)).orElseGet(ArrayList::new);
        initSubjectTree(modelId, subjectId, enableIds);
        Object express = fsp.getCustomParam("express");
        Object expressDesc = fsp.getCustomParam("expressDesc");
        this.getModel().setValue("expression", express);
        this.getModel().setValue("expressiondesc", expressDesc);
        // The _tag field carries the same description, and afterDoOperation returns this field,
        // not expressiondesc, to the parent.
        this.getModel().setValue("expressiondesc_tag", expressDesc);
        TreeView accountTreeView = this.getView().getControl("accounttreeviewap");
        accountTreeView.setRootVisible(true);
        initOperationTree();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The key is matched exactly as spelled. Passing args lets a failed check cancel the
        // operation, and it also turns on the rule that the formula must not end with an operator.
        if ("comfirm".equals(operateKey)) {
            this.validatorExpress(this.getModel().getValue("expression"), args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();

        // 确认操作成功后，将表达式返回给父窗口
        if ("comfirm".equals(operateKey) && result.isSuccess()) {
            String express = (String) this.getModel().getValue("expression");
            String expressDesc = (String) this.getModel().getValue("expressiondesc_tag");
            // Anonymous HashMap subclass filled by an instance initializer; it declares
            // serialVersionUID because HashMap is Serializable.
            Map<String, String> resultMap = new HashMap<String, String>() {
                private static final long serialVersionUID = 1L;

                {
                    put("expression", express);
                    put("expressiondesc", expressDesc);
                }
            };
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        System.out.println(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "accounttreeviewap":
                Long selectNodeId = Optional.ofNullable(evt.getNodeId()).map(o -> Long.valueOf(o.toString()))
                        .orElseGet(() -> null);
                // Clicks on the root, whose parent id initSubjectTree sets to empty, insert
                // nothing.
                if (null == selectNodeId || evt.getParentNodeId().toString().isEmpty()) {
                    return;
                }
                String enableIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("enableIds");
                List<Long> enableIds = Optional.ofNullable(enableIdsStr)
                        .map(ids -> JSONArray.parseArray(ids, Long.class)).orElseGet(ArrayList::new);
                // Greyed members are ignored without any message.
                if (!enableIds.isEmpty() && !enableIds.contains(selectNodeId)) {
                    return;
                }
                String formula = Optional.ofNullable(this.getModel().getValue("expression"))
                        .map(Objects::toString).orElseGet(() -> "");
                // A member id may only start the formula or follow a trailing sign: with "[5]+",
                // clicking member 7 gives "[5]+[7]", while with "[5]" or "12" the click is refused
                // with an error and the formula stays as it was.
                if (!formula.isEmpty() && (!formula.endsWith("+") && !formula.endsWith("-"))) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("没有填写算数符号（暂时只支持 + 和 -）", "SubjectFormulaEdit_01",
                                    FPM_FORMPLUGIN, new Object[0]));
                    return;
                }


                String newValue = String.format("%s[%s]", formula, selectNodeId);
                this.getModel().setValue("expression", newValue);
                break;
            case "calcctreeviewap":
                TreeView calcTreeView = this.getView().getControl("calcctreeviewap");
                String selectId = Optional.ofNullable(evt.getNodeId()).map(Objects::toString)
                        .orElseGet(() -> null);
                // Root ("root-0") and group ("sub-…") ids carry prefixes from initOperationTree,
                // while symbol leaves have bare generated ids, so only leaf clicks go on.
                if (selectId.startsWith("sub") || selectId.startsWith("root")) {
                    break;
                }
                // The symbol is read from the focused node's display text, which
                // buildSummarySubTree set to the enum's symbol value.
                String symbol = Optional.ofNullable(calcTreeView.getTreeState().getFocusNode().get("text"))
                        .map(Objects::toString).orElseGet(() -> "");
                String expressTag = Optional.ofNullable(this.getModel().getValue("expression"))
                        .map(Objects::toString).orElseGet(() -> "");
                // An operator cannot open the formula; a leading sign would also fail
                // checkLegitimacyOfExpress, because the split yields an empty first unit.
                if (expressTag.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写数字或者选择科目成员在设置运算符。",
                            "SubjectFormulaEdit_07", FPM_FORMPLUGIN, new Object[0]));
                    break;
                }
                // A symbol directly after another is not blocked here; pairs such as "+-" or "++"
                // are rejected by checkLegitimacyOfExpress when propertyChanged validates the new
                // value.
                String value = String.format("%s%s", expressTag, symbol);
                this.getModel().setValue("expression", value);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if ("expression".equals(name)) {
            // Over 2000 characters, the edit is rolled back to the previous value, or to an empty
            // string when there was none, and validation is skipped.
            if (newValue != null && newValue.toString().length() > 2000) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("公式长度超出 2000 个字符", "SubjectFormulaEdit_08", FPM_FORMPLUGIN, new Object[0]));
                this.getModel().setValue("expression", oldValue == null ? "" : oldValue);
                return;
            }
            // Validation without an operation event writes errors into the description fields and
            // accepts a trailing sign, so a formula in progress such as "[5]+" is not flagged
            // while the user is still building it.
            this.validatorExpress(newValue, null);
        }
    }

    /**
     * Does nothing; initSubjectTree adds every subject node when the form opens.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {


    }

    /**
     * 初始化科目树
     */
    private void initSubjectTree(Object modelId, Object subjectId, List<Long> enableIds) {
        // 创建根节点
        String rootName = ResManager.loadKDString("科目", "DimSysImportBasePlugin_15", FPM_FORMPLUGIN, new Object[0]);
        // Fallback root only: getSubjectAllNodeByModelId always puts the synthetic "0" node first,
        // so the loop below replaces this node on its first pass.
        TreeNode root = new TreeNode("", BigDecimal.ZERO.toString(), rootName);
        Map<String, TreeNode> allNode = getSubjectAllNodeByModelId(modelId, subjectId);
        for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
            TreeNode node = entry.getValue();
            if ("0".equals(node.getId()) || node.getId() == null) {
                root = node;
                break;
            }
        }

        // Children are attached inside buildTree, which also greys the nodes outside enableIds.
        this.buildTree(allNode, root, enableIds);
        // 根节点的 parentId 置为空
        root.setParentid("");

        TreeView treeleft = (TreeView) this.getView().getControl("accounttreeviewap");
        // Existing nodes are cleared before the root with all its descendants is added; only the
        // root level is expanded.
        treeleft.deleteAllNodes();
        treeleft.updateNode(root);
        treeleft.addNode(root);
        treeleft.expand(root.getId());
    }

    /**
     * 初始化运算符树
     */
    private void initOperationTree() {
        // 创建根节点
        String rootName = ResManager.loadKDString("表达式符号", "SubjectFormulaEdit_04", FPM_FORMPLUGIN, new Object[0]);
        // The "root-" and "sub-" prefixes mark non-symbol nodes so treeNodeClick can skip them.
        TreeNode root = new TreeNode("", String.format("%s-%s", "root", BigDecimal.ZERO.toString()), rootName);

        List<TreeNode> subNodes = new ArrayList<>(10);
        // One group node holding a leaf per symbol in OperationSymbolEnum; it is returned so it
        // can be expanded below.
        TreeNode calcSummaryNode = this.buildSummarySubTree(subNodes, OperationSymbolEnum.getValueOfAllElement(),
                ResManager.loadKDString("计算符号", "SubjectFormulaEdit_05", FPM_FORMPLUGIN, new Object[0]), root);

        root.setChildren(subNodes);

        TreeView tree = this.getView().getControl("calcctreeviewap");
        tree.updateNode(root);
        tree.addNode(root);
        tree.expand(calcSummaryNode.getId());
        tree.expand(root.getId());
    }

    /**
     * 创建子树
     *
     * @param subNodes 全部节点，这里即使根节点也是子节点
     * @param symbols  运算符值
     * @param name     运算符显示名称
     * @param root     根节点
     * @return 返回一个子树的根节点
     */
    private TreeNode buildSummarySubTree(List<TreeNode> subNodes, String[] symbols, String name, TreeNode root) {
        // Group and leaf ids come from DB.genGlobalLongId; only the group id gets the "sub-"
        // prefix, leaving leaf ids as plain numbers.
        String summaryId = String.valueOf(DB.genGlobalLongId());
        TreeNode summaryNode = new TreeNode(root.getId(), String.format("%s-%s", "sub", summaryId), name);
        List<TreeNode> sonNodes = new ArrayList<>(symbols.length);
        for (String value : symbols) {
            TreeNode node = new TreeNode(summaryId, String.valueOf(DB.genGlobalLongId()), value);
            sonNodes.add(node);
        }
        summaryNode.setChildren(sonNodes);
        subNodes.add(summaryNode);
        return summaryNode;
    }

    /**
     * 根据体系获取对应所有的节点信息
     */
    private Map<String, TreeNode> getSubjectAllNodeByModelId(Object modelId, Object subjectId) {
        Map<String, TreeNode> allNode = new LinkedHashMap<>(16);

        // Synthetic root under key "0", inserted first; the LinkedHashMap keeps that order, which
        // lets initSubjectTree find it on the first entry.
        allNode.put("0", createTreeNode(null));

        List<QFilter> qFilters = new ArrayList<>(4);
        // Only enabled members with status C, of the given system and of the subject dimension,
        // are loaded.
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("bodysysmanage", "=", modelId));
        qFilters.add(new QFilter("dimtype", "=", DimsionEnums.SUBJECT.getNumber()));
        // Excluding the subject being edited keeps it out of the tree, so it cannot be clicked
        // into its own formula; its children then hang directly under the root in buildTree.
        if (null != subjectId) {
            qFilters.add(new QFilter("id", "!=", subjectId));
        }

        String selectFields = "id as id,name as name,number as number,parent.id as parentid,isleaf,longnumber,level as dseq,level,sourceid,sourceparentid";
        DataSet dataSet = QueryServiceHelper
                .queryDataSet("SubjectFormula.getSubjectTreeOfFormula", "fpm_member", selectFields,
                        qFilters.toArray(new QFilter[0]), "level");
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                // Rows with an empty id are skipped and never become map keys.
                if (StringUtils.isNotEmpty(row.getString("id"))) {
                    TreeNode treeNode = createTreeNode(row);
                    allNode.put(row.getString("id"), treeNode);
                }

            }
        }
        return allNode;
    }

    /**
     * A null row builds the synthetic root: id "0", empty parent, the localized root name, number
     * "ROOT", level 0 and not a leaf; otherwise each field is copied from the row, and the data
     * map mirrors these values for the tree control.
     */
    private TreeNode createTreeNode(Row nodeData) {
        TreeNode node = new TreeNode();

        String rootName = ResManager.loadKDString("科目", "DimSysImportBasePlugin_15", FPM_FORMPLUGIN, new Object[0]);
        node.setId(nodeData == null ? "0" : nodeData.getString("id"));
        node.setParentid(nodeData == null ? "" : nodeData.getString("parentid"));
        node.setText(nodeData == null ? rootName : nodeData.getString("name"));
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", nodeData == null ? "0" : nodeData.getString("id"));
        data.put("name", nodeData == null ? rootName : nodeData.getString("name"));
        data.put("number", nodeData == null ? "ROOT" : nodeData.getString("number"));
        data.put("parentid", nodeData == null ? "" : nodeData.getString("parentid"));
        data.put("sourceid", nodeData == null ? "" : nodeData.getLong("sourceid"));
        data.put("sourceparentid", nodeData == null ? "" : nodeData.getLong("sourceparentid"));
        data.put("isleaf", nodeData == null ? Boolean.FALSE : nodeData.getBoolean("isleaf"));
        data.put("level", nodeData == null ? Integer.valueOf(0) : nodeData.getInteger("level"));
        node.setData(data);
        return node;
    }

    /**
     * A node with a non-empty parent id is attached to that parent when the parent is in the map
     * and is not "0", and to root otherwise, skipping root itself. Nodes with a null or empty
     * parent id, including the synthetic root, are attached nowhere.
     */
    private void buildTree(Map<String, TreeNode> map, TreeNode root, List<Long> enableIds) {
        for (Map.Entry<String, TreeNode> entry : map.entrySet()) {
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            String partntId = node.getParentid();
            // With a non-empty enableIds, the synthetic root is greyed too unless 0 is listed.
            if (!enableIds.isEmpty() && !enableIds.contains(Long.valueOf(id))) {
                node.setColor(DISABLE_NODE_COLOR);
            }
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(partntId)) {
                if (!"0".equals(partntId) && map.get(partntId) != null) {
                    TreeNode parent = map.get(partntId);
                    parent.addChild(node);
                } else {
                    if (!id.equals(root.getId())) {
                        root.addChild(node);
                    }
                }
            }
        }
    }

    /**
     * id转换为人看的名称
     *
     * @param ids     数据库中保存具体的值
     * @param express 需要进行转换id的字符串表达式
     */
    private Set<Long> initExpressDesc(Set<Long> ids, String express) {
        // Each id found in fpm_member is swapped for its member name by plain text replacement, so
        // "[101]+20" with member 101 named Cash becomes "[Cash]+20"; the result goes into both
        // description fields.
        DynamicObjectCollection datas = null;
        if (!express.isEmpty()) {
            datas = QueryServiceHelper.query("fpm_member", "id,name",
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject data : datas) {
                String id = data.getString("id");
                String name = data.getString("name");
                express = express.replace(id, name);
            }
        }
        this.getModel().setValue("expressiondesc", express);
        this.getModel().setValue("expressiondesc_tag", express);
        // Returns the ids that exist as members, which validatorExpress compares with the parsed
        // ids; for an empty expression no query runs and the input set comes back unchanged.
        return datas == null ? ids
                : datas.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 校验express 的合法性
     *
     * @param express 用户输入的准备保存的计算公式
     * @return 返回一个二元组，第一个值表示公式中包含的所有 id，第二个值表示校验结果，true 表示合法
     */
    private Pair<Set<Long>, Boolean> checkLegitimacyOfExpress(String express, BeforeDoOperationEventArgs opEvent) {
        // Rejects, in order: a trailing sign (only when an operation event is given), any two
        // adjacent signs, an empty unit, and a unit that is neither digits nor [digits]. For
        // "[12]+300-[7]", the units are "[12]", "300" and "[7]", giving ids {12, 7} and true.
        Set<Long> subjectIds = new HashSet<>(16);
        Boolean checkResult = Boolean.TRUE;

        // 是否以运算符结尾
        if (opEvent != null && (express.endsWith("+") || express.endsWith("-"))) {
            return new MutablePair<>(null, Boolean.FALSE);
        }

        if (express.contains("+-") || express.contains("-+")
                || express.contains("++") || express.contains("--")) {
            return new MutablePair<>(null, Boolean.FALSE);
        }

        // 使用 +-符号进行切割，判断切割后的每一个元素，是否满足，数字或者[数字]
        String regex = "[\\+|\\-]";
        // The character class also lists "|", so a pipe splits like a sign. Split drops trailing
        // empty strings, which is why "[5]+" passes this loop, while a leading sign or an empty
        // formula yields an empty unit.
        String[] expressUnits = express.split(regex);
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]+(\\])$";
        for (String expressUnit : expressUnits) {
            if (expressUnit.isEmpty()) {
                return new MutablePair<>(null, Boolean.FALSE);
            }

            // A decimal such as "1.5" fails both patterns and makes the formula invalid.
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (!isDoubleBracket) {
                    // Ids gathered before the bad unit stay in the returned set, but the false
                    // flag makes validatorExpress stop before using them.
                    checkResult = Boolean.FALSE;
                    break;
                }
                // A bracketed number outside the long range makes Long.valueOf throw
                // NumberFormatException.
                subjectIds.add(Long.valueOf(Optional.ofNullable(expressUnit)
                        .map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> "")));
            }
        }

        return new MutablePair<>(subjectIds, checkResult);
    }

    /**
     * 对表达式的合理性进行校验
     */
    private void validatorExpress(Object express, BeforeDoOperationEventArgs opEvent) {
        String expressStr = Optional.ofNullable(express).map(Objects::toString)
                .orElseGet(() -> "");
        // A null expression is treated as an empty one.
        Pair<Set<Long>, Boolean> result = this.checkLegitimacyOfExpress(expressStr, opEvent);
        getModel().setValue("expression", expressStr);
        // An empty formula fails here, because splitting an empty string yields one empty unit.
        if (!result.getRight()) {
            String errMsg = ResManager.loadKDString("请检查表达式的正确性，可能存在的情况：连续的算术符号、[]不成对出现、[]中包含的内容为空。",
                    "SubjectFormulaEdit_02", FPM_FORMPLUGIN, new Object[0]);
            this.showErrorMsg(opEvent, errMsg);
            return;
        }

        // 校验是否存在循环公式
        boolean circleCheck = checkCircleFormulaEdit(expressStr);
        if (!circleCheck) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // Loads the edited subject's name for the message.
            DynamicObject tSubjectMem = QueryServiceHelper.queryOne("fpm_member", "id,name",
                    new QFilter[]{
                            new QFilter("bodysystem", "=", fsp.getCustomParam("model")).and("dimtype", "=", DimsionEnums.SUBJECT.getNumber()).and
                                    ("id", "=", fsp.getCustomParam("id"))});
            String errMsg = String.format(ResManager.loadKDString("循环公式校验不通过：所选科目的公式中包含当前【%s】科目",
                    "SubjectFormulaEdit_09", FPM_FORMPLUGIN, new Object[0]),
                    tSubjectMem.getString("name"));
            this.showErrorMsg(opEvent, errMsg);
            return;
        }

        // Fills the description fields and returns the ids that exist, so any formula id matching
        // no member leaves a size difference.
        Set<Long> lookupIds = this.initExpressDesc(result.getLeft(), expressStr);
        if (lookupIds.size() != result.getLeft().size()) {

            Set<Long> loseIds = result.getLeft();
            // Mutates the set held in result, leaving only the missing ids for the message.
            loseIds.removeAll(lookupIds);
            // 拼接不存在的 id，对用户进行提示
            String loseIdStr = loseIds.stream()
                    .map(o -> Optional.ofNullable(o).map(Objects::toString).orElseGet(() -> ""))
                    .collect(Collectors.joining(", "));
            String errMsg = String.format(ResManager.loadKDString("id:[%s] 不存在对应的科目数据，请删除此 id。", "SubjectFormulaEdit_03",
                    FPM_FORMPLUGIN, new Object[0]), loseIdStr);

            Optional.ofNullable(opEvent).ifPresent(event -> event.setCancel(true));
            this.showErrorMsg(opEvent, errMsg);
        }
    }

    /**
     * Builds the member list for the cycle walk, made of every subject member of the model with
     * its parent, calculation way and formula, and starts it from the ids in the edited formula.
     * The "id" parameter must be present, since it is converted to a long here.
     */
    private boolean checkCircleFormulaEdit(String expressStr) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("model");
        Long subjectId = Long.valueOf(fsp.getCustomParam("id").toString());
        DynamicObjectCollection datas = QueryServiceHelper.query("fpm_member", "id,parent.id,ways,formulavalue",
                new QFilter[]{
                        new QFilter("bodysystem", "=", modelId).and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())});
        List<DynamicObject> doSubjectList = datas.stream().collect(Collectors.toList());

        // When the caller passes cachesubject, a JSON map keyed by member id, entries found in it
        // override parent.id, ways and formulavalue of the loaded members, so edits not yet saved
        // count in the check.
        String cacheSubjectStr = (String) fsp.getCustomParam("cachesubject");
        if (cacheSubjectStr != null) {
            Map<Long, Object> cacheSubjectMap = (Map<Long, Object>) JSON.parse(cacheSubjectStr);
            List<DynamicObject> subjectList = new ArrayList<>();
            for (DynamicObject data : datas) {
                Object cachesubject = cacheSubjectMap.get(data.getLong("id"));
                if (cachesubject != null) {
                    Map<String, Object> subject = (Map<String, Object>) cachesubject;
                    data.set("parent.id", subject.get("parent.id"));
                    data.set("ways", subject.get("ways"));
                    data.set("formulavalue", subject.get("formulavalue"));
                }
                subjectList.add(data);
            }
            doSubjectList = subjectList;
        }
        return getCircleFormulaIds(doSubjectList, subjectId, getFormulaValueIds(expressStr));
    }

    /**
     * Walks the formula references depth-first, one member per step. Each step removes the visited
     * id and adds the ids from that member's formula, plus its direct children when the member is
     * a summary item. It returns false as soon as the current subject's id is reachable, and true
     * once no id in the set matches a loaded member.
     */
    private boolean getCircleFormulaIds(List<DynamicObject> datas, Long subjectId, Set<Long> ids) {
        Set<Long> visited = new HashSet<>(16);
        // Example: editing subject 1 with "[2]", where member 2 holds "[3]+[1]"; after visiting 2
        // the set is {3, 1}, so the next pass returns false. Visited ids are removed after each
        // step and each pass visits a new member, so the walk ends.
        while (true) {
            if (ids.contains(subjectId)) {
                return false;
            }
            List<DynamicObject> tMemberList = datas.stream().filter(item -> ids.contains(item.getLong("id"))).collect(Collectors.toList());
            if (tMemberList.isEmpty()) {
                return true;
            }
            DynamicObject tMember = tMemberList.iterator().next();
            ids.remove(tMember.getLong("id"));
            visited.add(tMember.getLong("id"));
            ids.addAll(getFormulaValueIds(tMember.getString("formulavalue")));
            if (WaysEnum.SUMMARY_ITEM.getValue().equals(tMember.getString("ways"))) {
                ids.addAll(datas.stream().filter(item -> item.getLong("parent.id") == tMember.getLong("id")).map(v -> v.getLong("id")).collect(Collectors.toList()));
            }
            ids.removeAll(visited);
        }
    }

    /**
     * Lenient id extraction for stored formulas: empty units, plain numbers and units matching
     * neither pattern are skipped, so "[4]-10+[x]" yields {4}.
     */
    private Set<Long> getFormulaValueIds(String express) {
        Set<Long> subjectIds = new HashSet<>(1);
        String regex = "[\\+|\\-]";
        String[] expressUnits = express.split(regex);
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]+(\\])$";
        for (String expressUnit : expressUnits) {
            if (!expressUnit.isEmpty()) {
                if (!expressUnit.matches(isDigitalRegex)) {
                    boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                    if (isDoubleBracket) {
                        subjectIds.add(Long.valueOf(Optional.ofNullable(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> "")));
                    }
                }
            }
        }
        return subjectIds;
    }

    /**
     * Without an operation event, as during editing, the message replaces the description text;
     * with one, it is shown as a notification and the operation is cancelled.
     */
    private void showErrorMsg(BeforeDoOperationEventArgs opEvent, String errMsg) {
        if (opEvent == null) {
            this.getModel().setValue("expressiondesc", errMsg);
            this.getModel().setValue("expressiondesc_tag", errMsg);
            return;
        }

        this.getView().showErrorNotification(errMsg);
        opEvent.setCancel(true);
    }
}
