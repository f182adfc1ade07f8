/*
 * Lets a user edit a currency mapping set that a parent form passes in as JSON, and returns the
 * edited set as JSON. beforeBindData reads the CURRENCY_MAP_CONFIG parameter, deserializes it and
 * fills the header fields and the entryentity rows through init. getCurrencyMapConfig later
 * rebuilds the same CurrencyMapConfig shape from the model, so the parent gets back the structure
 * it sent plus the user's edits. Both currency selection lists are narrowed to records of the body
 * system held in bodysysid. Data goes back to the parent only after a successful confirm
 * operation, after which the view closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

import org.apache.commons.lang3.StringUtils;

public class CurrencyMapConfigPlugin extends AbstractBasePlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView parentView = this.getView().getParentView();
        // Opened without a parent view there is nothing to edit, so the form keeps its default
        // data.
        if (Objects.isNull(parentView)) {
            return;
        }

        String currencyMapConfigJson = (String) this.getView().getFormShowParameter().getCustomParam("CURRENCY_MAP_CONFIG");
        // A missing or empty parameter also leaves the default data in place.
        if (StringUtils.isEmpty(currencyMapConfigJson)) {
            return;
        }

        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapConfigJson, CurrencyMapConfig.class);
        this.init(currencyMapConfig);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control gets its own listener instance from getF7Listener, and both apply the same
        // body system filter.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("sumcurrencymemberid");
        basedataEdit.addBeforeF7SelectListener(this.getF7Listener());

        MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) this.getControl("submainreportcurrencyid");
        mulBasedataEdit.addBeforeF7SelectListener(this.getF7Listener());
    }

    private BeforeF7SelectListener getF7Listener() {
        // bodysysid is read each time the selection list opens, so later changes to the field
        // change the filter the listener applies.
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                long bodySysId = CurrencyMapConfigPlugin.this.getModel().getDataEntity().getLong("bodysysid");
                // Limits the F7 candidates to records whose bodysystem equals the current body
                // system id.
                return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", bodySysId)).build();
            }
        };
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any operation other than confirm is ignored here.
        if (!StringUtils.equals(operateKey, "confirm")) {
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed or absent result keeps the form open and returns nothing, so the parent's
        // config stays as it was.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        // The JSON built from the current model is what the parent receives as return data.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(getCurrencyMapConfig()));
        this.getView().close();
    }

    private void init(CurrencyMapConfig currencyMapConfig) {
        IDataModel model = this.getModel();
        model.setValue("name", currencyMapConfig.getName());
        model.setValue("number", currencyMapConfig.getNumber());
        model.setValue("bodysysid", currencyMapConfig.getBodySysId());
        List<CurrencyMapConfig.MapConfig> mapConfigList = currencyMapConfig.getMapConfigList();
        // With no mappings the header is still set, but the entry rows the form already had are
        // left as they are.
        if (CollectionUtils.isEmpty(mapConfigList)) {
            return;
        }

        // Rows are cleared first so the loaded mappings replace the existing rows instead of being
        // appended after them.
        this.getModel().deleteEntryData("entryentity");
        for (CurrencyMapConfig.MapConfig mapConfig : mapConfigList) {
            int newEntryRow = model.createNewEntryRow("entryentity");
            model.setValue("sumcurrencymemberid", mapConfig.getSumCurrencyMemberId(), newEntryRow);
            // The multi-select field is set from an array of ids, one selected record per id.
            model.setValue("submainreportcurrencyid", mapConfig.getSubMainReportCurrencyId().toArray(), newEntryRow);
        }
    }

    private CurrencyMapConfig getCurrencyMapConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        CurrencyMapConfig currencyMapConfig = new CurrencyMapConfig();
        currencyMapConfig.setName(dataEntity.getString("name"));
        currencyMapConfig.setNumber(dataEntity.getString("number"));
        currencyMapConfig.setBodySysId(dataEntity.getLong("bodysysid"));
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // Sized to the row count, since one MapConfig is built for each entry row.
        List<CurrencyMapConfig.MapConfig> mapConfigList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dy : dynamicObjectCollection) {
            CurrencyMapConfig.MapConfig mapConfig = new CurrencyMapConfig.MapConfig();
            // The single-select value is stored as the referenced record's primary key, cast to
            // Long.
            mapConfig.setSumCurrencyMemberId((Long) dy.getDynamicObject("sumcurrencymemberid").getPkValue());
            // Each row of the multi-select collection holds the chosen record under fbasedataid,
            // and that record's key becomes one Long; a row with two currencies selected yields a
            // list of two ids in collection order.
            mapConfig.setSubMainReportCurrencyId(dy.getDynamicObjectCollection("submainreportcurrencyid").stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toList()));
            mapConfigList.add(mapConfig);
        }

        currencyMapConfig.setMapConfigList(mapConfigList);
        return currencyMapConfig;
    }
}
