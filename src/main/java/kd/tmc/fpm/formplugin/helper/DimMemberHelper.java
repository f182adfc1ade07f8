/*
 * Opens the modal tree-selection form fpm_treedataselect in app fpm so that members of one
 * dimension of a model can be picked. Each entry point builds a QFilter on bodysystem plus either
 * a specific dimension id or the dimension type number. It packs that filter, in serialized form,
 * together with the member entity, the preselected ids, the cascade type and the selection type
 * into a TreeDataSelectedPluginParam, which travels as JSON. A CloseCallBack bound to the calling
 * plugin and a key carries the choice back to the caller. The parameter-object overload is filled
 * through MemberTreeCustomParamBuilder and adds an enable list, an optional enable filter and a
 * hook on the show parameters.
 */
package kd.tmc.fpm.formplugin.helper;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

public class DimMemberHelper {

	/**
	 * Delegates to the full overload with 0L as dimension id. Whether the dimension-id or the
	 * dimension-type branch is then taken depends on how EmptyUtil.isNoEmpty judges 0L.
	 */
	public static void buildMemberTreeCustomF7(DimsionEnums dimType, Long modelId, AbstractFormPlugin view, String key,
											   List<Object> selectedIds, TreeDataSelectedCascadeType treeDataSelectedCascadeType,
											   TreeDataSelectedType treeDataSelectedType) {
		buildMemberTreeCustomF7(dimType, modelId, view, key, selectedIds, treeDataSelectedCascadeType, treeDataSelectedType, 0L);
	}

	/**
	 * Always limits members to enable = "1" and sets no enable list on the left tree. A non-empty
	 * dimensionId narrows the members to that dimension; otherwise the dimension type number is
	 * used.
	 */
	public static void buildMemberTreeCustomF7(DimsionEnums dimType, Long modelId, AbstractFormPlugin view, String key,
											   List<Object> selectedIds, TreeDataSelectedCascadeType treeDataSelectedCascadeType,
											   TreeDataSelectedType treeDataSelectedType,Long dimensionId) {
		QFilter leftQFilter = new QFilter("bodysystem", "=", modelId);
		leftQFilter.and(new QFilter("enable", "=", "1"));
		if(EmptyUtil.isNoEmpty(dimensionId)){
			leftQFilter= leftQFilter.and(new QFilter("dimension", "=", dimensionId));
		}else{
			leftQFilter= leftQFilter.and(new QFilter("dimtype", "=", dimType.getNumber()));
		}

		TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
		// Both trees read the same entity, taken from the dimension enum's metadata.
		pluginData.setLeftTreeEntityName(dimType.getMetadata());
		pluginData.setRightTreeEntityName(dimType.getMetadata());
		// The filter is stored as a serialized string inside the JSON payload, not as a live
		// object.
		pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
		pluginData.setRightPkList(selectedIds);
		pluginData.setLeftCascadeType(treeDataSelectedCascadeType);
		pluginData.setTreeDataSelectedType(treeDataSelectedType);
		pluginData.setTitle(getTitle(modelId,dimType,dimensionId));
		// Both trees link nodes to their parents through the parent.id property.
		pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
		pluginData.getRightTreeProp().setParentIdPropName("parent.id");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fpm_treedataselect");
		showParameter.setAppId("fpm");
		// The payload is stored under the fully qualified class name of
		// TreeDataSelectedPluginParam.
		showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
		// The key is what the calling plugin receives in its close callback, so it tells which F7
		// produced the returned selection.
		showParameter.setCloseCallBack(new CloseCallBack(view, key));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.getView().showForm(showParameter);
	}

	/**
	 * Organization, currency, period and subject dimensions use the enum's own name. Other
	 * dimensions query one fpm_dimension row of the model, by id when dimensionId is non-empty or
	 * by basedata equal to the type number otherwise. When no row is found, the title falls back
	 * to the enum name.
	 */
	private static String getTitle(Long modelId,DimsionEnums dimEnum,Long dimensionId){
		if (dimEnum == DimsionEnums.ORG || dimEnum==DimsionEnums.CURRENCY
				|| dimEnum==DimsionEnums.PERIOD || dimEnum==DimsionEnums.SUBJECT){
			return dimEnum.getName();
		}
		// A single argument is joined, so the field list is simply "id,name,number".
		String selectFields = String.join(",", "id,name,number");
		QFilter qFilter = new QFilter("bodysystem", "=", modelId);
		if(EmptyUtil.isNoEmpty(dimensionId)){
			qFilter.and("id","=",dimensionId);
		}else{
			qFilter.and("basedata", "=", dimEnum.getNumber());
		}
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_dimension", selectFields, new QFilter[]{qFilter});
		if(EmptyUtil.isEmpty(dynamicObject)){
			return dimEnum.getName();
		}
		return dynamicObject.getString("name");
	}

	/**
	 * Unlike the positional overloads, this one adds enable = "1" only when filterDisable is true
	 * and passes enableSelectedIds as the left tree's enable list.
	 */
	public static void buildMemberTreeCustomF7(MemberTreeCustomParam memberTreeCustomParam){
		DimsionEnums dimensionEnum = memberTreeCustomParam.getDimensionEnum();
		QFilter leftQFilter = new QFilter("bodysystem", "=", memberTreeCustomParam.getModelId());
		if(EmptyUtil.isNoEmpty(memberTreeCustomParam.getDimensionId())){
			leftQFilter.and("dimension", "=", memberTreeCustomParam.getDimensionId());
		}else{
			leftQFilter.and(new QFilter("dimtype", "=", dimensionEnum.getNumber()));
		}
		// With filterDisable false, disabled members are listed too.
		if(memberTreeCustomParam.isFilterDisable()){
			leftQFilter = leftQFilter.and("enable", "=", "1");
		}
		TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
		pluginData.setLeftTreeEntityName(dimensionEnum.getMetadata());
		pluginData.setRightTreeEntityName(dimensionEnum.getMetadata());
		pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
		pluginData.setLeftEnablePkList(memberTreeCustomParam.getEnableSelectedIds());
		pluginData.setRightPkList(memberTreeCustomParam.getSelectedIds());
		pluginData.setLeftCascadeType(memberTreeCustomParam.getTreeDataSelectedCascadeType());
		pluginData.setTreeDataSelectedType(memberTreeCustomParam.getTreeDataSelectedType());
		pluginData.setTitle(getTitle(memberTreeCustomParam.getModelId(),dimensionEnum,memberTreeCustomParam.getDimensionId()));
		pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
		pluginData.getRightTreeProp().setParentIdPropName("parent.id");
		AbstractFormPlugin plugin = memberTreeCustomParam.getPlugin();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fpm_treedataselect");
		showParameter.setAppId("fpm");
		showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
		showParameter.setCloseCallBack(new CloseCallBack(plugin, memberTreeCustomParam.getKey()));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The hook runs after the modal style and callback are set, so a caller can override any
		// of them before showForm.
		Consumer<FormShowParameter> applyFunction = memberTreeCustomParam.getApplyFunction();
		if(Objects.nonNull(applyFunction)) {
			//调用方对显示参数的自定义处理
			applyFunction.accept(showParameter);
		}
		plugin.getView().showForm(showParameter);
	}

	public static MemberTreeCustomParamBuilder memberTreeCustomParamBuilder(){
		return new MemberTreeCustomParamBuilder();
	}



	/**
	 * 成员树 F7 参数
	 */
	public static class MemberTreeCustomParam {
		/**
		 * Gives the member entity through its metadata and, when no dimension id is set, the
		 * dimtype value used in the filter.
		 */
		private DimsionEnums dimensionEnum;

		/**
		 * When non-empty, selects the single dimension used by both the member filter and the
		 * title lookup.
		 */
		private Long dimensionId;
		private Long modelId;
		private AbstractFormPlugin plugin;
		private String key;
		private List<Object> selectedIds;
		/**
		 * Handed to the left tree as its enable list; only the parameter-object path reads it.
		 */
		private List<Object> enableSelectedIds;
		private TreeDataSelectedCascadeType treeDataSelectedCascadeType;
		private TreeDataSelectedType treeDataSelectedType;
		/**
		 * True adds an enable = "1" condition, so disabled members are hidden.
		 */
		private boolean filterDisable;
		/**
		 * Optional hook that receives the FormShowParameter just before the form opens; null skips
		 * it.
		 */
		private Consumer<FormShowParameter> applyFunction;

		public MemberTreeCustomParam() {
		}

		/**
		 * Argument order differs from field order: dimensionId and enableSelectedIds come last,
		 * matching the call in the builder's build.
		 */
		public MemberTreeCustomParam(DimsionEnums dimensionEnum, Long modelId, AbstractFormPlugin plugin, String key, List<Object> selectedIds,
									 TreeDataSelectedCascadeType treeDataSelectedCascadeType, TreeDataSelectedType treeDataSelectedType,
									 boolean filterDisable,Consumer<FormShowParameter> applyFunction,Long dimensionId,List<Object> enableSelectedIds) {
			this.dimensionEnum = dimensionEnum;
			this.modelId = modelId;
			this.plugin = plugin;
			this.key = key;
			this.selectedIds = selectedIds;
			this.treeDataSelectedCascadeType = treeDataSelectedCascadeType;
			this.treeDataSelectedType = treeDataSelectedType;
			this.filterDisable = filterDisable;
			this.applyFunction=applyFunction;
			this.dimensionId=dimensionId;
			this.enableSelectedIds=enableSelectedIds;
		}

		public DimsionEnums getDimensionEnum() {
			return dimensionEnum;
		}

		public void setDimensionEnum(DimsionEnums dimensionEnum) {
			this.dimensionEnum = dimensionEnum;
		}

		public Long getModelId() {
			return modelId;
		}

		public void setModelId(Long modelId) {
			this.modelId = modelId;
		}

		public AbstractFormPlugin getPlugin() {
			return plugin;
		}

		public void setPlugin(AbstractFormPlugin plugin) {
			this.plugin = plugin;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public List<Object> getSelectedIds() {
			return selectedIds;
		}

		public void setSelectedIds(List<Object> selectedIds) {
			this.selectedIds = selectedIds;
		}

		public List<Object> getEnableSelectedIds() {
			return enableSelectedIds;
		}

		public void setEnableSelectedIds(List<Object> enableSelectedIds) {
			this.enableSelectedIds = enableSelectedIds;
		}

		public TreeDataSelectedCascadeType getTreeDataSelectedCascadeType() {
			return treeDataSelectedCascadeType;
		}

		public void setTreeDataSelectedCascadeType(TreeDataSelectedCascadeType treeDataSelectedCascadeType) {
			this.treeDataSelectedCascadeType = treeDataSelectedCascadeType;
		}

		public TreeDataSelectedType getTreeDataSelectedType() {
			return treeDataSelectedType;
		}

		public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
			this.treeDataSelectedType = treeDataSelectedType;
		}

		public boolean isFilterDisable() {
			return filterDisable;
		}

		public void setFilterDisable(boolean filterDisable) {
			this.filterDisable = filterDisable;
		}

		public Consumer<FormShowParameter> getApplyFunction() {
			return applyFunction;
		}

		public void setApplyFunction(Consumer<FormShowParameter> applyFunction) {
			this.applyFunction = applyFunction;
		}

		public Long getDimensionId() {
			return dimensionId;
		}

		public void setDimensionId(Long dimensionId) {
			this.dimensionId = dimensionId;
		}
	}


	/**
	 * Fluent builder in which each setter returns the same builder so calls chain. Fields never
	 * set stay null, or false for filterDisable.
	 */
	public static class MemberTreeCustomParamBuilder{
		private DimsionEnums dimensionEnum;
		private Long dimensionId;
		private Long modelId;
		private AbstractFormPlugin plugin;
		private String key;
		private List<Object> selectedIds;
		private List<Object> enableSelectedIds;
		private TreeDataSelectedCascadeType treeDataSelectedCascadeType;
		private TreeDataSelectedType treeDataSelectedType;
		private boolean filterDisable;
		private Consumer<FormShowParameter> applyFunction;


		public MemberTreeCustomParamBuilder dimensionEnum(DimsionEnums dimensionEnum){
			this.dimensionEnum=dimensionEnum;
			return this;
		}

		public MemberTreeCustomParamBuilder dimensionId(Long dimensionId) {
			this.dimensionId = dimensionId;
			return this;
		}

		public MemberTreeCustomParamBuilder modelId(Long modelId){
			this.modelId=modelId;
			return this;
		}
		public MemberTreeCustomParamBuilder plugin(AbstractFormPlugin plugin){
			this.plugin=plugin;
			return this;
		}
		public MemberTreeCustomParamBuilder key(String key){
			this.key=key;
			return this;
		}

		public MemberTreeCustomParamBuilder selectedIds(List<Object> selectedIds){
			this.selectedIds=selectedIds;
			return this;
		}
		public MemberTreeCustomParamBuilder enableSelectedIds(List<Object> enableSelectedIds){
			this.enableSelectedIds=enableSelectedIds;
			return this;
		}

		public MemberTreeCustomParamBuilder treeDataSelectedCascadeType(TreeDataSelectedCascadeType treeDataSelectedCascadeType){
			this.treeDataSelectedCascadeType=treeDataSelectedCascadeType;
			return this;
		}
		public MemberTreeCustomParamBuilder treeDataSelectedType(TreeDataSelectedType treeDataSelectedType){
			this.treeDataSelectedType=treeDataSelectedType;
			return this;
		}
		public MemberTreeCustomParamBuilder filterDisable(boolean filterDisable){
			this.filterDisable=filterDisable;
			return this;
		}

		public MemberTreeCustomParamBuilder applyFunction(Consumer<FormShowParameter> applyFunction) {
			this.applyFunction = applyFunction;
			return this;
		}

		/**
		 * Creates a new parameter object from the current values; the lists and the hook are
		 * passed by reference, not copied.
		 */
		public MemberTreeCustomParam build(){
			return new MemberTreeCustomParam( dimensionEnum,  modelId,   plugin,   key,   selectedIds,
					 treeDataSelectedCascadeType,   treeDataSelectedType,   filterDisable,   applyFunction,dimensionId,enableSelectedIds);
		}

	}
}
