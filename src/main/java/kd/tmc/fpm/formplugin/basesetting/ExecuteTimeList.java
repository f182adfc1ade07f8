/*
 * Serves as the list plugin for control execution timing records (entity fpm_executetime), built
 * on the shared model filter base class. setFilter caches the body system id chosen in the filter
 * under MATCH_RULE_BODY_SYS_ID_KEY in the page cache and limits rows to the user's authorized
 * models. The "new" operation reads that cached id and is cancelled when a record already exists
 * for that system. initFilterItem takes a preset id from the show parameter before the base class
 * builds the filter items. A custom data provider backfills any blank record numbers from the code
 * rule and saves them.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * @description: 控制执行时机列表
 */
public class ExecuteTimeList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(ExecuteTimeList.class);
    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        // The system id is looked up before the authorization filter is appended below, so the
        // cached value reflects only the user's own filter; when no bodysys.id filter is found,
        // null is cached.
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Readers of this key accept either a plain id or a bracketed, comma-separated list, and
        // they keep only the first entry.
        getPageCache().put("MATCH_RULE_BODY_SYS_ID_KEY", qFilterByKey != null? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY")));
        //过滤当前用户所属的模型
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // Appended on every filter pass, so rows outside the user's authorized models never show,
        // whatever the user selected.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if(formShowParameter != null){
            // The same key name is read here as a show-parameter custom param; a blank value
            // leaves currModelId untouched.
            String modelId = (String) formShowParameter.getCustomParam("MATCH_RULE_BODY_SYS_ID_KEY");
            if(StringUtils.isNotBlank(modelId)){
                if(modelId.indexOf("[") != -1){
                    // For example, "[101, 202]" becomes "101", so only the first listed system
                    // drives the default filter.
                    String[] modelIdArr = modelId.replace("[","").replace("]","").split(",");
                    currModelId = modelIdArr[0].trim();
                } else {
                    currModelId = modelId;
                }
            }
        }
        // Called after currModelId is set so the base class uses this id for defaults and
        // dependent combo items.
        super.initFilterItem(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "new":
                //新增前校验此体系是否已存在控制执行时机配置
                String modelId = getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
                if(StringUtils.isBlank(modelId)){
                    return;
                }
                if(modelId.indexOf("[") != -1){
                    String[] modelIdArr = modelId.replace("[","").replace("]","").split(",");
                    modelId = modelIdArr[0].trim();
                }
                // Long.parseLong throws on a non-numeric id, so the cached value must reduce to a
                // single numeric id.
                QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(modelId));
                DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter}, "modifytime");
                // Any existing record for the system cancels the operation, which keeps at most
                // one configuration per system created from this list.
                if(load != null && load.length > 0){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("当前体系已存在控制执行时机配置记录，请在列表中点击对应记录的编码进行维护即可", "ExecuteTimeList_0", "tmc-fpm-formplugin",new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider with a subclass whose getData backfills numbers for the
        // page being shown.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if(CollectionUtils.isEmpty(data)){
                    return data;
                }
                List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
                Map<Object, String> map = new HashMap<>(16);
                for(DynamicObject dynamicObject : data){
                    String number = dynamicObject.getString("number");
                    // Rows that already have a number are skipped; only blank ones get a generated
                    // number.
                    if(StringUtils.isNotBlank(number)){
                        continue;
                    }
                    // A fresh fpm_executetime object that carries only the row's bodysys is passed
                    // to the code rule to produce the number.
                    DynamicObject newDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_executetime");
                    newDynamicObject.set("bodysys", dynamicObject.get("bodysys"));
                    String generateNumber = CodeRuleHelper.generateNumber("fpm_executetime", newDynamicObject, null, null);
                    if(StringUtils.isNotBlank(generateNumber)){
                        // The number is set on the displayed row so this page shows it at once;
                        // the map keeps primary key to number for the save below.
                        dynamicObject.set("number", generateNumber);
                        dynamicObjectList.add(dynamicObject);
                        map.put(dynamicObject.getPkValue(),generateNumber);
                    }
                }
                // When nothing was generated, the page is returned as loaded and no save runs.
                if(CollectionUtils.isEmpty(dynamicObjectList)){
                    return data;
                }
                Set<Object> collect = dynamicObjectList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                String selectFields = String.join(",", new String[]{"id", "number"});
                // The stored records are reloaded with only id and number, the generated numbers
                // are copied onto them, and they are saved, so the numbers persist; the list rows
                // themselves are never saved.
                DynamicObject[] load = TmcDataServiceHelper.load("fpm_executetime", selectFields, new QFilter[]{new QFilter("id", "in", collect)});
                for(DynamicObject dynamicObject : load){
                    dynamicObject.set("number", map.get(dynamicObject.getPkValue()));
                }
                SaveServiceHelper.save(load);
                return data;
            }
        });
    }
}
