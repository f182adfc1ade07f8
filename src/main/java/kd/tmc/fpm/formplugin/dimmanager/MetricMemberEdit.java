/*
 * Edits a metric dimension member and makes metric type, use and data type required. The use and
 * data-type combos are narrowed by the metric type, and a modal calculation-formula editor writes
 * its result back through the close callback. A new member takes its number, body system and
 * metric dimension from the parent view's page cache, and an existing one has its basic-info panel
 * locked when enabled or preset. Saving is blocked once the body system already holds 20 other
 * non-preset metric members.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberUseTypeEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 度量维度成员编辑
 */
public class MetricMemberEdit extends AbstractBasePlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("computeformula");
	}

	@Override
	public void initialize() {
		super.initialize();
		FieldEdit fieldEdit = (FieldEdit) getControl("metrictype");
		fieldEdit.setMustInput(true);
		FieldEdit metricUse = (FieldEdit) getControl("metricuse");
		metricUse.setMustInput(true);
		FieldEdit dataType = (FieldEdit) getControl("metricdatatype");
		dataType.setMustInput(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getAndSetSysId();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// For a new member both combos are built from whatever metric type is current, then data
		// type is defaulted to money and dimtype to the metric dimension.
		if (OperationStatus.ADDNEW == status) {
			// 处理度量用途值集
			handleMetricUseComboList();
			//处理度量数据，根据度量类型处理
            handleMetricDataType();

			this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
			this.getModel().setValue("dimtype", DimsionEnums.METRIC.getNumber());
		}

		if (OperationStatus.EDIT == status) {
			// 启用状态下禁用基本信息编辑
			boolean enable = BaseEnableEnum.ENABLE.getValue().equals(getModel().getValue("enable"));
			if (enable) {
				getView().setEnable(Boolean.FALSE, "flexpanelap1");
			} else {
				//预置成员禁用基本信息编辑
                Boolean isPreset = (Boolean) this.getModel().getValue("preset");
                if (isPreset) {
                    getView().setEnable(Boolean.FALSE, "flexpanelap1");
                }
			}
		}

		// Clearing the changed flag keeps the values written during binding from counting as user
		// edits.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is inspected, and a write of an equal value is ignored so
		// the combos are not rebuilt needlessly.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		boolean valueEqual = Objects.equals(newValue, oldValue);
		if (valueEqual) {
			return;
		}

		switch (key) {
		// Changing the metric type rebuilds the use options and resets the data type, so an
		// earlier choice may no longer be offered.
		case "metrictype":
			//处理度量用途值集
            handleMetricUseComboList();
            //处理度量数据，根据度量类型处理
            handleMetricDataType();
			break;

		default:
			break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased before matching, so the control key is compared
		// case-insensitively.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "computeformula":
			// 获取参数
			DynamicObject systemObject = (DynamicObject) getModel().getValue("bodysystem");
			Map<String, Object> params = new HashMap<>();
			params.put("model", systemObject.getPkValue());
			params.put("expression", getModel().getValue("computeformulavalue_tag"));
			params.put("expressiondesc", getModel().getValue("computeformula"));
			// 构建参数SHOW form
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("fpm_valueformulaconfig");
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "computeformula"));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCaption(ResManager.loadKDString("计算公式编辑", "MetricMemberEdit_00", "tmc-fpm-formplugin"));
			formShowParameter.setCustomParams(params);
			getView().showForm(formShowParameter);

			break;

		default:
			break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "computeformula":
			// 计算公式回调
			handleValueFormulaCallback(closedCallBackEvent);
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getModel().setDataChanged(getModel().getDataChanged());
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 度量新增数量不能超过20
        boolean isSave =  "save".equals(operateKey);
        if (isSave){
            DynamicObject sys = (DynamicObject) getModel().getValue("bodysystem");
            QFilter filter = new QFilter("bodysystem", "=", sys.getPkValue());
            filter.and(new QFilter("preset", "=", false));
            filter.and(new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()));
            filter.and(new QFilter("id", "!=", getModel().getDataEntity().getPkValue()));
            int count = TmcDataServiceHelper.count("fpm_member", new QFilter[]{filter});
            if(count >= 20){
                getView().showErrorNotification(ResManager.loadKDString("新增度量及指标记录失败，当前体系下非预置指标数量不可超过20个，请确认。", "MetricMemberEdit_01", "tmc-fpm-formplugin"));
                args.setCancel(true);
            }
        }

    }

	/**
	 * 获取并设置其他属性
	 */
	private boolean getAndSetSysId() {
        // Returns true only when a parent view exists but its cache has no "bodysystem.id";
        // otherwise it returns false, including when there is no parent view.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            // 设置编号为上层页面传过来的编号
            String metricNumber = parentView.getPageCache().get("MetricNumber");
            getModel().setValue("number", metricNumber);

            String modelId = parentView.getPageCache().get("bodysystem.id");
            if (modelId == null) {
                return true;
            }

            // 设置模式id
            if (modelId.contains("[")) {
                // The cached id may be a bracketed list: brackets are stripped, the text is split
                // on commas and the first trimmed entry is kept, so "[101, 102]" yields "101".
                String modelIdArr[] = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysystem", modelId);

            // 设置维度id
            DynamicObject[] metricDim = BusinessDataServiceHelper.load("fpm_dimension", "id",
                new QFilter[] { new QFilter("bodysystem", "=", Long.valueOf(modelId)),
                    new QFilter("basedata", "=", DimsionEnums.METRIC.getNumber()) });
            // The dimension is the first fpm_dimension row of that body system whose basedata
            // equals the metric number; the id must parse as a long.
            getModel().setValue("dimension", metricDim[0].getPkValue());

        }
        return false;
    }

	/**
	 * 根据指标类型动态处理值集
	 */
	private void handleMetricUseComboList() {
		ComboEdit metricUse = (ComboEdit) getControl("metricuse");

		// Both select and analyse are offered until a known metric type narrows them: base metrics
		// keep only analyse, analysis metrics keep only select, and any other or unresolved type
		// leaves both.
		List<ComboItem> comboItems = new ArrayList<>();
		// 默认项
		comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.SELECT));
		comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.ANALYSE));

		metricUse.setComboItems(comboItems);

		MetricMemberTypeEnum memberType = getMetricMemberTypeEnum();
		if (memberType == null) {
			return;
		}
		// 基础指标只有分析，分析指标只有筛选
		if (MetricMemberTypeEnum.BASE == memberType) {
			comboItems.clear();
			comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.ANALYSE));
			metricUse.setComboItems(comboItems);
		} else if (MetricMemberTypeEnum.ANALYSE == memberType) {
			comboItems.clear();
			comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.SELECT));
			metricUse.setComboItems(comboItems);
		}
	}

	/**
	 * 获取指标类型
	 */
	private MetricMemberTypeEnum getMetricMemberTypeEnum() {

		// An unset value becomes the text "null" through String.valueOf before the code lookup.
		return MetricMemberTypeEnum
				.getEnumByCode(String.valueOf(getModel().getValue("metrictype")));

	}

	/**
	 * 根据指标类型动态处理度量数据集
	 */
	private void handleMetricDataType() {
		ComboEdit metricUse = (ComboEdit) getControl("metricdatatype");

		// Base metrics may only use money, while analysis metrics get the full data-type list;
		// either way the value is reset to money. An unresolved type leaves combo and value
		// unchanged.
		MetricMemberTypeEnum memberType = getMetricMemberTypeEnum();
		if (memberType == null) {
			return;
		}
		if (MetricMemberTypeEnum.BASE == memberType) {
			List<ComboItem> comboItems = new ArrayList<>();
			comboItems.add(MetricMemberDataTypeEnum.convertCombo(MetricMemberDataTypeEnum.MONEY));
			metricUse.setComboItems(comboItems);
			// Refreshing before and after setting the value shows the new option list and then the
			// reset money value.
			getView().updateView("metricdatatype");
			this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
			getView().updateView("metricdatatype");

		} else if (MetricMemberTypeEnum.ANALYSE == memberType) {
			List<ComboItem> comboItems = new ArrayList<>(MetricMemberDataTypeEnum.convertComboList());
			metricUse.setComboItems(comboItems);

			getView().updateView("metricdatatype");
			this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
			getView().updateView("metricdatatype");

		}

	}

	/**
	 * 处理计算公式回调
	 */
	private void handleValueFormulaCallback(ClosedCallBackEvent closedCallBackEvent) {
		Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
		// MapUtils.isEmpty treats a null map like an empty one, so a form closed without data
		// leaves the formula unchanged.
		if (MapUtils.isEmpty(returnData)) {
			return;
		}
		// Only the description and the tag field are written here.
		getModel().setValue("computeformula",returnData.get("expressiondesc"));
		getModel().setValue("computeformulavalue_tag", returnData.get("expression"));
	}

}
