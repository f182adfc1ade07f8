/*
 * Fills a dialog's detail control basis choices and hands the dialog's whole data back to the
 * caller. After data binding, it reads the "bodysys" custom parameter and loads that fund plan
 * system's dimensions. It then drops unwanted ones and puts one combo item per remaining dimension
 * into "detailcontrolbasis", with each value built by getValue. Clicking OK serializes the form's
 * data entity to JSON, returns it to the parent view and closes the dialog.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

import org.apache.commons.collections.CollectionUtils;

/**
 * 批量设置控制方式 插件
 */
public class BatchSetEdit extends AbstractBasePlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.initDetailControlBasis();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "btnok":
			this.returnDataToParent();
			break;
		default:
			break;
		}
	}
	
	private void returnDataToParent() {
		DynamicObject dynamicObject = this.getModel().getDataEntity();
		if (Objects.isNull(dynamicObject)) {
			return;
		}
		// The parent gets the full data entity as a JSON string, not just the chosen combo value,
		// and the close runs only after the data has been returned.
		getView().returnDataToParent(SerializationUtils.toJsonString(dynamicObject));
		this.getView().invokeOperation("close");
	}
	
	
	private void initDetailControlBasis() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long bodySysPkValue = (Long) formShowParameter.getCustomParam("bodysys");
		// Without a system id nothing is loaded and the combo's items are left as they were.
		if (EmptyUtil.isEmpty(bodySysPkValue)) {
			return;
		}
		DimensionRepository dimensionRepository = new DimensionRepository();
		FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(bodySysPkValue);
		List<Dimension> dimensionList;
		// The assignment inside the condition runs only when the system exists, so dimensionList
		// is always set past this check; a missing system or an empty dimension list leaves the
		// combo unchanged.
		if (Objects.isNull(fundPlanSystem) || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
			return;
		}
		//设置明细控制基准
		ComboEdit detailControlBasis
			= (ComboEdit) this.getControl("detailcontrolbasis");
		List<ComboItem> detailControlBasisComboItemList 
			= new ArrayList<ComboItem>(dimensionList.size());
		for (Dimension dimension : dimensionList) {
			DimensionType dimType = dimension.getDimType();
			//去除排除的维度类型及指标维
			if (ControlWayConfigEdit.RULE_OUT_DIMENSION_TYPE.contains(dimType)
					|| dimType.isMetric()) {
				// Types in the exclusion set held by ControlWayConfigEdit and metric types never
				// become options.
				continue;
			}
			//去除不可见及金额、日期类型的明细维
			if (dimType == DimensionType.DETAILDIM)  {
				// Only detail dimensions face these extra checks: hidden ones and those whose
				// members are amounts or dates are skipped, while other types pass straight
				// through.
				if (!dimension.isVisible()) {
					continue;
				}
				MemberType memberType = dimension.getMemberType();
				if (memberType == MemberType.AMOUNT
						|| memberType == MemberType.DATE) {
					continue;
				}
			}
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(dimension.getName()));
			comboItem.setValue(this.getValue(dimension));
			detailControlBasisComboItemList.add(comboItem);
		}
		detailControlBasis
			.setComboItems(detailControlBasisComboItemList);
	}
	
	/**
	 * Builds an option value as type number, "#", then dimension id; a detail dimension takes its
	 * number from its detail dimension type instead. For example, type number "X" and id 42 give
	 * "X#42".
	 */
	private String getValue(Dimension dimension) {
		DimensionType dimType = dimension.getDimType();
		StringBuilder sb = new StringBuilder();
		if (DimensionType.DETAILDIM != dimType) {
			sb.append(dimType.getNumber())
				.append("#")
				.append(dimension.getId());
		} else {
			sb.append(dimension.getDetailDimType().getNumber())
				.append("#")
				.append(dimension.getId());
		}
		return sb.toString();
	}
}
