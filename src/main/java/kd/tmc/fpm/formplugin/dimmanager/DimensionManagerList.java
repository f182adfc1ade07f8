/*
 * Drives a dimension-management page: the left tree lists the dimensions of the chosen reporting
 * model, and the right tree grid shows the members of the focused dimension. Choosing a model
 * rebuilds the dimension tree, which focuses its first dimension and fills the member grid. Button
 * clicks open child forms or call DimMemberOperateHelper, and the close or confirm callbacks
 * refresh the dimension tree or the member grid. Shared state (model, dimension, member) lives in
 * a DimManagerInfo that each handler reloads from the page cache and writes back afterwards. A
 * static map decides, per dimension number, which member buttons and grid columns are visible.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.utils.TreeEntryEntityUtils;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.ExcelUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 *
 * 维度管理单据插件
 *
 */
public class DimensionManagerList extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener {

	/**
	 * Ceiling on added dimensions per model that have a non-empty dimensionrel; addNewDim compares
	 * the stored count against it with ">=", so a model already holding 3 such dimensions cannot
	 * open the new-dimension form.
	 */
	public static final Integer MAX_DIMENSION_CUSTOM_SIZE = 3;

	/**
	 * 刷新按钮
	 */
	private static final String BTN_REFRESH = "btn_refresh";
	/**
	 * 新增维度按钮
	 */
	private static final String BTN_ADDDIM = "btn_adddim";
	/**
	 * 修改维度按钮
	 */
	private static final String BTN_EDITDIM = "btn_editdim";
	/**
	 * 删除维度按钮
	 */
	private static final String BTN_DELDIM = "btn_deldim";
	/**
	 * 批量新增按钮
	 */
	private static final String BTN_BATCHADD = "btn_batchadd";
	/**
	 * 新增成员按钮
	 */
	private static final String BTN_ADDMEMBER = "btn_addmember";
	/**
	 * 删除成员按钮
	 */
	private static final String BTN_DELMEMBER = "btn_delmember";
	/**
	 * 上移成员按钮
	 */
	private static final String BTN_UPMEMBER = "btn_upmove";
	/**
	 * 下移成员按钮
	 */
	private static final String BTN_DOWNMEMBER = "btn_downmove";
	/**
	 * 启用按钮
	 */
	private static final String BTN_ENABLE = "btn_enable";
	/**
	 * 禁用按钮
	 */
	private static final String BTN_DISABLE = "btn_disable";

	/**
	 * 系统导入按钮
	 */
	private static final String BTN_SYSIMPORT = "btn_sysimport";
	/**
	 * 文件导出按钮
	 */
	private static final String BTN_FILEEXPORT = "btn_fileexport";
	/**
	 * 维度树
	 */
	private static final String TREE_DIM = "dimtree";
	/**
	 * 报表展示视图
	 */
	private static final String TREE_VIEW = "viewtree";
	/**
	 *  维度成员树
	 */
	private static final String TREE_ENTRYENTITY = "treeentryentity";

	/**
	 * Key of the label above the member grid; clickTreeAction writes the focused dimension's name
	 * into it.
	 */
	private static final String LABEL_MEMBERNAME = "membername";
	/***
	 * 删除维度
	 */
	private static final String CONFIRM_KEY_DELDIM = "deldimconfirm";
	/**
	 * 分隔符前缀
	 */
	private static final String SEQ = "sep_";
	/**
	 * 要导出列表的字段
	 */
	private static final String[] exportFieldNumbers = new String[]{"number", "name", "status", "creator.name", "modifier.name", "enable", "createtime", "modifytime"
			, "level", "fullname", "isleaf", "parent.name", "bodysystem.name", "dimtype", "description", "issum", "currency.name"};
	/**
	 * 按钮和界面显示字段的mapping关系
	 */
	private static final Map<String, Pair<String[], String[]>> btnAndFeildMaps = new HashMap<>();


	/**
	 * Member buttons that setBtnVissible hides before showing a dimension's own set; each also has
	 * a separator control keyed SEQ plus the button key. The enable and disable buttons are not
	 * listed, so they are never hidden by that step.
	 */
	private static final String[] ALLBTNKEYS = new String[]{BTN_BATCHADD, BTN_ADDMEMBER, BTN_DELMEMBER, BTN_UPMEMBER, BTN_DOWNMEMBER, BTN_SYSIMPORT, BTN_FILEEXPORT};
	/**
	 * Every member-grid column the page can show; initMemberTreeNew hides all of them and then
	 * shows only the columns listed for the current dimension.
	 */
	private static final String[] ALLFEILDS = new String[]{"number", "name", "description", "relcaporg", "reporttype", "level", "issum", "currency", "startdate", "enddate", "enable", "declarestatus", "modifier", "modifytime", "serial"};
	/**
	 * Action ids given to CloseCallBack when child forms are opened; closedCallBack switches on
	 * them to decide whether to rebuild the dimension tree or only the member grid.
	 */
	private static final String CLOSE_ADDDIM = "addDimCloseBack";
	private static final String CLOSE_REFESHMEMBER = "refreshMemberCloseBack";
	private static final String CLOSE_BATCHADDPERIOD = "batchaddperiod";
	private static final String CLOSE_EDITDIMCLOSE = "editdimclose";


	/**
	 * Working copy of the model, dimension and member selection. Handlers reload it through
	 * getDimManagerInfo and persist it with cacheDimManagerInfo, so a change made in one event is
	 * visible in the next one only after it has been cached.
	 */
	private DimManagerInfo dimInfo = null;


	static {
		// Keyed by dimension number: the left array lists the buttons made visible for that
		// dimension, and the right array lists the grid columns shown. Numbers not in the map fall
		// back to the CUSTOM entry through getBtnAndFeilds.
		btnAndFeildMaps.put(DimsionEnums.ORG.getNumber(), Pair.of(new String[]{BTN_DELMEMBER, BTN_UPMEMBER, BTN_DOWNMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT, BTN_FILEEXPORT}
				, new String[]{"number", "name", "level", "issum", "currency", "description", "enable", "modifier", "modifytime", "serial"}));
		//隐藏：删除成员、上移成员、下移成员
		btnAndFeildMaps.put(DimsionEnums.PERIOD.getNumber(), Pair.of(new String[]{BTN_BATCHADD, BTN_ENABLE, BTN_DISABLE}
				, new String[]{"number", "name", "reporttype", "startdate", "enddate", "enable", "modifier", "modifytime", "serial"}));

		btnAndFeildMaps.put(DimsionEnums.SETLTMENT.getNumber(), Pair.of(new String[]{BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT}
				, new String[]{"number", "name", "description", "enable", "modifier", "modifytime", "serial"}));
		//隐藏：新增成员
		btnAndFeildMaps.put(DimsionEnums.CURRENCY.getNumber(), Pair.of(new String[]{BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_UPMEMBER, BTN_DOWNMEMBER, BTN_SYSIMPORT}
				, new String[]{"number", "name", "description", "enable", "modifier", "modifytime", "serial"}));

		btnAndFeildMaps.put(DimsionEnums.COMPANY.getNumber(), Pair.of(new String[]{BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE, BTN_SYSIMPORT}
				, new String[]{"number", "name", "description", "relcaporg", "enable", "modifier", "modifytime", "serial"}));

		btnAndFeildMaps.put(DimsionEnums.METRIC.getNumber(), Pair.of(new String[]{BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE}
				, new String[]{"number", "name", "description", "enable", "modifier", "modifytime", "serial"}));
		//自定义维度（以其编码为名）
		btnAndFeildMaps.put(DimsionEnums.CUSTOM.getNumber(), Pair.of(new String[]{BTN_ADDMEMBER, BTN_DELMEMBER, BTN_ENABLE, BTN_DISABLE}
				, new String[]{"number", "name", "description", "enable", "modifier", "modifytime", "serial"}));

	}

	/**
	 * 初始化，注册监听器
	 */
	@Override
	public void initialize() {
		// Both the dimension tree and the view tree send their clicks to treeNodeClick, which
		// tells them apart by control key.
		super.initialize();
		TreeView dimtree = (TreeView) this.getControl(TREE_DIM);
		dimtree.addTreeNodeClickListener(this);
		TreeView viewTree = (TreeView) this.getControl(TREE_VIEW);
		viewTree.addTreeNodeClickListener(this);

	}

	/**
	 * 注册事件
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		// Enable and disable are registered on their own because ALLBTNKEYS does not contain them;
		// initControlEvi attaches the filter for the model picker.
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		this.addClickListeners(ALLBTNKEYS);
		this.addClickListeners(BTN_ADDDIM);
		this.addClickListeners(BTN_EDITDIM);
		this.addClickListeners(BTN_DELDIM);
		this.addClickListeners(BTN_DISABLE);
		this.addClickListeners(BTN_ENABLE);
		TreeEntryGrid memberTree = (TreeEntryGrid) this.getControl(TREE_ENTRYENTITY);
		memberTree.addHyperClickListener(this);
		initControlEvi();

	}

	/**
	 * 创建新数据后触发
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设值默认体系
		DynamicObject authModelData = ModelHelper.getAuthDefaultModelData();
		// When a default model is found, it is set and modelChange runs at once, so the page opens
		// with that model's dimensions and members already loaded.
		if (authModelData != null) {
			this.getModel().setValue("model", authModelData);
			modelChange();
		}
	}



	/*
	 * 属性变更事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Only a change of the model field reloads the page; other fields are ignored.
		if ("model".equals(e.getProperty().getName())) {
			modelChange();
		}
	}

	/**
	 * 变更报表体系后，查询该体系下的维度数据
	 */
	private void modelChange() {
		// A cleared model leaves the trees and the cached state as they were.
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (model != null) {
			Long modelId = (Long) model.getPkValue();
			// Order matters: the model id is stored and cached first, because
			// initLeftDimensionTree reads it to query dimensions, then focuses the first
			// dimension, and refreshMember then reloads that dimension's members.
			this.getModel().setValue("model", modelId);
			dimInfo = getDimManagerInfo();
			dimInfo.setModel(String.valueOf(modelId));
			cacheDimManagerInfo();
			initLeftDimensionTree();
			refreshMember();
		}
	}

	/**
	 * 初始化控件事件
	 */
	private void initControlEvi() {
		// Before the model picker opens, its list is narrowed to ModelHelper.getAuthQFilter, so
		// only models matching that filter can be chosen.
		BasedataEdit modelF7 = (BasedataEdit) this.getControl("model");
		modelF7.addBeforeF7SelectListener((evt) ->{
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(ModelHelper.getAuthQFilter());
		});
	}

	/**
	 * 工具栏点击事件
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Toolbar actions need a model; without a model id, a tip is shown and the action is
		// dropped.
		super.itemClick(evt);
		dimInfo = getDimManagerInfo();
		if (!(dimInfo.getModel() != null && dimInfo.getModel().getId() != null)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin"));
			return;
		}
		// Only the refresh item is handled; it reloads members and keeps the expanded nodes.
		String key = evt.getItemKey();
		switch (key) {
			case BTN_REFRESH:
				refreshMember();
				break;
			default:
				break;
		}

	}

	/**
	 * 点击事件
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// Every button needs a chosen model first; the check reads the cached state, because the
		// field may be empty in a new request.
		super.click(evt);
		dimInfo = getDimManagerInfo();
		if (!(dimInfo.getModel() != null && dimInfo.getModel().getId() != null)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimensionManagerList_0", "tmc-fpm-formplugin"));
			return;
		}
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case BTN_ADDDIM:
				addNewDim();
				break;
			case BTN_EDITDIM:
				editDim();
				break;
			case BTN_DELDIM: {
				// Deleting a dimension goes through a confirm box with id "callBackId"; the
				// deletion itself runs in confirmCallBack when the user answers Yes.
				ConfirmCallBackListener dimConfirmCallBacks = new ConfirmCallBackListener("callBackId", this);
				getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "DimensionManagerList_32", "tmc-fpm-formplugin"), MessageBoxOptions.OKCancel, dimConfirmCallBacks);
				break;
			}

			case BTN_ADDMEMBER:
				// setMmeberId must run first so the chosen member's id and level reach the new
				// member form as its parent.
				setMmeberId();
				addNewMember(key);
				break;
			case BTN_DELMEMBER: {
				String number = dimInfo.getDimension().getNumber();
				// With children included, more than one id means the selected member has direct
				// children in the grid. Example: a member with two children gives three ids, so a
				// confirm naming its number is shown; a leaf gives one id and is deleted without
				// asking.
				Pair<String, Long[]> selectMemberResult = getSelectMemberId(true);
				if (selectMemberResult.getRight().length > 1) {
					DynamicObject selectObj = getModel().getEntryRowEntity(TREE_ENTRYENTITY, getSelectRows()[0]);
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_KEY_DELDIM, this);
					getView().showConfirm(String.format(ResManager.loadKDString("本操作将会删除%s编报组织及其下级所有的组织成员信息，请再次确认是否均删除", "DimensionManagerList_31", "tmc-fpm-formplugin"), selectObj.getString("number")), MessageBoxOptions.OKCancel, confirmCallBacks);
					break;
				} else {
					// Leaf member: deleted at once without a confirmation.
					deleteMem();
				}
				break;
			}
			case BTN_UPMEMBER:
				upOrDownMember("up");
				break;
			case BTN_DOWNMEMBER:
				upOrDownMember("down");
				break;
			case BTN_SYSIMPORT:
				systemImport();
				break;
			case BTN_FILEEXPORT:
				exportFile();
				break;
			case BTN_BATCHADD:
				batchAddDim();
				break;
			case BTN_DISABLE:
				enableOrDisable("disable");
				break;
			case BTN_ENABLE:
				enableOrDisable("enable");
				break;
			default:
				break;
		}
		// Persists any change the handlers made to dimInfo so later events see it.
		cacheDimManagerInfo();
	}


	/**
	 * 上下移动成员
	 * @param operateKey
	 */
	private void upOrDownMember(String operateKey) {
		// Moves the selected member one place among the members that share its parent, then saves
		// new serial numbers for all of those siblings.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		if (rows.isEmpty()) {
			return;
		}
		// Only the first selected row is used; getSelectRows selects row 0 when nothing is
		// selected.
		DynamicObject selectRow = rows.get(getSelectRows()[0]);
		// 同级成员按树中的次序
		List<Long> siblingIds = rows.stream().filter(v -> v.getLong("parentid") == selectRow.getLong("parentid"))
				.map(v -> v.getLong("id")).collect(Collectors.toList());
		// Siblings keep the order they have in the grid. Example: siblings [A, B, C] with B
		// selected and "up" give index 1 and target 0.
		int index = siblingIds.indexOf(selectRow.getLong("id"));
		int target = "up".equals(operateKey) ? index - 1 : index + 1;
		// A target outside the sibling list means the member is already first (up) or last (down),
		// so only a tip is shown and nothing is saved.
		if (target < 0 || target >= siblingIds.size()) {
			getView().showTipNotification("up".equals(operateKey)
					? ResManager.loadKDString("已经是第一个成员，不能上移", "DimensionManagerList_38", "tmc-fpm-formplugin")
					: ResManager.loadKDString("已经是最后一个成员，不能下移", "DimensionManagerList_39", "tmc-fpm-formplugin"));
			return;
		}
		// Swapping the two ids turns [A, B, C] into [B, A, C]; the loop below then gives B serial
		// 1, A serial 2 and C serial 3.
		siblingIds.set(index, siblingIds.get(target));
		siblingIds.set(target, selectRow.getLong("id"));
		// 同级成员按新次序重排序号
		DynamicObject[] siblings = TmcDataServiceHelper.load(siblingIds.toArray(), EntityMetadataCache.getDataEntityType(getSelectDimName()));
		for (DynamicObject sibling : siblings) {
			sibling.set("serial", siblingIds.indexOf(sibling.getLong("id")) + 1L);
		}
		SaveServiceHelper.save(siblings);
		// After the reload, the moved member may sit on a different row, so it is found again by
		// id and selected.
		refreshMember();
		((TreeEntryGrid) this.getControl(TREE_ENTRYENTITY)).selectRows(getRowIndex(selectRow.getLong("id")));
	}

	/**
	 * Finds the grid row holding a member id; returns 0 when the id is not present, so row 0 is
	 * selected in that case.
	 */
	private int getRowIndex(long memberId) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getLong("id") == memberId) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes answer acts; any other result returns before the id is checked.
		super.confirmCallBack(messageBoxClosedEvent);
		dimInfo = getDimManagerInfo();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			return;
		}
		// Confirmed deletion of a member with children still passes the ids from
		// getSelectMemberId(false), that is, only the selected member.
		if (CONFIRM_KEY_DELDIM.equals(callBackId)) {
			deleteMem();
		} else if ("callBackId".equals(callBackId)) {
			DimMemberOperateHelper.delDim(getView(), dimInfo, this::refreshDimension);
		} else if ("syncsumconfig".equals(callBackId)) {
			// Passes the page's own data entity primary key along with the cached selection to the
			// summary-config sync.
			DimMemberOperateHelper.syncSummaryConfig(getView(), dimInfo, this.getModel().getDataEntity().getPkValue());
		}
	}

	/**
	 * 操作执行后
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}

	/**
	 * 导出字段名
	 * @return
	 */
	private String[] exportFieldNames() {
		// Column titles are placed by fixed index in a 30-slot array; slots that are not assigned
		// stay null. The titles are passed to ExcelUtil.createExcelFile together with the rows
		// built in exportFile.
		String[] exportHeadTitle = new String[30];
		exportHeadTitle[0] = ResManager.loadKDString("编码", "DimensionManagerList_8", "tmc-fpm-formplugin");
		exportHeadTitle[1] = ResManager.loadKDString("名称", "DimensionManagerList_9", "tmc-fpm-formplugin");
		exportHeadTitle[2] = ResManager.loadKDString("数据状态", "DimensionManagerList_10", "tmc-fpm-formplugin");
		exportHeadTitle[3] = ResManager.loadKDString("创建人", "DimensionManagerList_11", "tmc-fpm-formplugin");
		exportHeadTitle[8] = ResManager.loadKDString("修改人", "DimensionManagerList_12", "tmc-fpm-formplugin");
		exportHeadTitle[10] = ResManager.loadKDString("使用状态", "DimensionManagerList_14", "tmc-fpm-formplugin");
		exportHeadTitle[11] = ResManager.loadKDString("创建时间", "DimensionManagerList_15", "tmc-fpm-formplugin");
		exportHeadTitle[12] = ResManager.loadKDString("修改时间", "DimensionManagerList_16", "tmc-fpm-formplugin");
		exportHeadTitle[13] = ResManager.loadKDString("层次", "DimensionManagerList_17", "tmc-fpm-formplugin");
		exportHeadTitle[14] = ResManager.loadKDString("长名称", "DimensionManagerList_18", "tmc-fpm-formplugin");
		exportHeadTitle[15] = ResManager.loadKDString("是否叶子", "DimensionManagerList_19", "tmc-fpm-formplugin");
		exportHeadTitle[16] = ResManager.loadKDString("上级", "DimensionManagerList_20", "tmc-fpm-formplugin");
		exportHeadTitle[17] = ResManager.loadKDString("体系", "DimensionManagerList_21", "tmc-fpm-formplugin");
		exportHeadTitle[18] = ResManager.loadKDString("维度类型", "DimensionManagerList_22", "tmc-fpm-formplugin");
		exportHeadTitle[19] = ResManager.loadKDString("备注", "DimensionManagerList_23", "tmc-fpm-formplugin");
		exportHeadTitle[20] = ResManager.loadKDString("是否汇总节点", "DimensionManagerList_24", "tmc-fpm-formplugin");
		exportHeadTitle[21] = ResManager.loadKDString("币别", "DimensionManagerList_25", "tmc-fpm-formplugin");
		return exportHeadTitle;
	}

	/**
	 * 导出
	 */
	private void exportFile() {
		// A window size of -1 keeps every row of the streaming workbook in memory and none is
		// flushed to disk while writing.
		SXSSFWorkbook wb = new SXSSFWorkbook(-1);
		String[] exportFieldNames = exportFieldNames();
		String modelId = this.dimInfo.getModel().getId();
		/**
		 * 先查出组织成员id，再根据id和数据类型加载完整的成员数据
		 */
		DynamicObject[] orgMembers = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(modelId)), new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())});
		List<Object> orgMemIds = Arrays.stream(orgMembers).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		orgMembers = TmcDataServiceHelper.load(orgMemIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
		List<Map<String, Object>> exportFeildEntity = new ArrayList<>(orgMembers.length);
		for (DynamicObject orgMember : orgMembers) {
			// LinkedHashMap keeps the exportFieldNumbers order, so each row's values line up with
			// that field order.
			Map<String, Object> details = new LinkedHashMap<>(exportFieldNumbers.length);
			for (String feild : exportFieldNumbers) {
				details.put(feild, orgMember.get(feild));
			}
			exportFeildEntity.add(details);
		}

		// The file is built under the localized sheet name, written to a temporary file name from
		// ExcelUtil, and the returned address is handed to the view for download.
		String fileUrl = null;
		ExcelUtil.createExcelFile(wb, ResManager.loadKDString("组织维度成员", "DimensionManagerList_33", "tmc-fpm-formplugin"), exportFieldNames, exportFeildEntity);
		try {
			String excelName = ResManager.loadKDString("组织维度成员", "DimensionManagerList_33", "tmc-fpm-formplugin");
			excelName =  ExcelUtil.getTempFilename1(excelName);
			fileUrl = ExcelUtil.writeFile(wb,excelName);

		} catch (Exception ignored) {
		}
		getView().download(fileUrl);
	}

	/**
	 * 删除维度成员
	 */
	private void deleteMem() {
		// Deletes only the selected member's id; refreshMember runs as the callback after the
		// helper finishes.
		DimMemberOperateHelper.deleteMem(getView(), dimInfo, getSelectMemberId(false).getRight(), this::refreshMember);
	}

	/**
	 * 编辑维度
	 */
	private void editDim() {
		// Opens the focused dimension in edit mode as a modal; its close id leads to
		// refreshDimension, so renamed dimensions show up in the tree.
		String id = dimInfo.getDimension().getId();
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("fpm_dimension");
		baseShowParameter.setPkId(id);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		baseShowParameter.setCaption(ResManager.loadKDString("维度-修改", "DimensionManagerList_27", "tmc-fpm-formplugin"));
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setBillStatus(BillOperationStatus.EDIT);
		// The model id and the "formshow" flag are passed as custom parameters for the dimension
		// form to read.
		baseShowParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
		baseShowParameter.setCustomParam("formshow", "true");
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_EDITDIMCLOSE));
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * 启用/禁用
	 *
	 * @param enableOrDisable
	 */
	private void enableOrDisable(String enableOrDisable) {
		// The "enable" or "disable" key is passed unchanged with only the selected member's id;
		// children are not added here.
		DimMemberOperateHelper.enableOrDisable(getView(), dimInfo, enableOrDisable, getSelectMemberId(false).getRight(), this::refreshMember);
	}

	/**
	 * 新增维度
	 */
	private void addNewDim() {
		// Counts the model's dimensions whose dimensionrel is not empty, not a single space and
		// not null.
		QFilter qFilters = new QFilter("bodysystem", "=", Long.valueOf(dimInfo.getModel().getId()));
		qFilters.and(new QFilter("dimensionrel", "!=", "").and("dimensionrel", "!=", " ").and("dimensionrel", "is not null", null));
		// Example: two matching dimensions give 2 >= 3 as false, so the form opens; a third one
		// makes the result true and only the tip below is shown.
		boolean limitReached = TmcDataServiceHelper.load("fpm_dimension", "basedata", new QFilter[]{qFilters}).length >= MAX_DIMENSION_CUSTOM_SIZE;

		if (!limitReached) {
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("fpm_dimension");
			showParameter.setCaption(ResManager.loadKDString("维度-新增", "DimensionManagerList_1", "tmc-fpm-formplugin"));
			showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.ADDNEW);
			CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_ADDDIM);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

		} else {
			getView().showTipNotification(ResManager.loadKDString("除了预置的编报主体、期间、币别维度之外，体系内最多可新增3个可选维度，故当前体系不允许再新增维度，请确认。", "DimensionManagerList_2", "tmc-fpm-formplugin"));
		}
	}

	/**
	 * 系统导入成员
	 */
	private void systemImport() {
		// Builds the import form from the focused dimension's enum: the form id comes from
		// getImportMatedata, and the tree selection parameter is sent as a JSON string keyed by
		// the TreeDataSelectedPluginParam class name.
		String modelId = this.dimInfo.getModel().getId();
		String dimensionId = this.dimInfo.getDimension().getId();
		String dimensionNumber = this.dimInfo.getDimension().getNumber();
		FormShowParameter showParameter = new FormShowParameter();
		DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
		String importMatedata = dimEnums.getImportMatedata();
		showParameter.setFormId(importMatedata);
		showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(DimMemberOperateHelper.getTreeDataParam(this.dimInfo, dimEnums)));
		showParameter.setCustomParam("dimensionId", dimensionId);
		showParameter.setCustomParam("number", dimEnums.getNumber());
		showParameter.setCustomParam("bodysystem", modelId);
		// Closing the import form goes through CLOSE_REFESHMEMBER, so members are reloaded
		// afterwards.
		CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_REFESHMEMBER);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);

	}

	/**
	 * 批量新增期间
	 */
	private void batchAddDim() {
		// Opens the batch-add form for periods; closedCallBack expects a Pair of success flag and
		// message as its return data.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fpm_period_batchadd");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
		showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
		showParameter.setStatus(OperationStatus.ADDNEW);
		CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_BATCHADDPERIOD);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	/**
	 * 新增成员
	 */
	private void addNewMember(String key) {
			// The member form comes from the dimension's member model, not from its number, so
			// dimensions that share a member model open the same form.
			CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_REFESHMEMBER);
			BaseShowParameter showParameter = new BaseShowParameter();
			// 新增单据
			DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(this.dimInfo.getDimension().getMembermodel());
			showParameter.setFormId(dimEnums.getMetadata());
			// A parent is passed only when setMmeberId recorded one; its level plus one becomes
			// the new member's level, e.g. a parent at level 2 gives "3".
			if (this.dimInfo.getMember() != null) {
				showParameter.setCustomParam("id", this.dimInfo.getMember().getId());
				showParameter.setCustomParam("level", String.valueOf(this.dimInfo.getMember().getLevel() + 1));
			}
			showParameter.setCustomParam("dimensionName", this.dimInfo.getDimension().getName());
			showParameter.setCustomParam("memberKey", this.dimInfo.getDimension().getMembermodel());
			showParameter.setCustomParam("bodysystem", this.dimInfo.getModel().getId());
			showParameter.setCustomParam("dimensionNumber", this.dimInfo.getDimension().getNumber());
			// The system-dimension flag is passed as "1" or "0", and "addcontinue" is sent as "0".
			showParameter.setCustomParam("isSysDim", this.dimInfo.getDimension().isSysDimension() ? "1" : "0");
			showParameter.setCustomParam("dimensionId", this.dimInfo.getDimension().getId());
			showParameter.setCustomParam("addcontinue", "0");
			showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), this.dimInfo.getDimension().getName()));

			// Metric, settlement and company members open as a modal; every other dimension opens
			// in a new tab of the main page under the "_submaintab_" target.
			if ("Metric".equals(this.dimInfo.getDimension().getNumber())
					|| DimsionEnums.SETLTMENT.getNumber().equals(this.dimInfo.getDimension().getNumber())
					|| DimsionEnums.COMPANY.getNumber().equals(this.dimInfo.getDimension().getNumber())) {
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
			} else {
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.getOpenStyle().setTargetKey("_submaintab_");
			}
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);

	}

	/**
	 * 刷新维度成员
	 */
	private void refreshMember() {
		DynamicObjectCollection objs = null;
		TreeEntryGrid treeEntry = null;
		// The focused row index is read before the grid is rebuilt, so the same row position is
		// selected again at the end.
		int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRYENTITY);

		treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRYENTITY);
		// Keeps only the expanded node ids that still match a member row, so the expanded state
		// can be restored after the reload.
		List<String> exids = treeEntry.getExpandNodes();
		List<String> exmemberids = new ArrayList<>();
		objs = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		for (DynamicObject obj : objs) {
			String id = obj.getString("id");
			if (exids != null && exids.contains(id)) {
				exmemberids.add(id);
			}
		}
		// Rebuilds the grid from stored data, which drops the expanded state held by the control.
		initMemberTreeNew();
		treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRYENTITY);
		List<String> memberids = new ArrayList<>(exmemberids);
		// Reopens expanded nodes one at a time and re-reads the entries on each pass, so a row
		// index always matches the rows present after earlier child loads. The loop ends when
		// every id is handled or none of the remaining ids is found.
		while (memberids.size() > 0) {
			int row = -1;
			objs = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
			for (int i = 0; i < objs.size(); i++) {
				if (memberids.contains(objs.get(i).getString("id"))) {
					row = i;
					memberids.remove(objs.get(i).getString("id"));
					break;
				}
			}
			if (row < 0) {
				break;
			}
			if (row >= 0) {
				Map<String, Object> map = new HashMap<>();
				map.put("rowkey", row);
				map.put("id", objs.get(row).get("id"));
				treeEntry.loadChildrenData(map);

			}
		}
		List<Integer> rowIndexs = new ArrayList<>();
		objs = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		for (int i = 0; i < objs.size(); i++) {
			if (exmemberids.contains(objs.get(i).getString("id"))) {
				rowIndexs.add(i);
			}
		}
		// Collapses everything first, then expands exactly the rows whose ids were expanded
		// before.
		treeEntry.setCollapse(true);
		treeEntry.expandOne(rowIndexs.stream().mapToInt(p -> p.intValue()).toArray());
		treeEntry.selectRows(focusRowIndex);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// dimInfo is reloaded because the callback runs in a new event; it is cached again at the
		// end.
		dimInfo = getDimManagerInfo();
		switch (evt.getActionId()) {
			case CLOSE_ADDDIM:
			case CLOSE_EDITDIMCLOSE:
				refreshDimension();
				break;
			// 成员新增、修改、系统引入；页签中的成员关闭时无返回数据
			case CLOSE_REFESHMEMBER:
				// Member forms shown in a tab return nothing on close, so a plain reload is done;
				// returned data goes to the helper, which calls refreshMember itself.
				if (evt.getReturnData() == null) {
					refreshMember();
				} else {
					DimMemberOperateHelper.refreshMemberNew(getView(), this, dimInfo, evt, this::refreshMember);
				}
				break;
			case CLOSE_BATCHADDPERIOD:
				// Closing the batch-add form with no return data shows nothing and does not reload
				// members.
				if (evt.getReturnData() != null) {
					Pair<Boolean, String> returnData = (Pair<Boolean, String>) evt.getReturnData();
					// A true left value shows the right-hand message as success, and false shows
					// it as a tip; members are reloaded either way.
					if (returnData.getLeft()) {
						getView().showSuccessNotification(returnData.getRight());
					} else {
						getView().showTipNotification(returnData.getRight());
					}
					refreshMember();
				}
				break;
			// Result of an asynchronous member import; the helper handles the event and reloads
			// members through the callback.
			case "memberAsyncImportCallBack":
				DimMemberOperateHelper.afterMemberAsyncImport(getView(), dimInfo, evt, this::refreshMember);
				break;
			default:
				break;
		}
		cacheDimManagerInfo();
	}

	/**
	 * 维度新增、修改、删除后重建维度树
	 */
	private void refreshDimension() {
		// The tree must be rebuilt before members are reloaded, because rebuilding focuses the
		// first dimension again, and refreshMember loads that dimension's members.
		initLeftDimensionTree();
		refreshMember();
	}


	/**
	 * 加载维度树
	 */
	private void initLeftDimensionTree() {
		dimInfo = getDimManagerInfo();
		String modelId = dimInfo.getModel().getId();
		// Only id, name and number are read for each dimension; dimensions whose basedata is the
		// subject dimension are left out of the tree.
		String selectFields = "id,name,number";
		//查询体系下维度 设置为非科目维度
		List<DynamicObject> dims = DimensionHelper.queryAllDim(String.valueOf(modelId), selectFields,
				new QFilter[]{
						new QFilter("basedata", "!=", DimsionEnums.SUBJECT.getNumber())
				});

		TreeView tree = ((TreeView) this.getView().getControl(TREE_DIM));
		TreeNode root = new TreeNode();
		root.setId("root");
		for (DynamicObject dim : dims) {
			TreeNode dimensionNode = new TreeNode();
			dimensionNode.setId(dim.getString("id"));
			// Node text shows the name with the number in brackets, e.g. name "Org" and number
			// "ORG" give "Org(ORG)"; the row itself is kept as node data.
			dimensionNode.setText(String.format("%s(%s)", dim.getString("name"), dim.getString("number")));
			dimensionNode.setData(dim);
			root.addChild(dimensionNode);
		}
		// All existing nodes are removed before the new root is added, so repeated calls do not
		// duplicate dimensions.
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.expand("root");

		//要设置默认焦点，触发点击事件，刷新成员树
		if(root.getChildren() != null) {
			// Focusing the first dimension and firing its click sets up buttons, the label and the
			// member grid in the same way as a user click; the dimension id is then stored and
			// cached.
			tree.focusNode(root.getChildren().get(0));
			tree.treeNodeClick("root",root.getChildren().get(0).getId());
			dimInfo.setDimension(root.getChildren().get(0).getId());
			cacheDimManagerInfo();
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		// Only a focused node of the dimension tree changes the dimension; a view-tree click keeps
		// the current dimension.
		dimInfo = getDimManagerInfo();
		TreeView tree = (TreeView) treeNodeEvent.getSource();
		TreeView.TreeState state = tree.getTreeState();
		Map<String, Object> focusNode = state.getFocusNode();
		if (null != focusNode && TREE_DIM.equals(tree.getKey())) {
			String dimensionId = focusNode.get("id").toString();
			dimInfo.setDimension(dimensionId);
		}
		// The remembered member is cleared on every click, so a later new-member form gets no
		// parent until setMmeberId records one.
		dimInfo.setMemberNull();
		clickTreeAction(tree);
		cacheDimManagerInfo();
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {

	}

	/**
	 * 组装视图树点击、维度树点击
	 *
	 * @param tree
	 */
	private void clickTreeAction(TreeView tree) {
		// The label is set only for dimension-tree clicks; button visibility and the member grid
		// are refreshed for both trees.
		String key = tree.getKey();
		//维度树
		if (TREE_DIM.equals(key)) {
			setLableName(LABEL_MEMBERNAME, String.format(ResManager.loadKDString("%s维度成员", "DimensionManagerList_4", "tmc-fpm-formplugin"), dimInfo.getDimension().getName()));
		}
		setBtnVissible();
		initMemberTreeNew();


	}

	/**
	 * 查询维度成员
	 */
	private void initMemberTreeNew() {
		// Loads the members of the current dimension into the tree grid, replacing all existing
		// rows.
		getModel();
		dimInfo = getDimManagerInfo();
		String modelId = dimInfo.getModel().getId();
		DimensionInfo dimension = dimInfo.getDimension();
		String memberkey = DimsionEnums.ORG.getNumber();
		if (!EmptyUtil.isEmpty(dimension)) {
			memberkey = dimension.getNumber();
		}

		// The right side of the dimension's entry in btnAndFeildMaps lists the columns shown for
		// it (a custom dimension takes the custom entry). With no dimension chosen, the
		// organization dimension is used.
		List<String> properties = Arrays.asList(getBtnAndFeilds(memberkey).getRight());

		//删除现有的树状数据
		getModel().deleteEntryData(TREE_ENTRYENTITY);
		// Member ids are queried from the dimension's metadata, filtered by model and by dimtype
		// equal to the dimension number, and then loaded in full by id.
		DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(memberkey);
		DynamicObject[] dimMembers = TmcDataServiceHelper.load(dimEnums.getMetadata(), "id", new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(modelId)), new QFilter("dimtype", "=", memberkey)});
		List<Object> dimMemberIds = Arrays.stream(dimMembers).map(DataEntityBase::getPkValue).collect(Collectors.toList());
		dimMembers = TmcDataServiceHelper.load(dimMemberIds.toArray(), EntityMetadataCache.getDataEntityType(dimEnums.getMetadata()));
		// Only the period dimension drops disabled members; other dimensions show disabled members
		// too.
		if (dimEnums == DimsionEnums.PERIOD) {
			//过滤期间的禁用数据
			dimMembers = filterDisableData(dimMembers);
		}
		TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(TREE_ENTRYENTITY);
		//按成员的上下级关系填充树形分录
		TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(dimEnums, getModel(), dimMembers, properties, false);
		treeEntry.setCollapse(Boolean.FALSE); //默认不收起
		// All known columns are hidden first, so columns of the previous dimension do not stay
		// visible.
		getView().setVisible(false, ALLFEILDS);
		getView().setVisible(true, properties.toArray(new String[properties.size()]));
		getView().updateView(TREE_ENTRYENTITY);

		// Row 0 is selected after every load, so member buttons act on the first member until the
		// user picks another.
		treeEntry.selectRows(0);
	}

	private DynamicObject[] filterDisableData(DynamicObject[] dimMembers) {
		// Keeps every member whose enable value differs from the disabled value, including members
		// whose enable is null.
		return Arrays.stream(dimMembers).filter(member -> !BaseEnableEnum.DISABLE.getValue().equals(member.getString("enable"))).toArray(DynamicObject[]::new);
	}



	/**
	 * 缓存体系和左侧维度信息到页面缓存
	 */
	private void cacheDimManagerInfo() {
		// Stored as Base64 under "dimInfo" in the page cache, which getDimManagerInfo reads back.
		getPageCache().put("dimInfo", SerializationUtils.serializeToBase64(dimInfo));
	}

	/**
	 * 获取体系和左侧维度信息
	 *
	 * @return
	 */
	private DimManagerInfo getDimManagerInfo() {
		// Reads in this order: the field if already set in this event, then the cached copy, then
		// a new empty object.
		if (dimInfo != null) {
			return dimInfo;
		}
		String dimInfoStr = getPageCache().get("dimInfo");
		if (dimInfoStr != null) {
			return (DimManagerInfo) SerializationUtils.deSerializeFromBase64(dimInfoStr);
		}
		return new DimManagerInfo();
	}

	/**
	 * @param isContainSon 是否包含下级
	 * @return 左：选中成员的父级成员id 右 选中成员的id集合(包含选中成员的下级成员)
	 */
	private Pair<String, Long[]> getSelectMemberId(boolean isContainSon) {
		// Returns the selected member's parent id as a string and the selected member's id,
		// followed by its direct children when isContainSon is true. Example: a selected member 10
		// under parent 5 with children 11 and 12 gives ("5", [10, 11, 12]); grandchildren are not
		// included.
		List<Long> selectMems = new ArrayList<>();
		int[] selectRows = getSelectRows();
		DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREE_ENTRYENTITY);
		// An empty grid yields parent "0" and no ids, which callers read as nothing to act on.
		if (dyc.isEmpty()) {
			return Pair.of("0", new Long[0]);
		}
		long selectMemId = dyc.get(selectRows[0]).getLong("id");
		String selectParentId = dyc.get(selectRows[0]).getString("parentid");
		selectMems.add(selectMemId);
		if (isContainSon) {
			dyc.stream().filter(v -> v.getLong("parentid") == selectMemId).forEach(v -> selectMems.add(v.getLong("id")));
		}
		return Pair.of(selectParentId, selectMems.toArray(new Long[selectMems.size()]));
	}

	/**
	 * 获取选中的行，无选中时默认选中第一行
	 *
	 * @return
	 */
	private int[] getSelectRows() {
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRYENTITY);
		// Returns the grid's selected row indexes.
		int[] selectRows = treeEntry.getSelectRows();
		// With no selection, row 0 is both selected in the grid and returned, so callers always
		// get at least one row; getSelectMemberId returns no member when the entry is empty.
		if (selectRows == null || selectRows.length == 0) {
			treeEntry.selectRows(0);
			selectRows = new int[]{0};
		}
		return selectRows;
	}

	/**
	 * 设置成员id
	 */
	private void setMmeberId() {
		// Records the first selected member as the parent for a new member.
		dimInfo = getDimManagerInfo();
		Pair<String, Long[]> selectMemberId = getSelectMemberId(false);
		Long[] selectMemberIdArr = selectMemberId.getRight();
		if (selectMemberIdArr.length > 0) {
			String parentId = selectMemberId.getLeft();
			//如果不是根节点
			if (!("0").equals(parentId)) {
				//选中的节点
				dimInfo.setMember(String.valueOf(selectMemberIdArr[0]));
			}
		}

	}

	/**
	 * 根据维度类型，设置可见的btn按钮，
	 */
	private void setBtnVissible() {
		//设置所有按钮不可见
		getView().setVisible(Boolean.FALSE, ALLBTNKEYS);
		// Each button has a separator keyed SEQ plus the button key; these are hidden along with
		// the buttons.
		List<String> unShowSeq = Arrays.stream(ALLBTNKEYS).map(v -> SEQ + v).collect(Collectors.toList());
		getView().setVisible(Boolean.FALSE, unShowSeq.toArray(new String[unShowSeq.size()]));
		//显示此维度需显示的btn按钮
		String[] showBtns = getBtnAndFeilds(dimInfo.getDimension().getNumber()).getLeft();
		getView().setVisible(Boolean.TRUE, showBtns);
		List<String> showSeq = Arrays.stream(showBtns).map(v -> SEQ + v).collect(Collectors.toList());
		// The first shown button gets no leading separator, so for the period dimension only the
		// separators before enable and disable become visible.
		showSeq.remove(0);
		getView().setVisible(Boolean.TRUE, showSeq.toArray(new String[showSeq.size()]));
	}

	/**
	 * 维度的按钮与显示字段，未预置的维度按自定义维度处理
	 */
	private Pair<String[], String[]> getBtnAndFeilds(String dimensionNumber) {
		// Any dimension number missing from the map falls back to the CUSTOM entry.
		return btnAndFeildMaps.getOrDefault(dimensionNumber, btnAndFeildMaps.get(DimsionEnums.CUSTOM.getNumber()));
	}

	/**
	 * 设置维度名称
	 *
	 * @param key
	 * @param name
	 */
	private void setLableName(String key, String name) {
		// Sets the text of the label with the given control key.
		Label label = (Label) this.getControl(key);
		label.setText(name);
	}

	/**
	 * 成员分录中超链接点击
	 *
	 * @param paramHyperLinkClickEvent
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
		// Clicking a member's link opens that member's record in edit mode as a modal, using the
		// form of the dimension's member model.
		dimInfo = getDimManagerInfo();
		DynamicObject row = this.getModel().getEntryRowEntity(TREE_ENTRYENTITY, paramHyperLinkClickEvent.getRowIndex());
		DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimInfo.getDimension().getMembermodel());
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(dimEnums.getMetadata());
		showParameter.setPkId(row.get("id"));
		showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionManagerList_3", "tmc-fpm-formplugin"), dimInfo.getDimension().getName()));
		showParameter.setCustomParam("bodysystem", dimInfo.getModel().getId());
		showParameter.setCustomParam("dimensionNumber", dimInfo.getDimension().getNumber());
		showParameter.setCustomParam("dimensionId", dimInfo.getDimension().getId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.EDIT);
		// Closing the edit form goes through CLOSE_REFESHMEMBER, so the grid reloads with the
		// saved values.
		showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_REFESHMEMBER));
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns the metadata form id of the focused dimension, taken from its number; upOrDownMember
	 * uses it to load the siblings whose serial numbers it changes.
	 */
	private String getSelectDimName() {
		String dimensionNumber = dimInfo.getDimension().getNumber();
		DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(dimensionNumber);
		return dimEnums.getMetadata();

	}

}
