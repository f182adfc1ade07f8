/*
 * Edits a report cycle together with a report type. The options of the orgreporttype combo are
 * derived from orgreportcycle; they are rebuilt after binding and again whenever the cycle
 * changes. Once a record has been saved (its id is not 0), both fields are locked. A successful
 * save notifies the parent and closes the form.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

/**
 * <p>
 * 填报周期与填报类型设置（动态表单）
 */
public class OrgReportTypeEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The options are rebuilt on every bind, so an existing record's cycle gets its matching
        // type list before the fields are locked.
        buildOrgReportTypeValue();

        Object value = this.getModel().getValue("id");
        // New records have id 0L. Any other value, including null, disables both fields.
        if (!Long.valueOf(0).equals(value)) {
            this.getView().setEnable(false, new String[]{"orgreportcycle", "orgreporttype"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        // Only a cycle change rebuilds the type options.
        if ("orgreportcycle".equals(key)) {
            buildOrgReportTypeValue();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only the save operation is handled.
        switch (operateKey) {
            case "save":
                // A failed save leaves the form open.
                if (args.getOperationResult().isSuccess()) {
                    // The success message is shown on the parent view because this form closes
                    // right afterwards.
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "OrgReportTypeEdit_2", "tmc-fpm-formplugin", new Object[0]));
                    this.getView().close();
                }
                break;
        }
    }

    /**
     * 根据填报周期构造填报类型
     */
    private void buildOrgReportTypeValue() {
        Object cycleValueObj = this.getModel().getValue("orgreportcycle");
        ComboEdit orgReportType = (ComboEdit) this.getView().getControl("orgreporttype");
        List<ComboItem> typeItemList = new ArrayList<>();

        // Allowed types per cycle: month gives week, ten and day; week or ten gives day; quarter
        // gives month; halfyear gives month and quarter; year gives month, quarter and halfyear.
        // Any other or null cycle leaves an empty list.
        if (OrgReportTypeCycleEnum.MONTH.getValue().equals(cycleValueObj)) {
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.WEEK.getName()),
                    OrgReportTypeEnum.WEEK.getValue()));

            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.TEN.getName()),
                    OrgReportTypeEnum.TEN.getValue()));

            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.DAY.getName()),
                    OrgReportTypeEnum.DAY.getValue()));

        } else if (OrgReportTypeCycleEnum.WEEK.getValue().equals(cycleValueObj) ||
                OrgReportTypeCycleEnum.TEN.getValue().equals(cycleValueObj)) {
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.DAY.getName()),
                    OrgReportTypeEnum.DAY.getValue()));

        } else if (OrgReportTypeCycleEnum.QUARTER.getValue().equals(cycleValueObj)) {
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.MONTH.getName()),
                    OrgReportTypeEnum.MONTH.getValue()));

        } else if (OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(cycleValueObj)) {
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.MONTH.getName()),
                    OrgReportTypeEnum.MONTH.getValue()));
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.QUARTER.getName()),
                    OrgReportTypeEnum.QUARTER.getValue()));

        } else if (OrgReportTypeCycleEnum.YEAR.getValue().equals(cycleValueObj)) {
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.MONTH.getName()),
                    OrgReportTypeEnum.MONTH.getValue()));
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.QUARTER.getName()),
                    OrgReportTypeEnum.QUARTER.getValue()));
            typeItemList.add(new ComboItem(new LocaleString(OrgReportTypeEnum.HALFYEAR.getName()),
                    OrgReportTypeEnum.HALFYEAR.getValue()));
        }
        // The combo's items are replaced outright with the list built above, which may be empty.
        orgReportType.setComboItems(typeItemList);
    }
}
