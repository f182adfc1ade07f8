/*
 * Provides an editor for arithmetic formulas built from report value types, numbers and the
 * operators + - * / ( ). On new data it builds two trees: the left one lists every
 * ReportValueFormulaTypeEnum value under a root, and greys those not in the optional "enableIds"
 * list. The right one holds the operator symbols. Clicking a node appends its id or symbol to the
 * "expression" field. Each expression change is capped at 255 characters and revalidated, and the
 * result is a readable description or an error in "expressiondesc". On "confirm" the same
 * validation can cancel the operation; on success the expression and description go back to the
 * parent and the form closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 指标项公式编辑插件
 **/
public class ValueFormulaEdit extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {
    /**
     * Color that buildTree gives to value nodes whose id is absent from a non-empty enableIds
     * list; such nodes stay visible but treeNodeClick ignores them.
     */
    private static final String DISABLE_NODE_COLOR = "#c6c6c6"; // 禁用节点的颜色

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin listens to both trees, and treeNodeClick tells them apart by the control
        // key.
        TreeView accountTreeView = getView().getControl("accounttreeviewap");
        accountTreeView.addTreeNodeClickListener(this);
        TreeView calcTreeView = getView().getControl("calcctreeviewap");
        calcTreeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object modelId = fsp.getCustomParam("model");    //所属模型id
        Object id = fsp.getCustomParam("id");            //引用科目id
        // enableIds is a JSON array of ids; when it is absent the list is empty, and an empty list
        // means every node is selectable.
        String enableIdsStr = (String)fsp.getCustomParam("enableIds"); // 编辑允许选择的科目
        List<Long> enableIds  = Optional.ofNullable(enableIdsStr)
                .map(ids-> JSONArray.parseArray(ids, Long.class))
                .orElseGet(ArrayList::new);

        // The left tree is rebuilt from scratch here, so it must come before any code that expands
        // or selects its nodes.
        initSubjectTree(modelId, id, enableIds);

        Object express = fsp.getCustomParam("expression");
        Object expressDesc = fsp.getCustomParam("expressiondesc");

        // The caller's description is shown as given. It is recomputed only when the expression is
        // next changed or validated.
        getModel().setValue("expression", express);
        getModel().setValue("expressiondesc", expressDesc);
        getModel().setValue("expressiondesc_tag", expressDesc);

        TreeView accountTreeView = getView().getControl("accounttreeviewap");
        accountTreeView.setRootVisible(true);   //设置根节点可见

        initOperationTree();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only "confirm" is validated. Passing args makes a failed check cancel the operation with
        // a notification and also rejects a trailing + or -.
        switch (operateKey) {
            case "confirm":
                // 校验公式是否正确
                validatorExpress(this.getModel().getValue("expression"), args);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case "confirm":
                // The parent receives a map with the keys "expression" and "expressiondesc", and
                // only after validation has passed.
                if (result.isSuccess()) {
                    //返回parent的数据
                    String express = (String) this.getModel().getValue("expression");
                    String expressDesc = (String) this.getModel().getValue("expressiondesc");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("expression", express);
                    resultMap.put("expressiondesc", expressDesc);

                    getView().returnDataToParent(resultMap);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 进行节点选择输入到输入框中
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        System.out.println(evt);
        TreeView control = (TreeView)evt.getSource();
        if(Objects.isNull(control)) {
            return;
        }

        TreeView.TreeState treeState = control.getTreeState();
        if(Objects.isNull(treeState)) {
            return;
        }
        // A click that leaves no focused node is ignored.
        Map<String,Object> focusNode = treeState.getFocusNode();
        if(MapUtils.isEmpty(focusNode)) {
            return;
        }

        String key = control.getKey();
        switch (key) {
            case "accounttreeviewap":
                // 引用指标树
                String selectNodeId = Optional.ofNullable(evt.getNodeId())
                        .map(String::valueOf)
                        .orElse(null);
                // The root has an empty parent id, set in initSubjectTree, so clicking it adds
                // nothing.
                if (Objects.isNull(selectNodeId) || evt.getParentNodeId().toString().isEmpty()) {
                    // 当前指标项根节点不能被选中
                    return;
                }

                String enableIdsStr = (String)getView().getFormShowParameter().getCustomParam("enableIds"); // 编辑允许选择的科目
                // The ids are parsed as strings here rather than longs, so contains() can compare
                // them against the string node id.
                List<String> enableIds  = Optional.ofNullable(enableIdsStr)
                        .map(ids-> JSONArray.parseArray(ids, String.class))
                        .orElseGet(ArrayList::new);

                // A greyed node is silently ignored, so no message is shown.
                if(!enableIds.isEmpty() && !enableIds.contains(selectNodeId)) {
                    return;
                }

                String formula = Optional.ofNullable(this.getModel().getValue("expression"))
                        .map(Objects::toString).orElse("").replaceAll(" ","");
                // A value may follow only an empty expression or one ending in an operator or
                // parenthesis. For example, "1+" accepts a value but "1" shows an error. After ")"
                // a value is still appended and then rejected by validate.
                if(!StringUtils.isEmpty(formula)
                        && !formula.endsWith("+") && !formula.endsWith("-") && !formula.endsWith("*")
                        && !formula.endsWith("/") && !formula.endsWith("(") && !formula.endsWith(")")){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有填写算数符号",
                            "ValueFormulaEdit_0", "tmc-fpm-formplugin"));
                    return;
                }

                // The raw node id is appended, not its display name. Only the expression is
                // written here, and the description is left to the expression-change handling,
                // which maps ids back to names.
                String newValue = String.format("%s%s",formula,selectNodeId);
                this.getModel().setValue("expression", newValue);
                break;
            case "calcctreeviewap":
                // 运算符号树
                TreeView calcTreeView = getView().getControl("calcctreeviewap");
                String selectId = Optional.ofNullable(evt.getNodeId()).map(Objects::toString).orElse("");
                // Group nodes have ids prefixed "root-" and "sub-" from initOperationTree, so only
                // the symbol leaves get past this check.
                if (selectId.startsWith("sub") || selectId.startsWith("root")) {
                    // 判断是否为分组节点,如果是不处理
                    break;
                }
                // The symbol is read from the node text because leaf ids are generated numbers
                // that carry no meaning.
                String symbol = Optional.ofNullable(calcTreeView.getTreeState().getFocusNode()
                        .get("text")).map(Objects::toString).orElse("");
                String expressTag = Optional.ofNullable(this.getModel().getValue("expression"))
                        .map(Objects::toString).orElse("").replaceAll(" ","");

                // 判断左括号可以直接加入
                if (StringUtils.isEmpty(expressTag) && !StringUtils.equals(symbol, "(")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写数字或者选择指标项在设置运算符。",
                            "SubjectFormulaEdit_10", "tmc-fpm-formplugin"));
                    break;
                }

                String expressTagValue = Optional.ofNullable(this.getModel().getValue("expressiondesc"))
                        .map(Objects::toString).orElse("").replaceAll(" ","");

                // The symbol is appended to both the id form and the readable form, so the two
                // stay in step.
                String value = String.format("%s%s", expressTag, symbol);
                String valueDesc = String.format("%s%s", expressTagValue, symbol);

                this.getModel().setValue("expression", value);
                this.getModel().setValue("expressiondesc", valueDesc);
                break;
            default:
                break;
        }

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is examined.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if("expression".equals(name)) {
            // Anything over 255 characters is refused, for example a 256-character value. The old
            // value, or "" if there was none, is written back and no validation is run.
            if (newValue != null && newValue.toString().length() > 255) {
                this.getView().showErrorNotification(ResManager.loadKDString("公式长度超出 255 个字符",
                        "SubjectFormulaEdit_11", "tmc-fpm-formplugin"));
                this.getModel().setValue("expression", oldValue == null ? "" : oldValue);
                return;
            }
            // 重新验证公式的正确性
            validatorExpress(newValue,null);
        }
    }


    /**
     * 初始化指标项树
     * @param modelId
     * @param subjectId
     * @param enableIds
     */
    private void initSubjectTree(Object modelId, Object subjectId, List<Long> enableIds) {
        // This default root is replaced by the "0" entry that getSubjectAllNodeByModelId always
        // puts into the map.
        TreeNode root = new TreeNode("", BigDecimal.ZERO.toString(),ResManager.loadKDString("指标项","ValueFormulaEdit_1","tmc-fpm-formplugin"));
        //将所有的节点放到map集合
        Map<String, TreeNode> allNode = getSubjectAllNodeByModelId();
        //获取root根节点
        for(Map.Entry<String, TreeNode> entry : allNode.entrySet()){
            TreeNode node = entry.getValue();
            if("0".equals(node.getId()) || node.getId() == null) {
                root = node;
                break;
            }
        }
        //组装树数据结构拼装
        buildTree(allNode, root, enableIds);
        //设置根节点parent为空字符串
        root.setParentid("");
        TreeView treeleft = getView().getControl("accounttreeviewap");
        // Existing nodes are cleared first so that re-running the method does not duplicate them.
        treeleft.deleteAllNodes();
        treeleft.updateNode(root);
        treeleft.addNode(root);
        treeleft.expand(root.getId());
    }

    /**
     * 初始化运算符的树
     */
    private void initOperationTree() {
        String rootName = ResManager.loadKDString("表达式符号","SubjectFormulaEdit_04","tmc-fpm-formplugin");
        // The id "root-0" begins with "root", which treeNodeClick uses to skip the root.
        TreeNode root = new TreeNode("", String.format("%s-%s", "root", BigDecimal.ZERO.toString()),rootName);
        // 树节点集合
        List<TreeNode> subNodes = new ArrayList<>(10);
        // 计算符号根节点
        TreeNode calcSummaryNode = buildSummarySubTree(subNodes, new String[]{"+", "-", "*", "/", "(", ")"},
                ResManager.loadKDString("计算符号","SubjectFormulaEdit_05","tmc-fpm-formplugin"), root);
        root.setChildren(subNodes);
        TreeView tree = getView().getControl("calcctreeviewap");
        tree.updateNode(root);
        tree.addNode(root);
        // The group is expanded before the root, so both levels open at once.
        tree.expand(calcSummaryNode.getId());
        tree.expand(root.getId());
    }

    /**
     * 构建树节点
     * @param subNodes 节点组
     * @param symbols 符号
     * @param name 名字
     * @param root 根节点
     * @return
     */
    private TreeNode buildSummarySubTree(List<TreeNode> subNodes, String[] symbols, String name, TreeNode root) {
        // Every node gets a fresh global id from DB, so leaf ids change on every build. This is
        // why the click handler relies on the text instead.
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
     * 将指标项数据分组到map集合
     * @return
     */
    private Map<String, TreeNode> getSubjectAllNodeByModelId() {
        // The LinkedHashMap keeps the "0" root first and then the values in enum order. A
        // duplicate enum value would overwrite the earlier node.
        Map<String, TreeNode> allNode = new LinkedHashMap<>(16);
        allNode.put("0",createTreeNode(null));
        int index = 1;

        for (ReportValueFormulaTypeEnum formulaTypeEnum : ReportValueFormulaTypeEnum.values()) {
            Map<String,Object> nodeData = new HashMap<>();
            nodeData.put("id", formulaTypeEnum.getValue());
            // Parent 0 becomes the string "0" in createTreeNode, which buildTree hangs under the
            // root.
            nodeData.put("parentid", 0);
            nodeData.put("name", formulaTypeEnum.getName());
            nodeData.put("isleaf", true);
            nodeData.put("level", 1);

            TreeNode treeNode = createTreeNode(nodeData);
            allNode.put(String.valueOf(nodeData.get("id")),treeNode);

            index++;
        }

        return allNode;
    }

    /**
     * 创建左边（指标项）树的节点
     * @param nodeData
     * @return
     */
    private TreeNode createTreeNode(Map<String,Object> nodeData) {
        // A null argument produces the root: id "0", empty parent id, localized root text, level
        // 0, not a leaf. Keys missing from nodeData, such as "number", are stored as null.
        TreeNode node = new TreeNode();
        String rootName = ResManager.loadKDString("指标项","ValueFormulaEdit_1","tmc-fpm-formplugin");
        node.setId(nodeData == null ? "0" : String.valueOf(nodeData.get("id")));
        node.setParentid(nodeData==null ? "" : String.valueOf(nodeData.get("parentid")));
        node.setText(nodeData==null ? rootName : String.valueOf(nodeData.get("name")));
        Map<String,Object> data = new HashMap<>(16);
        data.put("id", nodeData == null ? "0" :  nodeData.get("id"));
        data.put("name", nodeData==null ? rootName : nodeData.get("name"));
        data.put("number", nodeData==null ? "ROOT" : nodeData.get("number"));
        data.put("parentid", nodeData==null ? "" : nodeData.get("parentid"));
        data.put("sourceid", nodeData==null ? "" : nodeData.get("sourceid"));
        data.put("sourceparentid", nodeData==null ? "" : nodeData.get("sourceparentid"));
        data.put("isleaf", nodeData==null ? false : nodeData.get("isleaf"));
        data.put("level", nodeData==null ? 0 : nodeData.get("level"));
        node.setData(data);
        return node;
    }

    /**
     * 创建树结构
     */
    private void buildTree(Map<String, TreeNode> map, TreeNode root, List<Long> enableIds) {
        // When enableIds is non-empty, every map key must parse as a long, or Long.valueOf throws.
        for(Map.Entry<String, TreeNode> entry : map.entrySet()){
            String id = entry.getKey();
            TreeNode node = entry.getValue();
            String partntId = node.getParentid();

            if(!enableIds.isEmpty() && !enableIds.contains(Long.valueOf(id))) {
                node.setColor(DISABLE_NODE_COLOR);
            }
            // The root entry has an empty parent id, so it is never attached to anything.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(partntId)){    //最顶层的父节点 [父节点为0，不是空字符串]
                // Nodes whose parent is "0" or unknown hang under the root. The id check keeps the
                // root from being added as its own child.
                if("0".equals(partntId) || map.get(partntId) == null){   //父节点为0或不存在时挂到根节点下
                    if(id.equals(root.getId())){
                        continue;
                    }
                    root.addChild(node);
                    continue;
                }
                // Other nodes attach to the parent found in the map.
                TreeNode parent = map.get(partntId);
                parent.addChild(node);
            }
        }
    }

    /**
     * opEvent: 为空时不校验结尾的+-
     * return：first: 如果公式正确，返回所有变量 second:是否能校验通过（true, false）
     *      校验 “表达式的正确性，可能存在的情况：连续的算术符号、[]不成对出现、[]中包含的内容为空。”
     */
    private Pair<List<String>, Boolean> checkLegitimacyOfExpress(String express, BeforeDoOperationEventArgs opEvent) {
        //结尾是+/- 直接返回校验失败
        if (opEvent != null && (express.endsWith("+") || express.endsWith("-"))) {
            // The trailing sign check applies only on confirm. During editing, validate's
            // last-character rule still rejects a trailing operator.
            return new MutablePair<>(null, Boolean.FALSE);
        }
        // Sign pairs such as "1+-2" are rejected before full parsing.
        if (express.contains("+-") || express.contains("-+") || express.contains("++") || express.contains("--")) {
            return new MutablePair<>(null, Boolean.FALSE);
        }

        // 所有指标项的值
        List<String> variables = Arrays.stream(ReportValueFormulaTypeEnum.values())
                .map(ReportValueFormulaTypeEnum::getValue)
                .collect(Collectors.toList());

        // The accepted variables are all enum values. They are returned on success so that
        // initExpressDesc can turn them into names.
        boolean validate = validate(express, variables);

        return new MutablePair<>(variables, validate);
    }

    /**
     * 验证表达式
     * @param expression
     * @param variables
     * @return
     */
    private boolean validate(String expression, List<String> variables) {
        // Spaces are stripped so that "1 + 2" is parsed the same as "1+2".
        expression = expression.replaceAll(" ","");
        // 判断是否存在连续的计算符
        if (expression.split("[\\+\\-\\*\\/]{2,}").length > 1) {
            return false;
        }
        // 判断是否存在无效的()
        if (StringUtils.contains(expression, "()")) {
            return false;
        }
        // 解析出来具体的变量
        expression = expression.replaceAll("\\)\\(", "\\)*\\(");
        expression = expression.replaceAll("\\(\\-", "\\(0-");
        expression = expression.replaceAll("\\(\\+", "\\(0+");
        // The split removes every operator and parenthesis, leaving only operands.
        String[] splits = expression.split("\\+|\\-|\\*|\\/|\\(|\\)");
        // 判断分割后的内容是数字还是变量名称
        for (String split : splits) {
            // Each operand must be a number without leading zeros, such as "0.5" or "12" but not
            // "05", or an exact enum value.
            if (!StringUtils.isBlank(split) && !Pattern.matches("-?(0|([1-9]\\d*))(\\.\\d+)?", split) && !variables.contains(split)) {
                return false;
            }
        }
        // 判断小括号是否闭合
        Character preChar = null;
        // The stack only ever holds "(", so its size is the count of open parentheses.
        Stack<Character> stack = new Stack<>();
        for (int i = 0; i < expression.length(); i++) {
            char currChar = expression.charAt(i);
            // A leading "*" or "/" is rejected. A leading + or - is allowed, so "-3" passes.
            if (i == 0 && Pattern.matches("\\*|\\/", String.valueOf(currChar))) {
                return false;
            }
            if ('(' == currChar) {
                stack.push('(');
            } else if (')' == currChar) {
                // A ")" with no open "(" fails, for example ")1(".
                if (stack.size() <= 0) {
                    return false;
                }
                stack.pop();
            }
            // An operator directly after "(" fails, for example "(*2)".
            if (preChar != null && preChar == '(' && Pattern.matches("[\\+\\-\\*\\/]+", String.valueOf(currChar))) {
                return false;
            }
            // After ")" only an operator or another ")" may follow, so ")a" and ")2" are rejected;
            // ")(" cannot reach here because it was rewritten to ")*(" earlier.
            if (preChar != null && preChar == ')' && currChar != ')' && !Pattern.matches("[\\+\\-\\*\\/]+", String.valueOf(currChar))) {
                return false;
            }
            // An expression ending in any operator fails, for example "1+".
            if (i == expression.length() - 1 && Pattern.matches("\\+|\\-|\\*|\\/", String.valueOf(currChar))) {
                return false;
            }
            preChar = currChar;
        }

        // Leftover open parentheses fail, for example "(1+2".
        return (stack.size() == 0);
    }

    private void validatorExpress(Object express, BeforeDoOperationEventArgs opEvent) {
        // A null value is treated as "", which passes validation and clears the description.
        String expressStr = Optional.ofNullable(express).map(Objects::toString).orElse("");
        Pair<List<String>, Boolean> result = checkLegitimacyOfExpress(expressStr, opEvent);

        // The normalized string is written back so that the model holds exactly what was checked.
        this.getModel().setValue("expression", expressStr);
        //公式正确性校验失败
        if (!result.getRight()) {
            String errMsg = ResManager.loadKDString("请检查表达式的正确性，可能存在的情况：连续的算术符号、[]不成对出现、[]中包含的内容为空。", "SubjectFormulaEdit_02", "tmc-fpm-formplugin");
            showErrorMsg(opEvent, errMsg);
            return;
        }
        //初始化计算描述
        initExpressDesc(result.getLeft(), expressStr);
    }

    /**
     * 初始化公式中文描述,将指标项的值替换为名称
     * @param expressItem
     * @param express
     */
    private void initExpressDesc(List<String> expressItem, String express) {
        // Each enum value found in the expression is replaced with its name through a plain text
        // replace, and operators and numbers are kept. An empty expression just clears both
        // description fields.
        if (!StringUtils.isEmpty(express)) {
            // 表达式解析出来指标名称
            for (String item : expressItem) {
                ReportValueFormulaTypeEnum formulaTypeEnum = ReportValueFormulaTypeEnum.get(item);
                if(Objects.nonNull(formulaTypeEnum)) {
                    express = express.replace(item, formulaTypeEnum.getName());
                }
            }
        }
        this.getModel().setValue("expressiondesc", (Object)express);
        this.getModel().setValue("expressiondesc_tag", (Object)express);
    }

    private void showErrorMsg(BeforeDoOperationEventArgs opEvent, String errMsg) {
        // While editing, the error replaces the description text. On confirm it becomes a
        // notification, and the operation is cancelled so afterDoOperation does not return data.
        if (opEvent == null) {
            this.getModel().setValue("expressiondesc", (Object)errMsg);
            this.getModel().setValue("expressiondesc_tag", (Object)errMsg);
        } else {
            this.getView().showErrorNotification(errMsg);
            opEvent.setCancel(true);
        }
    }

}
