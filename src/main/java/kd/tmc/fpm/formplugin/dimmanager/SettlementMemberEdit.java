/*
 * Prepares new settlement-method dimension members. When a record is created it fills the system,
 * dimension type, order and dimension, and it narrows the parent-member picker to members of the
 * same system and dimension type. The picker filter is attached when listeners are registered but
 * is evaluated only when the picker opens.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 性质：结算方式编辑插件
 */
public class SettlementMemberEdit extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initDimMemberF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
        }
    }

    private void initData(){
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // System and dimension come from the custom parameters set by the form that opened this
        // one.
        this.getModel().setValue("bodysystem", fsp.getCustomParam("bodysystem"));

        this.getModel().setValue("dimtype", DimsionEnums.SETLTMENT.getNumber());
        //新增成员的次序取纳秒值
        this.getModel().setValue("serial", System.nanoTime());
        this.getModel().setValue("dimension", fsp.getCustomParam("dimensionId"));

    }

    protected void initDimMemberF7() {
        IDataModel model = this.getView().getModel();
        BasedataEdit dimMember = (BasedataEdit) this.getControl("parent");
        //父级成员只能选择同一体系下维度同类型的成员
        dimMember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Reads the system from the current record, so a system must be set before the parent
            // picker is opened; initData supplies it for new records.
            DynamicObject bodySys = (DynamicObject)model.getValue("bodysystem");
            QFilter qFilter = new QFilter("bodysystem", "=", bodySys.getPkValue());
            // The system and the dimension type are read when F7 opens, so they follow the current values.
            QFilter dimTypeQFilter = new QFilter("dimtype", "=", model.getValue("dimtype"));
            showParameter.getListFilterParameter().setFilter(qFilter.and(dimTypeQFilter));
        });
    }

}
