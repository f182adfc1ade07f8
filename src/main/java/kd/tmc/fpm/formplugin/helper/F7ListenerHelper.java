/*
 * Builds before-F7-select listeners that narrow base data lookups on two forms. Each listener is a
 * TmcBaseBeforeF7SelectListener whose getCustomQFilter reads the clicked field's key and a header
 * value from the data model. It then either returns a QFilterResult built with
 * qFilterResultBuilder, or shows a tip and cancels the lookup when that header value is missing.
 * Keys outside the listed cases return null. The fund purpose filter is further narrowed by the
 * in/out direction through andFlowFilterIfNeed.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

public class F7ListenerHelper {


    /**
     * 资源池表单下的 过滤条件逻辑
     * 项目、用途、费用项目按申报组织做基础资料数据隔离
     */
    public static BeforeF7SelectListener inoutPollBeforeF7SelectListener(IDataModel model,IFormView formView){
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit=(BasedataEdit)beforeF7SelectEvent.getSource();
                BasedataProp property=(BasedataProp)basedataEdit.getProperty();
                String baseEntityId = property.getBaseEntityId();
                String key = basedataEdit.getKey();
                // The declaring organization is read on each lookup, so a change to it applies
                // from the next F7 opening.
                DynamicObject org=(DynamicObject)model.getValue("applyorg");
                switch (key){
                    case "project":
                        if(Objects.isNull(org)){
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织","F7ListenerHelper_1","tmc-fpm-formplugin",new Object[0]));
                            beforeF7SelectEvent.setCancel(true);
                            return null;
                        }else{
                            // Builds the base data filter for this entity and the organization;
                            // the cast assumes the primary key is a Long.
                            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId,(Long) org.getPkValue());
                            return qFilterResultBuilder().qFilter(qFilter).build();

                        }
                    case "settletype":
                    case "currency":
                    // These fields get a result with no filter of their own, whereas unlisted keys
                    // return null.
                    case "opusername": return qFilterResultBuilder().build();
                    case "feeproject":
                    case "fundpurpose":
                        if(Objects.isNull(org)) {
                            formView.showTipNotification(ResManager.loadKDString("请填写申报组织","F7ListenerHelper_1","tmc-fpm-formplugin",new Object[0]));
                            // After cancelling, execution falls through to the default case and
                            // returns null.
                            beforeF7SelectEvent.setCancel(true);
                        }else{
                            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(baseEntityId,(Long) org.getPkValue());
                            // Only fundpurpose gets the direction condition; feeproject keeps the
                            // organization filter alone.
                            qFilter = andFlowFilterIfNeed(key,qFilter,model);
                            return qFilterResultBuilder().qFilter(qFilter).build();

                        }
                    default:
                        return null;
                }
            }
        };
    }


    /**
     * 汇总方案 form 表单的 f7 前置过滤逻辑
     * @param model
     * @param formView
     * @return
     */
    public static BeforeF7SelectListener sumPlanBeforeF7SelectListener(IDataModel model,IFormView formView){
        return new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                BasedataEdit basedataEdit=(BasedataEdit)beforeF7SelectEvent.getSource();
                String key = basedataEdit.getKey();
                DynamicObject bodySys=(DynamicObject)model.getValue("bodysys");
                // Every key, including keys outside the switch, is cancelled with a tip until a
                // body system is chosen.
                if(Objects.isNull(bodySys)){
                    formView.showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。","F7ListenerHelper_3","tmc-fpm-formplugin",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                }else{
                    switch (key){
                        case "sumreporttype": // 汇总类型
                            // Reloads the body system by its primary key as a full
                            // fpm_bodysysmanage record in order to read its applyrereportentry
                            // entries.
                            bodySys=BusinessDataServiceHelper.loadSingle(bodySys.getPkValue(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
                            DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
                            // Keeps only entries whose rereporttypestatus is "enable" and collects
                            // their rerporttype ids. If none qualify, the "in" filter receives an
                            // empty list.
                            List<Object> objectList = dynamicObjectCollection
                                    .stream().filter(dynamicObject -> StringUtils.equals("enable", dynamicObject.getString("rereporttypestatus"))
                            ).map(dynamicObject -> dynamicObject.get("rerporttype.id")).collect(Collectors.toList());
                            return qFilterResultBuilder().qFilter(new QFilter("id", "in", objectList)).build();
                        case "sum_currencymapcase":
                            // Currency map cases are limited to the chosen body system.
                            return qFilterResultBuilder().qFilter(new QFilter("bodysystem", "=", bodySys.getPkValue())).build();
                        default:return null;
                    }
                }
                return null;
            }
        };
    }





    /**
     * Returns the filter unchanged for keys other than fundpurpose or when inoutdirection is
     * blank. Otherwise it maps the direction to a flow code: for example, a value equal to IN's
     * number adds direction = "B", OUT gives "C" and OTHER gives "A".
     */
    private static QFilter andFlowFilterIfNeed(String key,QFilter qFilter,IDataModel model){
        if(!StringUtils.equals(key, "fundpurpose"))
            return qFilter;

        String inoutdirection = (String) model.getValue("inoutdirection");
        if(EmptyUtil.isEmpty(inoutdirection))
            return qFilter;

        // A non-empty direction matching none of the three keeps this empty string and still adds
        // it as a condition.
        String flow = "";
        if(StringUtils.equals(inoutdirection, InoutDirectionType.IN.getNumber())){
            flow = "B";
        }else if(StringUtils.equals(inoutdirection, InoutDirectionType.OUT.getNumber())){
            flow = "C";
        }else if(StringUtils.equals(inoutdirection, InoutDirectionType.OTHER.getNumber())){
            flow = "A";
        }
        qFilter = qFilter.and("direction", "=",flow);
        return qFilter;
    }
}
