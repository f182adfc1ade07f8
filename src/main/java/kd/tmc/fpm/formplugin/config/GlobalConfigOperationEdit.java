/*
 * Shows and saves global configuration rows from fpm_global_config, where each row's configkey
 * names a form field and its configvalue holds that field's value, grouped by configgroup.
 * initConfig loads the rows of the groups in GlobalConfigOperationProp.GROUPS, copies every value
 * into the model, and caches the loaded rows in the page cache under "configMap", keyed by number.
 * saveConfig walks every group/key pair in GlobalConfigOperationProp.groupMap and uses that cache
 * to choose between insert and update, so initConfig must run before saveConfig for existing rows
 * to be updated. The startmutilsync switch decides whether startmutilquery is editable, and
 * switching it off also resets startmutilquery to false.
 */
package kd.tmc.fpm.formplugin.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.property.GlobalConfigOperationProp;

public class GlobalConfigOperationEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * initConfig runs before changeParam because the stored config can set startmutilsync, which
     * changeParam reads to enable or disable startmutilquery.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化参数配置
        initConfig();
        // 根据异步同步开关调整界面
        changeParam();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is examined.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it returns only when both values are the same object,
        // for example both null.
        if (newValue == oldValue) {
            return;
        }
        if ("startmutilsync".equals(key)) {
            // When the switch goes off, startmutilquery is set to false before changeParam
            // disables it, so the disabled field holds false.
            if (!Boolean.parseBoolean(newValue.toString())) {
                getModel().setValue("startmutilquery", Boolean.FALSE);
            }
            changeParam();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The current field values are saved and the cache is reloaded before the test operation
        // runs, so the stored rows and cached ids match the form.
        if ("testcon".equals(key)) {
            // 测试链接，先保存
            saveConfig();
            // 再刷新
            initConfig();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Saving is done by the plugin after the operation. The reload refreshes the cached ids,
        // so rows inserted now are updated rather than inserted again on the next save.
        if ("saveop".equals(operateKey)) {
            // 保存
            saveConfig();
            //刷新
            initConfig();
            // 提示保存成功
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","GlobalConfigOperationEdit_0","tmc-fpm-formplugin",new Object[0]));
        }
        // saveop, refresh and testcon are distinct keys, so at most one branch runs for a given
        // operation.
        if ("refresh".equals(operateKey)) {
            getView().showLoading(new LocaleString(""));
            // 刷新界面
            initConfig();
            getView().hideLoading();
        } else if ("testcon".equals(operateKey)) {
            // 测试链接
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            // The operation's own message is shown, as a success or an error notification
            // depending on the result.
            String message = afterDoOperationEventArgs.getOperationResult().getMessage();
            if (success) {
                this.getView().showSuccessNotification(message);
            } else {
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * 初始化配置
     */
    private void initConfig() {
        List<String> groups = Arrays.stream(GlobalConfigOperationProp.GROUPS).collect(Collectors.toList());
        String selectProp = String.join(",", "id", "number",
                "name", "configgroup",
                "configkey", "configvalue");
        // Only rows whose configgroup is one of GROUPS are loaded.
        DynamicObject[] configs = BusinessDataServiceHelper.load("fpm_global_config", selectProp,
                new QFilter[]{new QFilter("configgroup", "in", groups)});
        // With no rows, neither the model nor the cache is touched. On a first open this leaves
        // configMap absent, so saveConfig inserts every key.
        if (configs == null || configs.length == 0) {
            return;
        }

        // 塞值
        for (DynamicObject config : configs) {
            String keyProp = config.getString("configkey");
            String value = config.getString("configvalue");
            // The configkey of each row is used directly as the model field name, and the value is
            // passed as a string.
            this.getModel().setValue(keyProp, value);
        }
        // Collectors.toMap throws IllegalStateException if two loaded rows share a number.
        Map<String, DynamicObject> configMap = Arrays.stream(configs)
                .collect(Collectors.toMap(k -> k.getString("number"), Function.identity()));
        // 缓存原始配置
        getView().getPageCache().put("configMap", SerializationUtils.serializeToBase64(configMap));
    }

    /**
     * 保存
     */
    private void saveConfig() {
        String configMapJson = getView().getPageCache().get("configMap");
        Map<String, DynamicObject> configMap = null;
        // A missing or empty cache leaves configMap null, which makes every key an insert.
        if (!StringUtils.isEmpty(configMapJson)) {
            configMap = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(configMapJson);
        }
        Map<String, String[]> groupMap = GlobalConfigOperationProp.groupMap;
        List<DynamicObject> saveConfigs = new ArrayList<>(groupMap.size());
        List<DynamicObject> updateConfigs = new ArrayList<>(groupMap.size());
        for (Map.Entry<String, String[]> group : groupMap.entrySet()) {
            String groupKey = group.getKey();
            String[] configKeys = group.getValue();
            for (String configKey : configKeys) {
                Long id = null;
                // The number is the group key followed by the config key, for example group "g"
                // and key "k" give "gk". It must match the number stored on the rows, because that
                // number is the cache lookup key.
                String number = groupKey + configKey;
                if (Objects.nonNull(configMap)) {
                    DynamicObject dynamicObject = configMap.get(number);
                    if (Objects.nonNull(dynamicObject)) {
                        id = dynamicObject.getLong("id");
                    }
                }
                // A fresh object is built even for an existing row. Carrying over the cached id is
                // what makes the update target that row.
                DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fpm_global_config");
                config.set("id", id);
                config.set("number", number);
                config.set("configgroup", groupKey);
                config.set("configkey", configKey);
                // The value is whatever the model holds in the field named by configKey.
                config.set("configvalue", getModel().getValue(configKey));
                if (Objects.isNull(id)) {
                    saveConfigs.add(config);
                } else {
                    updateConfigs.add(config);
                }
            }
        }
        // Both calls are made on every save, even when one of the arrays is empty.
        SaveServiceHelper.save(saveConfigs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(updateConfigs.toArray(new DynamicObject[0]));
    }

    /**
     * 界面修改
     */
    private void changeParam() {

        // 是否启动异步查询
        boolean startQuery = Boolean.parseBoolean(this.getModel().getValue("startmutilsync").toString());
        // Boolean.parseBoolean is true only for "true", ignoring case, so any other text disables
        // startmutilquery.
        if (startQuery) {
            // 启动异步查询
            getView().setEnable(Boolean.TRUE, "startmutilquery");
        } else {
            // 未启动异步查询
            getView().setEnable(Boolean.FALSE, "startmutilquery");
        }
    }
}
