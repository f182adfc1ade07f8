/*
 * Runs a two-tree picker dialog: the left tree shows records loaded from the entity named in a
 * JSON parameter passed by the opening form, and the right tree holds the records chosen so far,
 * starting from the keys given in that parameter. Moving nodes right, removing them, checking with
 * optional subtree and ancestor cascade, and searching all work on id-to-node maps that each
 * handler deserializes from the page cache, changes and writes back as Base64 strings. The right
 * tree must be built before the left one, because the left tree pre-checks nodes already present
 * in the cached right map. Confirming turns the cached right map into flat result nodes with
 * parent ids, leaf flags and levels, hands them to the parent form and closes the dialog.
 */
package kd.tmc.fpm.formplugin.template.dimmember;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.bean.TreeDataSelectedTreeProp;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves button clicks, tree check and lazy-load events, and search Enter events for one form; the
 * handlers that need the custom parameter reparse it from the show parameter each time instead of
 * keeping it in a field, so per-page state lives only in the page cache.
 */
public class TreeDataSelectedPlugin extends AbstractTreeListPlugin implements TreeNodeCheckListener,TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {

	/**
	 * Page cache key for the Base64 form of the left tree's id-to-node map; only initLeftTree
	 * writes it, while check, move, lazy load and search read it.
	 */
	private final static String CACHE_LEFTTREENODEMAP = "leftTreeNodeMap";
	/**
	 * Page cache key for the right tree's id-to-node map; initRightTree, btnGo and btnBack write
	 * it, and confirm reads it to build the result.
	 */
	private final static String CACHE_RIGHTTREENODEMAP = "rightTreeNodeMap";
	/**
	 * Page cache key for the right tree's root with its attached children, which confirm uses to
	 * compute each node's level; initRightTree and btnGo write it, btnBack does not.
	 */
	private final static String CACHE_RIGHTROOTNODE = "rightRootNode";
    /**
     * Search cursors keyed by page id, search control key and search text. The map is static, so
     * every plugin instance in the JVM shares it; search only reads or changes it while holding
     * its lock, and a new key clears it before one cursor is added, so at most one cursor is kept
     * at a time.
     */
    private final static HashMap<String, TreeNodeCheckUnit> nodeMap = new HashMap<>(16);

	/**
	 * Only the left tree gets the lazy-load listener, so only it loads children on expand; the two
	 * search boxes are optional and get an Enter listener only when the form contains them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btngo", "btnback", "btn_cancleselect_1", "btn_cancleselect_2" });
		TreeView leftTreeView = this.getView().getControl("treeleft");
		TreeView rightTreeView = this.getView().getControl("treeright");
		rightTreeView.addTreeNodeCheckListener(this);
		rightTreeView.addTreeNodeClickListener(this);
		leftTreeView.addTreeNodeCheckListener(this);
		leftTreeView.addTreeNodeClickListener(this);
		leftTreeView.addTreeNodeQueryListener(this);
		Search searchap1 = getView().getControl("searchap_1");
        if (searchap1 != null) {
            searchap1.addEnterListener(this);
        }
		Search searchap2 = getView().getControl("searchap_2");
        if (searchap2 != null) {
            searchap2.addEnterListener(this);
        }
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The parameter arrives as a JSON string stored under the parameter class's full name; a
		// non-empty title replaces the form title.
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		if (StringUtils.isNotEmpty(customParam.getTitle())){
			this.getView().setFormTitle(new LocaleString(customParam.getTitle()));
		}
		// The right tree is built first because initLeftTree reads the cached right map to
		// pre-check left nodes that are already chosen; swapping the two calls would make that
		// read happen before the right map is cached.
		initRightTree();// 加载右边的树
		initLeftTree();// 加载左边的树
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control =(Control) evt.getSource();
		// The arrow buttons move and remove nodes, and each cancel button unchecks the selected
		// nodes of its own tree.
		String key = control.getKey();
		if (key.equals("btngo")) {// 【→】加入
			btnGo();
		} else if (key.equals("btnback")) {// 【←】移除
			btnBack();
		} else if (key.equals("btn_cancleselect_1")) {// 【取消选择】
			treeUnCkeckAllNode("treeleft");
		} else if (key.equals("btn_cancleselect_2")) {// 【取消选择】
			treeUnCkeckAllNode("treeright");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only the confirmop operation is handled, and it runs after the platform has finished
		// that operation.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (operateKey.equals("confirmop")) {// 【确定】
			confirm();
		}
	}

	/**
	 * 树控件---选中或取消操作
	 * @param treeNodeCheckEvent
	 */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		// Tracer and span are closed by try-with-resources, and the trace is printed after the
		// span closes; the span tags only mark progress and do not affect the check logic.
		try(IFpmTracer tracer = IFpmTracer.getInstance()) {
			try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("TreeDataPlugin treeNodeCheck")){
				span.addTag("TreeDataPlugin treeNodeCheck start");
				FormShowParameter formShowParameter = getView().getFormShowParameter();
				String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
				TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
				//左侧树的“级联选择”
				TreeDataSelectedCascadeType cascadeType = customParam.getLeftCascadeType();

				TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
				String eventKey = treeView.getKey();//treeleft或者treeright
				Map<String, TreeNode> allNode = null;
				span.addTag("TreeDataPlugin treeNodeCheck deSerializeFromBase64");
				// Picks the cached node map of the tree that raised the event; any key other than
				// treeleft is treated as the right tree.
				if (eventKey.equals("treeleft")) {
					allNode = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_LEFTTREENODEMAP));
				} else {
					allNode = (Map)SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTTREENODEMAP));
				}
				//级联选择，节点就地选择，所有父节点都选中
				span.addTag("TreeDataPlugin treeNodeCheck getAllParentNode");
				// Ancestor cascade for the left tree: the parent ids of every currently checked
				// node are climbed to all their ancestors through getAllParentNode, and those
				// ancestors are checked. The event's own node is taken out of that set first, so a
				// node just unchecked is not checked again here merely because it is the parent of
				// another checked node.
				if ("treeleft".equals(eventKey) && TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT==cascadeType){
					List<Map<String,Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
					Set<String> parentSet = checkedNodes.stream().map(item->item.get("parentid").toString()).collect(Collectors.toSet());
					Set<TreeNode> allParentNode = getAllParentNode(parentSet, allNode);
					allParentNode.remove(allNode.get(treeNodeCheckEvent.getNodeId().toString()));
					treeView.checkNodes(new ArrayList<>(allParentNode));
				}

				span.addTag("TreeDataPlugin treeNodeCheck treeView checkNodes");
				Object nodeId = treeNodeCheckEvent.getNodeId();
				//如果是根节点，则将所有树节点全选
				if ("root".equals(nodeId)) {
					if (treeNodeCheckEvent.getChecked()) {
						List<TreeNode> allEnableNodes = allNode.values().stream().filter(node->!node.isDisabled()).collect(Collectors.toList());
						treeView.checkNodes(allEnableNodes);//全选
					} else {
						treeView.uncheckNodes(new ArrayList<>(allNode.keySet()));//全取消
					}
				}else{
					if(!treeNodeCheckEvent.getChecked()){
						//去掉虚拟根节点的勾选
						treeView.unCheckNodeWithoutChild("root");
					}
				}
				// The node and its descendants come from the deserialized map, so the descendant
				// set includes children that the lazily loaded left tree has not displayed yet.
				TreeNode treeNode = allNode.get(nodeId.toString());
				// 获取所有的子节点
				List<TreeNode> treeNodes = new ArrayList<>(getAllChildren(treeNode));
				treeNode.setCheckable(true);
				// Include-subtree switches for the left and right trees, read from the form's data
				// entity fields btn_includesub_1 and btn_includesub_2.
				boolean includeSubLeft = this.getModel().getDataEntity().getBoolean("btn_includesub_1");
				boolean includeSubRight = this.getModel().getDataEntity().getBoolean("btn_includesub_2");
				// Before changing check state the node is pushed to its tree control and expanded,
				// so the affected children are shown.
				if(treeNodeCheckEvent.getChecked()){// 选中树节点
					if (eventKey.equals("treeleft")) {// 左树
						TreeView treeLeft = getView().getControl("treeleft");
						treeLeft.updateNode(treeNode);
						treeLeft.expand(treeNode.getId());
						if (includeSubLeft) {
							// Disabled descendants, those outside the enable list applied in
							// initLeftTree, are dropped so the subtree check cannot reach them.
							treeNodes.removeIf(TreeNode::isDisabled);
							treeView.checkNodes(treeNodes);// 选中所有子节点
						} else {
							// Without the subtree switch the tree's currently selected ids are
							// checked again as nodes, leaving descendants unchanged.
							treeView.checkNodes(getCheckNodes(treeView, allNode));// 只选中当前节点
						}
					} else {// 右树
						TreeView rightTree = getView().getControl("treeright");
						rightTree.updateNode(treeNode);
						rightTree.expand(treeNode.getId());
						if (includeSubRight) {
							treeView.checkNodes(treeNodes);//选中所有子节点
						} else {
							treeView.checkNodes(getCheckNodes(treeView, allNode));// 只选中当前节点
						}
					}
				} else {// 取消选中树节点
					// On uncheck the descendant ids are gathered once; with the subtree switch
					// they are all unchecked, otherwise the tree's selected nodes are re-checked
					// and descendants keep their state.
					List<String> collect = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
					// 左树
					if (eventKey.equals("treeleft")) {
						TreeView treeLeft = getView().getControl("treeleft");
						treeLeft.updateNode(treeNode);
						if (includeSubLeft) {
							treeView.focusNode(treeNode);
							treeView.uncheckNodes(collect);// 取消所有子节点
						} else {
							treeView.focusNode(treeNode);
							treeView.checkNodes(getCheckNodes(treeView, allNode));// 只选中当前节点
						}
						treeLeft.expand(treeNode.getId());
					} else { // 右树
						TreeView rightTree = getView().getControl("treeright");
						rightTree.updateNode(treeNode);
						if (includeSubRight) {
							treeView.focusNode(treeNode);
							treeView.uncheckNodes(collect);// 取消所有子节点
						} else {
							treeView.focusNode(treeNode);
							treeView.checkNodes(getCheckNodes(treeView, allNode));// 只选中当前节点
						}
						rightTree.expand(treeNode.getId());
					}
				}
				span.addTag("TreeDataPlugin treeNodeCheck end");
			}
			tracer.print();
		}
	}

	/**
	 * Turns the tree control's selected node ids into nodes of the given map; an id missing from
	 * the map yields a null element in the list.
	 */
	private List<TreeNode> getCheckNodes(TreeView treeView, Map<String, TreeNode> allNode) {
		return treeView.getTreeState().getSelectedNodeId().stream().map(o -> allNode.get(o)).collect(Collectors.toList());
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);
	}

	/**
	 * 移入【==>】
	 */
    private void btnGo() {
		// Builds a right-side copy of each left node to move, with a parent chosen by the tree
		// type, links every right-map node under its parent or the root, redraws the right tree
		// and caches the map and root again.
		try(IFpmTracer tracer = IFpmTracer.getInstance()) {
			try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("TreeDataPlugin btnGo")){
				FormShowParameter formShowParameter = getView().getFormShowParameter();
				String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
				TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
				//树的数据类型（带树、不带树、指定父节点）
				TreeDataSelectedType treeDataSelectedType = customParam.getTreeDataSelectedType();
				//左侧树的“级联选择”
				TreeDataSelectedCascadeType leftCascadeType = customParam.getLeftCascadeType();

				List<Object> rightPkList = null;
				// Null keys in the initial right key list are dropped; the list stays null when
				// the parameter has none, which turns off the isnew marking below.
				if(customParam.getRightPkList()!=null){
					rightPkList = customParam.getRightPkList().stream().filter(Objects::nonNull).collect(Collectors.toList());
				}

				TreeView treeLeft = getView().getControl("treeleft");
				//左侧树选中的节点
				List<Map<String, Object>> leftSelectedNodes = treeLeft.getTreeState().getSelectedNodes();
				List<String> nodeIdList = leftSelectedNodes.stream().map(item -> item.get("id").toString()).collect(Collectors.toList());
				Map<String, TreeNode> leftAllNode = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_LEFTTREENODEMAP));
				span.addTag("btnGo getNodeList");

				Set<TreeNode> allSelectedNodeList = null;
				// With ancestor cascade the ancestors of every selected left node are moved as
				// well, so each moved node keeps its path to the top.
				if (TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT== leftCascadeType){
					allSelectedNodeList = getNodeList(nodeIdList, leftAllNode, true);
				}else {
					allSelectedNodeList = getNodeList(nodeIdList, leftAllNode, false);
				}

				TreeView treeRight = getView().getControl("treeright");
				Map<String, TreeNode> rightTreeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTTREENODEMAP));
				//【单节点】情况下，目标树单据节点
				List<String> selectedNodeId = treeRight.getTreeState().getSelectedNodeId();
				// In set-parent mode the single selected right node becomes the parent of moved
				// nodes whose own parent is not moved; selecting more than one aborts with an
				// error before anything changes.
				if (TreeDataSelectedType.SETPARENT == treeDataSelectedType && selectedNodeId.size()>1) {
					this.getView().showErrorNotification(ResManager.loadKDString("只能选择一个节点作为父节点", "TreeDataSelectedPlugin_1", "tmc-fpm-formplugin", new Object[0]));
					return;
				}

				List<Object> tRightSourcePkList = customParam.getRightSourcePkList();

				List<TreeNode> needAddToRDataList;
				// Candidates exclude disabled nodes and nodes already in the right map; when a
				// source key list is given, ids appearing in it as strings are excluded too.
				if (tRightSourcePkList!=null){
					List<String> tRightSourcePks = tRightSourcePkList.stream().map(v -> v.toString()).collect(Collectors.toList());
					// 找到所有待移入的节点数据
					needAddToRDataList = allSelectedNodeList.stream()
							.filter(node->!node.isDisabled())
							.filter(i -> rightTreeNodeMap.get(i.getId()) == null && !tRightSourcePks.contains(i.getId()))
							.collect(Collectors.toList());
				}else{
					// 找到所有待移入的节点数据
					needAddToRDataList = allSelectedNodeList.stream()
							.filter(node->!node.isDisabled())
							.filter(i -> rightTreeNodeMap.get(i.getId()) == null)
							.collect(Collectors.toList());
				}
				span.addTag("btnGo getNodeList needAddToRDataList for");
				//待移入节点集合不为空
				if (!CollectionUtils.isEmpty(needAddToRDataList)) {
					// Index of the nodes moved in this call, used to tell whether a node's parent
					// moves along with it.
					Map<String, TreeNode> treeNodeMap = needAddToRDataList.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity()));
					//遍历节点,根据【目标树构架】加工
					for (TreeNode needAddToRData : needAddToRDataList) {
						if (needAddToRData.getId().equals("root")) {//根节点排除
							continue;
						}
						// A fresh node is built so left-side children and check state are not
						// carried over; only id, text, long number, data and the chosen parent are
						// set.
						TreeNode treeNode = new TreeNode();
						//当前节点属性信息
						Map<String, Object> treeNodeData = (Map<String, Object>) needAddToRData.getData();

						String parentId = needAddToRData.getParentid();
						//【指定父节点】重置当前节点父节点
						if (TreeDataSelectedType.SETPARENT== treeDataSelectedType){
							String currParentId = "";
							if (treeNodeMap.get(parentId)==null) {
								currParentId = selectedNodeId.size() == 0 ? "" : selectedNodeId.get(0);
							} else {
								currParentId = parentId;
							}

							treeNode.setParentid(currParentId);
							treeNodeData.put("parentid",currParentId);
						} else if (TreeDataSelectedType.NOTREESTRU== treeDataSelectedType){
							//【不带树】重置当前节点父节点
							treeNode.setParentid("root");
						} else {
							//【带树】
							treeNode.setParentid(parentId);
						}
						// A node is marked new when the initial right key list exists and does not
						// contain its id, compared as strings; otherwise the isnew value set by
						// buildTreeNode stays.
						if(rightPkList!=null && rightPkList.stream().noneMatch(e -> e.toString().equals(needAddToRData.getId()))){
							treeNodeData.put("isnew",true);
						}
						treeNode.setId(needAddToRData.getId());
						treeNode.setText(needAddToRData.getText());
						treeNode.setLongNumber(needAddToRData.getLongNumber());
						treeNode.setData(treeNodeData);
						rightTreeNodeMap.put(needAddToRData.getId(), treeNode);
					}
					//预加载树用根节点，这里实际用作判断根节点是否已经存在
					TreeNode root = rightTreeNodeMap.get("root");
					if(Objects.isNull(root)){
						root =new TreeNode("","root",ResManager.loadKDString("全部", "TreeDataSelectedPlugin_0", "tmc-fpm-formplugin", new Object[0]));
					}
					span.addTag("btnGo getNodeList rightTreeNodeMap for");
					// Ids already under the root act as a visited set: Set.add returns false for
					// an id already linked, so the loop below never attaches a node twice.
					Set<TreeNode> rootChild = getAllChildren(root);
					Set<String> rootChildIdList = rootChild.stream().map(TreeNode::getId).collect(Collectors.toSet());

					for (Map.Entry<String, TreeNode> entry : rightTreeNodeMap.entrySet()) {
						String id = entry.getKey();
						TreeNode node = entry.getValue();
						String parentId = node.getParentid();
						// A node goes under its parent when that parent is in the map and its id
						// is not "0"; any other node except the root is attached directly to the
						// root, which covers parents that stayed on the left.
						if (!"0".equals(parentId) && rightTreeNodeMap.get(parentId) != null) {
							TreeNode parent = rightTreeNodeMap.get(parentId);
							List<TreeNode> children = parent.getChildren();
							//子节点包含当前节点，直接下一次循环
							if(!CollectionUtils.isEmpty(children) && children.contains(node)){
								continue;
							}
							if (!rootChildIdList.add(node.getId())) {
								continue;
							}

							// Comparing by id as well guards against a different node object with
							// the same id already sitting among the parent's children.
							List<TreeNode> child = parent.getChildren();
							if (CollectionUtils.isEmpty(child)) {
								parent.addChild(node);
							} else {
								Set<String> ids = child.stream().map(TreeNode::getId).collect(Collectors.toSet());
								if (!ids.contains(node.getId())) {
									parent.addChild(node);
								}
							}
						} else if (!id.equals(root.getId())) {
							if(!rootChildIdList.add(node.getId())){
								continue;
							}
							root.addChild(node);
						}
					}
					span.addTag("btnGo getNodeList treeRight for");
					// The right control is cleared and rebuilt from the root, then every node that
					// has children is expanded so newly moved nodes are visible.
					root.setParentid("");
					treeRight.deleteAllNodes();
					treeRight.updateNode(root);
					treeRight.addNode(root);
					treeRight.expand(root.getId());
					expandTree(treeRight, rightTreeNodeMap.values());
					// The root is stored only if absent, so after the first move the map always
					// holds it under the "root" key for later moves and removals.
					rightTreeNodeMap.putIfAbsent(root.getId(), root);
					this.getPageCache().put(CACHE_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
					this.getPageCache().put(CACHE_RIGHTROOTNODE, SerializationUtils.serializeToBase64(root));
				} else {
					// Nothing to move: the view and the cache stay untouched.
					return;
				}
			}
			tracer.print();
		}
    }

	/**
	 * 移除【<==】
	 */
    private void btnBack() {
		// The right tree control is refreshed before its selected nodes are read.
		this.getView().updateView("treeright");
		TreeView treeRight = getView().getControl("treeright");
		List<Map<String, Object>> selectedNodes = treeRight.getTreeState().getSelectedNodes();

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		Boolean originalDataRemoveFlag = customParam.getOriginalDataRemoveFlag();

		// When original records may not be removed, the root and each selected node whose id,
		// parsed as a Long, appears in the initial right key list are dropped, and a tip reports
		// the skip; the Long parse means this branch expects numeric ids.
		if (!originalDataRemoveFlag) {//不允许移除原始保存单据
			List<Object> rightPkList = customParam.getRightPkList();
			List<Map<String, Object>> newSelectedNodes = selectedNodes.stream().filter(item -> !"root".equals(item.get("id"))&&!rightPkList.contains(Long.valueOf(item.get("id").toString()))).collect(Collectors.toList());
			if (newSelectedNodes.size()!=selectedNodes.size()){
				//部分数据已跳过(系统中已保存的数据不允许移除)
				this.getView().showTipNotification(ResManager.loadKDString("部分数据已跳过(系统中已保存的数据不允许移除)。", "TreeDataSelectedPlugin_2", "tmc-fpm-formplugin", new Object[0]));
				selectedNodes = newSelectedNodes;
			}
		}
        Map<String, TreeNode> rightTreeNodeMap = (Map)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_RIGHTTREENODEMAP));
        // Each remaining selection is unlinked from its parent's children, removed with its whole
        // subtree from the map, removed from the root's child list and deleted in the control; the
        // root is never removed, and descendant ids are gathered before the node leaves the map.
        selectedNodes.stream().forEach((item) -> {
            String id = item.get("id").toString();
            String parentId = item.get("parentid").toString();
            TreeNode currTreeNode = rightTreeNodeMap.get(item.get("id").toString());

            Set<TreeNode> allChildren = this.getAllChildren(currTreeNode);
            List<String> allChildrenIds = (List)allChildren.stream().map((ch) -> {
                return ch.getId();
            }).collect(Collectors.toList());

            if (!"root".equals(id)) {
                if (StringUtils.isNotEmpty(parentId)) {
                    TreeNode treeNode = rightTreeNodeMap.get(parentId);
                    if (treeNode != null) {
                        List<TreeNode> children = treeNode.getChildren();
                        children = (List)children.stream().filter((e) -> {
                            return !e.getId().equals(id);
                        }).collect(Collectors.toList());
                        treeNode.setChildren(children);
                    }
                }

                String deleteId = item.get("id").toString();
                rightTreeNodeMap.remove(deleteId);
                TreeNode root = rightTreeNodeMap.get("root");
                if (root != null) {
                    root.deleteChildNode(deleteId);
                }

                for (String allChildrenId : allChildrenIds) {
                    rightTreeNodeMap.remove(allChildrenId);
                }

                treeRight.deleteNode(id);
            }
        });
        // Only the map is cached again; the cached root is not rewritten here, and confirm reads
        // it only to compute levels.
        this.getPageCache().put(CACHE_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
    }

	/**
	 * 确定
	 */
	private void confirm() {
		// The result's id set and node list come from the cached right map without the "root"
		// entry, and levels come from the cached root; when the map is empty the result is
		// returned with neither set.
		Map<String, TreeNode> rightTreeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTTREENODEMAP));

		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTROOTNODE));

		TreeDataSelectedReturnData returnData = new TreeDataSelectedReturnData();
		Set<String> idSet = rightTreeNodeMap.keySet();
		if(!CollectionUtils.isEmpty(idSet)){
			Set<String> filterSet = idSet.stream().filter(item -> !"root".equals(item)).collect(Collectors.toSet());
			returnData.setRightTreeIdSet(filterSet);
			returnData.setRightNodeList(converter(new ArrayList<>(rightTreeNodeMap.values()),root));
		}
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	/**
	 * 初始化左树控件
	 */
	private void initLeftTree() {
		// Builds the full left tree into a select-all root, shows only its first level, applies
		// the enable list, pre-checks nodes already on the right and caches the full map.
		TreeView treeLeft =((TreeView)this.getView().getControl("treeleft"));
		TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "TreeDataSelectedPlugin_3", "tmc-fpm-formplugin", new Object[0]));
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		Map<String, TreeNode> leftTreeNodeMap = new HashMap<>();
		DynamicObject[] leftDataArr = loadLeftData(customParam);
		// buildTreeNode links every loaded record under its parent or the root and returns the id
		// map used as the left cache.
		Pair<TreeNode, Map<String, TreeNode>> treeNodeMapPair = buildTreeNode(root, leftDataArr, customParam.getLeftTreeProp(),null,true);

		// Only a copy of the root with copies of its direct children goes to the control; a child
		// copy that has children gets an empty child list, and deeper levels are supplied on
		// expand by queryTreeNodeChildren from the cached map.
		TreeNode lazyRoot = buildTreeNode(root);
		lazyRoot.setChildren(new ArrayList<>());
		if(!CollectionUtils.isEmpty(root.getChildren())){
			root.getChildren().forEach(item->{
				lazyRoot.getChildren().add(buildTreeNode(item));
			});
		}

		leftTreeNodeMap = treeNodeMapPair.getRight();
		treeLeft.deleteAllNodes();
		treeLeft.updateNode(lazyRoot);
		treeLeft.addNode(lazyRoot);
		treeLeft.expand(lazyRoot.getId());

		// With an enable list, every non-root node outside it is disabled; the flags are set on
		// the map's own nodes, so check, move and search later see these nodes as disabled.
		if (!CollectionUtils.isEmpty(customParam.getLeftEnablePkList())){
			Set<String> leftEnablePkList = customParam.getLeftEnablePkList().stream().map(String::valueOf).collect(Collectors.toSet());
			Collection<TreeNode> leftTreeNodeColl = leftTreeNodeMap.values();
			List<TreeNode> waitDisableNodes = leftTreeNodeColl.stream()
					.filter((item) -> !"root".equals(item.getId()))
					.filter((item) -> !leftEnablePkList.contains(item.getId()))
					.collect(Collectors.toList());
			waitDisableNodes.forEach(item->item.setDisabled(true));
			treeLeft.updateNodes(waitDisableNodes);
		}

		// Pre-checks left nodes whose ids are in the cached right map or in the right source key
		// list, compared as strings.
		Map<String, TreeNode> rightTreeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTTREENODEMAP));
		Collection<TreeNode> rightTreeNodeColl = rightTreeNodeMap.values();
		if(!CollectionUtils.isEmpty(rightTreeNodeColl)){
			List<String> rightIdList = rightTreeNodeColl.stream().map(TreeNode::getId).collect(Collectors.toList());
			List<Object> tRightSourcePkList = customParam.getRightSourcePkList();
			if (tRightSourcePkList!=null){
				rightIdList.addAll(tRightSourcePkList.stream().map(v->v.toString()).collect(Collectors.toList()));
			}

			Collection<TreeNode> leftTreeNodeColl = leftTreeNodeMap.values();
			List<TreeNode> needCheckNodes = leftTreeNodeColl.stream()
					.filter(item -> rightIdList.contains(item.getId()))
					.filter(item -> !"root".equals(item.getId()))
					.collect(Collectors.toList());
			treeLeft.checkNodes(needCheckNodes);
		}

		// The map is cached last so it holds the disabled flags set above.
		this.getPageCache().put(CACHE_LEFTTREENODEMAP, SerializationUtils.serializeToBase64(leftTreeNodeMap));
	}
	/**
	 * 初始化右树控件
	 */
	private void initRightTree() {
		// Builds the right tree from the records of the initial key list and caches both the id
		// map and the root.
		TreeView treeRight = ((TreeView)this.getView().getControl("treeright"));
		TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "TreeDataSelectedPlugin_3", "tmc-fpm-formplugin", new Object[0]));
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		//树的数据类型（带树、不带树、指定父节点）
		TreeDataSelectedType treeDataSelectedType = customParam.getTreeDataSelectedType();

		DynamicObject[] rightData = loadRightData(customParam);
		Map<String, TreeNode> rightTreeNodeMap = new HashMap<>();
		// With no initial key list the map stays empty and the root has no children; the root is
		// then cached only under the root key.
		if (rightData!=null){
			Pair<TreeNode, Map<String, TreeNode>> treeNodeMapPair = buildTreeNode(root, rightData, customParam.getRightTreeProp(), treeDataSelectedType,true);
			rightTreeNodeMap = treeNodeMapPair.getRight();
			root = treeNodeMapPair.getLeft();
		}
		// An empty parent id keeps the root at the top level of the control.
		root.setParentid("");
		treeRight.deleteAllNodes();
		treeRight.updateNode(root);
		treeRight.addNode(root);
		treeRight.expand(root.getId());
		this.getPageCache().put(CACHE_RIGHTTREENODEMAP, SerializationUtils.serializeToBase64(rightTreeNodeMap));
		this.getPageCache().put(CACHE_RIGHTROOTNODE, SerializationUtils.serializeToBase64(root));
	}


	private DynamicObject[] loadLeftData(TreeDataSelectedPluginParam customParam){
		DynamicObject[] resultData;
		// Entities in this list are loaded with hierarchy fields such as parent, long number and
		// leaf flag; any other entity gets only id, number and name, so its records have no parent
		// property and buildTreeNode puts them all under the root.
		try(IFpmTracer tracer = IFpmTracer.getInstance()) {
			try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("TreeDataPlugin loadLeftData")){
				String leftTreeEntityName = customParam.getLeftTreeEntityName();
				if("bos_org_structure".equals(leftTreeEntityName)
						|| "bos_org".equals(leftTreeEntityName)
						|| "cas_fundflowitem".equals(leftTreeEntityName)
						|| "fpm_membersubject".equals(leftTreeEntityName)
						|| "fpm_member".equals(leftTreeEntityName)){
					resultData = TmcDataServiceHelper.load(leftTreeEntityName, "id,number,longnumber,name,parent,isleaf,level,org", new QFilter[]{getLeftQFilter()});
				}else{
					resultData = TmcDataServiceHelper.load(leftTreeEntityName, "id,number,name", new QFilter[]{getLeftQFilter()});
				}
				span.addTag("loadLeftData query by id");
				span.addTag("loadLeftData compare by number");
				// Records are sorted by the configured number property; with buildTreeNode's
				// insertion-ordered map this fixes sibling order in the tree.
				resultData = Arrays.stream(resultData).sorted(Comparator.comparing(item -> item.getString(customParam.getLeftTreeProp().getNumberPropName()))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
			}
			tracer.print();
		}
		return resultData;
	}

	private DynamicObject[] loadRightData(TreeDataSelectedPluginParam customParam){
		// Stays null when no initial key list is given; otherwise records are loaded by primary
		// key using the right entity's metadata and sorted by number like the left side.
		DynamicObject[] resultData = null;

		List<Object> rightPkList = customParam.getRightPkList();
		String rightTreeEntityName = customParam.getRightTreeEntityName();
		if (rightPkList!=null){
			resultData = TmcDataServiceHelper.load(rightPkList.toArray(), MetadataServiceHelper.getDataEntityType(rightTreeEntityName));
			resultData = Arrays.stream(resultData).sorted(Comparator.comparing(item -> item.getString(customParam.getRightTreeProp().getNumberPropName()))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
		}
		return resultData;
	}

	/**
	 * 树的查询过滤条件
	 * @return
	 */
	protected QFilter getLeftQFilter() {
		// Returns null when the parameter carries no serialized filter string; otherwise rebuilds
		// the filter from that string.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		String leftTreeQFilterStr = customParam.getLeftTreeQFilterStr();

		QFilter leftTreeQFilter = null;
		if (StringUtils.isNotEmpty(leftTreeQFilterStr)){
			leftTreeQFilter = QFilter.fromSerializedString(leftTreeQFilterStr);
		}
		return leftTreeQFilter;
	}

	/**
	 * 构造树
	 * @param root
	 * @param dataArr
	 * @param treePropModel
	 * @param treeDataSelectedType (treeDataSelectedType为null时为【带树】，否则是【不带树】或【指定父节点】)
	 * @return
	 */
	private Pair<TreeNode, Map<String, TreeNode>> buildTreeNode(TreeNode root, DynamicObject[] dataArr, TreeDataSelectedTreeProp treePropModel, TreeDataSelectedType treeDataSelectedType,boolean initChild) {
		// 所有节点集合
		Map<String, TreeNode> allNode = new LinkedHashMap<>(10);
		// Two passes: the first makes one node per record with a non-empty id, the second attaches
		// each node to its parent when that parent is in the map and is not "0", otherwise to the
		// root. The insertion-ordered map holds the root first and keeps the records' sorted order
		// for children.
		allNode.put(root.getId(), root);
		for (DynamicObject data : dataArr) {
			if (StringUtils.isEmpty(data.getString(treePropModel.getIdPropName()))){
				continue;
			}
			TreeNode treeNode = new TreeNode();
			treeNode.setId(data.getString(treePropModel.getIdPropName()));
			// Display text is number and name joined by a space, which is the text search matches
			// against.
			treeNode.setText(String.join(" ",data.getString(treePropModel.getNumberPropName()),data.getString(treePropModel.getNamePropName())));
			String parentId = "";
			//构造节点父子关系
			if (TreeDataSelectedType.NOTREESTRU!=treeDataSelectedType && data.containsProperty("parent")){
				parentId = StringUtils.isEmpty(treePropModel.getParentIdPropName()) ? null : data.getString(treePropModel.getParentIdPropName());
				//防止查询报错
				parentId = parentId==null?"":parentId;
				treeNode.setParentid(parentId);
			}

			//财务组织有长编码字段，需要使用
			String longNumber = "";
			// The long number is set only when the record has the configured property; an empty
			// long-number property name falls back to the number.
			if (data.containsProperty(treePropModel.getLongNumberPropName())){
				longNumber = StringUtils.isEmpty(treePropModel.getLongNumberPropName()) ? data.getString(treePropModel.getNumberPropName()) : data.getString(treePropModel.getLongNumberPropName());
				treeNode.setLongNumber(longNumber);
			}

			//判断是否是叶子节点
			boolean isLeaf = true;
			// The leaf flag defaults to true and takes the record's value only when the record has
			// the configured leaf property.
			if (data.containsProperty(treePropModel.getIsLeafPropName())) {
				isLeaf = !StringUtils.isEmpty(treePropModel.getIsLeafPropName()) && data.getBoolean(treePropModel.getIsLeafPropName());
			}
			Map<String, Object> treeNodeData = new HashMap<>(10);
			treeNodeData.put("id", data.getString(treePropModel.getIdPropName()));
			treeNodeData.put("name", data.getString(treePropModel.getNamePropName()));
			treeNodeData.put("number", data.getString(treePropModel.getNumberPropName()));
			treeNodeData.put("parentid", parentId);
			treeNodeData.put("isleaf", isLeaf);
			treeNodeData.put("longnumber", longNumber);
			treeNodeData.put("isnew",false);

			treeNode.setData(treeNodeData);
			allNode.put(data.getString(treePropModel.getIdPropName()), treeNode);
		}
		for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
			String id = entry.getKey();
			TreeNode node = entry.getValue();
			String parentId = node.getParentid();
			// Example: records A with parent "", B with parent A and C with parent Z that was not
			// loaded give A and C under the root and B under A.
			if (!"0".equals(parentId) && allNode.get(parentId) != null) {
				TreeNode parent = allNode.get(parentId);
				parent.addChild(node);
			} else if (!id.equals(root.getId())) {
				root.addChild(node);
			}
		}

		return Pair.of(root, allNode);
	}

	/**
	 * 从所有节点数据中 按节点id筛选出节点数据
	 * @param idList
	 * @param treeNodeMap
	 * @param isContainParentNode
	 * @return
	 */
	private Set<TreeNode> getNodeList(List<String> idList, Map<String, TreeNode> treeNodeMap, boolean isContainParentNode) {
		// Scans the whole map and keeps nodes whose keys are in the id list, so ids absent from
		// the map are ignored; with parents requested, the ancestors of every match are added.
		try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("TreeDataPlugin getNodeList")) {
			Set<TreeNode> result = new HashSet<>();
			span.addTag("TreeDataPlugin getNodeList start");
			for (Map.Entry<String, TreeNode> next : treeNodeMap.entrySet()) {
				span.addTag("TreeDataPlugin getNodeList treeNodeMap for");
				String key = next.getKey();
				TreeNode value = next.getValue();
				if (idList.contains(key)) {
					result.add(value);
				}
			}
			if (isContainParentNode) {
				span.addTag("TreeDataPlugin getNodeList getAllParentNode");
				// Only non-empty parent ids start the climb.
				Set<String> parentIdSet = result.stream().map(TreeNode::getParentid).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
				Set<TreeNode> allParentNode = getAllParentNode(parentIdSet, treeNodeMap);
				result.addAll(allParentNode);
			}
			span.addTag("TreeDataPlugin getNodeList end");
			return result;
		}
	}

	/**
	 * 获取所有的父节点
	 * @param parentIdSet
	 * @param treeNodeMap
	 * @return
	 */
	private Set<TreeNode> getAllParentNode(Set<String> parentIdSet, Map<String, TreeNode> treeNodeMap) {
		// Climbs level by level: each round takes the map nodes whose ids are in the current set,
		// and their non-empty parent ids become the next set; the loop ends when a round yields no
		// parent id. Example: for C under B under A with A's parent "", starting from {B} finds B,
		// then {A} finds A, then the set is empty, giving {B, A}; ids missing from the map end
		// their branch.
		try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("TreeDataPlugin getAllParentNode")){
			span.addTag("TreeDataPlugin getAllParentNode start");
			Set<TreeNode> result = new HashSet<>();
			span.addTag("TreeDataPlugin getAllParentNode dowhile start");
			do {
				Set<TreeNode> treeNodeSet = new HashSet<>();//当前的父节点
				for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
					String key = entry.getKey();
					TreeNode value = entry.getValue();
					if (parentIdSet.contains(key)) {
						treeNodeSet.add(value);
					}
				}

				Set<String> currParentIdSet = treeNodeSet.stream().map(TreeNode::getParentid).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
				parentIdSet = currParentIdSet;

				if (!CollectionUtils.isEmpty(treeNodeSet)){
					result.addAll(treeNodeSet);
				}
				if (CollectionUtils.isEmpty(currParentIdSet)){
					break;
				}
			}while (true);
			span.addTag("TreeDataPlugin getAllParentNode dowhile end");
			return result;
		}
	}

	/**
	 * 获取当前树节点下的所有子节点
	 */
	private Set<TreeNode> getAllChildren(TreeNode treeNode) {
		// Returns every descendant but not the node itself; the set is empty for a null node or
		// one without children.
		Set<TreeNode> allChildren = new HashSet<>(10);
		getChildMember(treeNode, allChildren);
		return allChildren;
	}

	/**
	 * 递归获取当前树节点下所有子节点
	 *
	 * @param member
	 * @param allChildren 所有子节点集合
	 */
	private void getChildMember(TreeNode member, Set<TreeNode> allChildren) {
		// Recursion follows getChildren links, so its depth equals the subtree height.
		if (member == null ||  member.getChildren()==null) {
			return;
		}
		allChildren.addAll(member.getChildren());
		for (TreeNode child : member.getChildren()) {
			getChildMember(child, allChildren);
		}
	}

	/**
	 * Skips the root; a parent of "" or "root" becomes "", so top-level nodes look alike whichever
	 * mode built them, and leaf means no children attached in the right tree rather than the
	 * record's leaf flag.
	 */
	private List<TreeDataSelectedNode> converter(List<TreeNode> treeNodeList,TreeNode rootNode) {
		List<TreeDataSelectedNode> result = new ArrayList<>(treeNodeList.size());
		for (TreeNode treeNode : treeNodeList) {
			if ("root".equals(treeNode.getId())) {
				continue;
			}
			TreeDataSelectedNode treeDataSelectedNode = new TreeDataSelectedNode();
			Map<String, Object> data = (Map<String, Object>)treeNode.getData();
			treeDataSelectedNode.setId(treeNode.getId());
			treeDataSelectedNode.setNumber((String)data.get("number"));
			treeDataSelectedNode.setName((String)data.get("name"));
			treeDataSelectedNode.setLongNumber(treeNode.getLongNumber());
			if (StringUtils.isEmpty(treeNode.getParentid()) || "root".equals(treeNode.getParentid())){
				treeDataSelectedNode.setParentId("");
			}else {
				treeDataSelectedNode.setParentId(treeNode.getParentid());
			}
			treeDataSelectedNode.setLeaf(CollectionUtils.isEmpty(treeNode.getChildren()));
			// Level is looked up from the cached root, starting the count at 0.
			treeDataSelectedNode.setLevel(rootNode.getNodeLevel(treeNode.getId(),0));

			treeDataSelectedNode.setNew((Boolean)data.get("isnew"));
			result.add(treeDataSelectedNode);
		}
		return result;
	}

	/**
	 * 展开树控件
	 * @param treeView
	 * @param treeNodeSet
	 */
	private void expandTree(TreeView treeView, Collection<TreeNode> treeNodeSet){

		// Expands every node that has children; leaves are skipped.
		List<TreeNode> parentList = treeNodeSet.stream().filter(item -> !CollectionUtils.isEmpty(item.getChildren())).collect(Collectors.toList());
		for (TreeNode node : parentList) {
			treeView.expand(node.getId());
		}
	}
	/**
	 * 刷新左树数据
	 */
	protected void refreshLeftTreeData() {
		// Rebuilds the left tree from scratch, pre-checking against the currently cached right
		// map.
		initLeftTree();
	}

	/**
	 * 刷新右树数据
	 */
	protected void refreshRightTreeData() {
		// Rebuilds the right tree from the initial key list, replacing the cached right map and
		// root, so earlier moves and removals are discarded.
		initRightTree();
	}

	/**
	 * 展开左树节点时只加载当前节点的直接子节点
	 *
	 * @param treeNodeEvent
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Serves expand requests on the left tree: a copy of the expanded node gets copies of
		// every cached node whose parent id equals the expanded id, is pushed to the control, and
		// then nodes present on the right are checked again.
		String leftTreeNodeId = (String) treeNodeEvent.getNodeId();
		Map<String, TreeNode> allNode = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_LEFTTREENODEMAP));
		// An empty cached map means there is nothing to load.
		if(allNode.isEmpty()){
			return;
		}
		TreeNode treeNode = buildTreeNode(allNode.get(leftTreeNodeId));
        // The copy's child list is cleared so only the direct children found by the scan below are
        // attached.
        treeNode.setChildren(null);
        for (Map.Entry<String, TreeNode> entry : allNode.entrySet()) {
            TreeNode node = entry.getValue();
            if (node.getParentid().equals(leftTreeNodeId)) {
                TreeNode child = buildTreeNode(node);
                treeNode.addChild(child);
            }

        }
		TreeView treeLeft = getView().getControl("treeleft");
		treeLeft.updateNode(treeNode);
		treeLeft.expand(treeNode.getId());

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String customParamStr = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
		TreeDataSelectedPluginParam customParam = JSON.parseObject(customParamStr, TreeDataSelectedPluginParam.class);
		Map<String, TreeNode> rightTreeNodeMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(CACHE_RIGHTTREENODEMAP));
		Collection<TreeNode> rightTreeNodeColl = rightTreeNodeMap.values();
		// Unlike initLeftTree, the root is not excluded from these checks.
		if(!CollectionUtils.isEmpty(rightTreeNodeColl)){
			List<String> rightIdList = rightTreeNodeColl.stream().map(TreeNode::getId).collect(Collectors.toList());
			List<Object> tRightSourcePkList = customParam.getRightSourcePkList();
			if (tRightSourcePkList!=null){
				rightIdList.addAll(tRightSourcePkList.stream().map(v->v.toString()).collect(Collectors.toList()));
			}

			Collection<TreeNode> leftTreeNodeColl = allNode.values();
			List<TreeNode> needCheckNodes = leftTreeNodeColl.stream()
					.filter(item -> rightIdList.contains(item.getId()))
					.collect(Collectors.toList());
			treeLeft.checkNodes(needCheckNodes);
		}
	}

	/**
	 * Copies a node's display fields, data and parent without its children; a node that has
	 * children gets an empty list instead, marking it expandable while its children load later.
	 */
	private static TreeNode buildTreeNode(TreeNode node) {
		TreeNode child = new TreeNode();
		child.setLeaf(node.isLeaf());
		child.setDisabled(node.isDisabled());
		child.setIcon(node.getIcon());
		child.setCheckable(node.isCheckable());
		child.setId(node.getId());
		child.setText(node.getText());
		child.setLongText(node.getLongText());
		child.setParentid(node.getParentid());
		if (!CollectionUtils.isEmpty(node.getChildren())) {
			child.setChildren(new ArrayList<>());
		}
		child.setData(node.getData());
		child.setType(node.getType());
		child.setLongNumber(node.getLongNumber());
		return child;
	}

	@Override
	public void search(SearchEnterEvent searchEvent) {
		super.search(searchEvent);
		String searchText = searchEvent.getText();
		// Empty search text does nothing.
		if (EmptyUtil.isEmpty(searchText)) {
			return;
		}
		Search searchSouce = (Search) searchEvent.getSource();
		String controlKey = searchSouce.getKey();
		// Example: page P, control searchap_1 and text 10 give the key P_searchap_1_10, so each
		// search box and text has its own cursor.
		String nodeMapKey = String.format("%1$s_%2$s_%3$s", this.getView().getPageId(),
				controlKey, searchText);
		String treeview = null;
		String nodeCache = null;
		// Any search box other than searchap_1 searches the right tree.
		if (controlKey.equals("searchap_1")) {
			treeview = "treeleft";
			nodeCache = CACHE_LEFTTREENODEMAP;
		} else {
			treeview = "treeright";
			nodeCache = CACHE_RIGHTTREENODEMAP;
		}
		List<TreeNode> checkNodes = new ArrayList<>();
		List<String> unCheckNodes = new ArrayList<>();

		Map<String, TreeNode> allNodeMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get(nodeCache));
		Tuple<TreeNode, TreeNode> nodeTuple;
		TreeView treeView = (TreeView) this.getControl(treeview);
		synchronized (nodeMap) {
		// A new key clears every cursor and builds one from the matches; an empty cache or no
		// match shows an error and returns with the map already cleared.
		if (!nodeMap.containsKey(nodeMapKey)) {
			nodeMap.clear();
			if (EmptyUtil.isEmpty(allNodeMap)) {
				this.getView().showErrorNotification(ResManager.loadKDString("当前搜索的树不存在数据，无法进行搜索。", "TreeDataSelectedPlugin_4", "tmc-fpm-formplugin", new Object[0]));
				return;
			}
			List<TreeNode> matchNodes = this.getMatchNode(allNodeMap, searchText);
			if (EmptyUtil.isEmpty(matchNodes)) {
				this.getView().showErrorNotification(String
						.format(ResManager.loadKDString("未找到与【%1$s】相关的匹配项。", "TreeDataSelectedPlugin_5", "tmc-fpm-formplugin", new Object[0]), searchEvent.getText()));
				return;
			}
			TreeNodeCheckUnit treeNodeCheckUnit = new TreeNodeCheckUnit(matchNodes);
			nodeMap.put(nodeMapKey, treeNodeCheckUnit);
		}
		// The cursor is advanced while holding the lock on the shared map.
		nodeTuple = nodeMap.get(nodeMapKey).getNextTreeNode();
		}

		checkNodes.add(nodeTuple.item1);
		// The first match of a cursor has no previous node.
		if(nodeTuple.item2 != null){
			unCheckNodes.add(nodeTuple.item2.getId());
		}
		boolean includeSubLeft = this.getModel().getDataEntity().getBoolean("btn_includesub_1");
		boolean includeSubRight = this.getModel().getDataEntity().getBoolean("btn_includesub_2");
		// The condition reads as (left switch and left box) or (right switch and right box); then
		// the match's descendants are checked and the previous match's descendants unchecked, and
		// getAllChildren gives an empty set for a null previous node.
		if (includeSubLeft && controlKey.equals("searchap_1") || includeSubRight && controlKey.equals("searchap_2")) {
			checkNodes.addAll(getAllChildren(nodeTuple.item1));
			Set<String> waitRemoveNodeIds = getAllChildren(nodeTuple.item2).stream().map(o -> o.getId()).collect(Collectors.toSet());
			unCheckNodes.addAll(waitRemoveNodeIds);
		}

		// The stack holds ancestors nearest first, so popping expands from the top down; null or
		// id-less entries are skipped.
		Stack<TreeNode> nodeStack = findParentNodes(nodeTuple.item1, allNodeMap);
		while (!nodeStack.empty()) {
			TreeNode node = nodeStack.pop();
			if (!Objects.isNull(node) && !StringUtils.isEmpty(node.getId())) {
				treeView.updateNode(node);
				treeView.expand(node.getId());
			}
		}
		// Unchecks run before checks, so a node in both lists ends checked: with a single match
		// the cursor returns that node as both next and previous, and it stays checked; disabled
		// nodes are dropped from the check list.
		treeView.uncheckNodes(unCheckNodes);
		treeView.updateNode(nodeTuple.item1);
		treeView.expand(nodeTuple.item1.getId());
		treeView.focusNode(nodeTuple.item1);
		checkNodes.removeIf(TreeNode::isDisabled);
		treeView.checkNodes(checkNodes);
	}

	/**
	 * Returns the node's ancestors with the nearest pushed first, so the topmost ancestor is
	 * popped first.
	 */
	private Stack<TreeNode> findParentNodes(TreeNode checkNode, Map<String, TreeNode> allNodeMap) {
		Stack<TreeNode> stack = new Stack<>();
		if (checkNode != null) {
			findParentNode(stack, checkNode,allNodeMap);
		}
		return stack;
	}

	/**
	 * Recursion stops at an empty or "root" parent id; a parent id missing from the map pushes
	 * null, and that null ends the recursion.
	 */
	private void findParentNode(Stack<TreeNode> treeNodeStack, TreeNode checkNode, Map<String, TreeNode> allNodeMap) {
		if (checkNode != null) {
			String parentid = checkNode.getParentid();
			if( EmptyUtil.isNoEmpty(parentid) && !parentid.equals("root")){
				TreeNode treeNode = allNodeMap.get(parentid);
				treeNodeStack.push(treeNode);
				findParentNode(treeNodeStack, treeNode, allNodeMap);
			}
		}
	}

    /**
     * Case-sensitive substring match on the display text of number and name; matches follow the
     * map's iteration order, which is the order the cursor steps through.
     */
    private List<TreeNode> getMatchNode(Map<String, TreeNode> allNodeMap, String text) {
        return allNodeMap.entrySet().stream().filter(Objects::nonNull).filter(o -> o.getValue().getText().contains(text)).map(o -> o.getValue()).collect(Collectors.toList());
    }

	/**
	 * Unchecks the ids the control reports as selected and changes nothing else in the tree.
	 */
	private void treeUnCkeckAllNode(String treeSign) {
		TreeView treeView = (TreeView) this.getControl(treeSign);
		List<String> selectedNodeIds = treeView.getTreeState().getSelectedNodeId();
		treeView.uncheckNodes(selectedNodeIds);
	}

	/**
	 * Cursor over one search's matches; its index has no lock of its own and is advanced only from
	 * search while it holds the lock on the shared map.
	 */
	private static final class TreeNodeCheckUnit {

        private int index = 0;
        private List<TreeNode> nodes;

        public TreeNodeCheckUnit(List<TreeNode> nodes) {
            this.nodes = nodes;
        }

        /**
         * Returns next and previous. Example with three matches: (n0, null), (n1, n0), (n2, n1);
         * on the fourth call index 3 is past the end, so the shared map is cleared, index resets
         * and (n0, n2) is returned, since preIndex was computed before the reset. With the map
         * cleared, the next search with the same text builds a new cursor.
         */
        public Tuple<TreeNode, TreeNode> getNextTreeNode() {
            int preIndex = index-1;
            if (index > nodes.size() - 1) {
                nodeMap.clear();
                index = 0;
            }
            TreeNode preNode = preIndex == -1 ? null : nodes.get(preIndex);
            TreeNode nextNode = nodes.get(index++);
            return Tuple.create(nextNode, preNode);
        }
    }
}
