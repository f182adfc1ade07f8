/*
 * Backs a modal batch-set form. It receives the body system id from its opener, lets the user
 * choose a currency mapping case through a nested modal form, and on a successful confirm returns
 * its whole data entity as JSON to the parent and closes. The case is kept twice: as number:name
 * text for display and as the full JSON in a tag field.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;

public class SummaryParamBatchSetPlugin extends AbstractBasePlugIn {

    /**
     * Key of the operation whose successful run sends the data back.
     */
    private static final String BTN_OK = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"currencymapcase"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "currencymapcase":
                showCurrencyMapConfigForm();
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long bodySysId = (Long) formShowParameter.getCustomParam("bodysysid");
        // The id is copied into the model so showCurrencyMapConfigForm can read it from the data
        // entity.
        this.getModel().setValue("bodysysid", bodySysId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 不是我们定义的操作，不进行处理
        if (!StringUtils.equals(operateKey, BTN_OK)) {
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 把内容返回给父页面
        this.getView().returnDataToParent(SerializationUtils.toJsonString(getModel().getDataEntity()));
        this.getView().close();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the mapping form's callback is handled here.
        if (!StringUtils.equals(actionId, "currencymapcase")){
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        setCurrencyMapCase(returnData);
    }


    private void setCurrencyMapCase(Object returnData) {
        if (!String.class.isInstance(returnData)) {
            return;
        }
        String currencyMapConfigJson = (String) returnData;
        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapConfigJson, CurrencyMapConfig.class);
        // The display text is number and name joined by a colon, for example "C01:RMB"; the full
        // JSON is kept in the tag field.
        this.getModel().setValue("currencymapcase", String.join(":", currencyMapConfig.getNumber(), currencyMapConfig.getName()));
        this.getModel().setValue("currencymapcasereal_tag", currencyMapConfigJson);
    }

    private void showCurrencyMapConfigForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_currencymapconfig");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long bodySysId = dataEntity.getLong("bodysysid");
        CurrencyMapConfig currencyMapConfig = new CurrencyMapConfig(bodySysId);
        // An empty display field means a fresh config for the body system is sent; otherwise the
        // config is rebuilt from the stored JSON and serialized again.
        if (!StringUtils.isEmpty(dataEntity.getString("currencymapcase"))){
            currencyMapConfig = SerializationUtils.fromJsonString(dataEntity.getString("currencymapcasereal_tag"), CurrencyMapConfig.class);
        }
        formShowParameter.setCustomParam("CURRENCY_MAP_CONFIG", SerializationUtils.toJsonString(currencyMapConfig));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "currencymapcase"));
        this.getView().showForm(formShowParameter);
    }
}
