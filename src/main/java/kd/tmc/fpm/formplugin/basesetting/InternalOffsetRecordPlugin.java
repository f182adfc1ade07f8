/*
 * After a record is bound, makes the optional-dimension fields describe themselves. It loads the
 * dimensions of the record's body system, except the five fixed ones (org, period, subject,
 * currency and metric), into a map keyed by dimension id. It then walks three header fields and
 * three entry columns. Each one is shown with its dimension's name as the caption when it has a
 * first value, and hidden otherwise.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 内部抵消记录插件
 */
public class InternalOffsetRecordPlugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The record must carry a system, because getPkValue is called on it without a null check.
        DynamicObject systemDy = dataEntity.getDynamicObject("systemid");
        String selectFields = String.join(",", "id", "number", "name");

        DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension", selectFields, new QFilter[]{
                new QFilter("bodysystem", "=", systemDy.getPkValue()).and("number", "not in", new String[]{
                        DimsionEnums.ORG.getNumber(), DimsionEnums.PERIOD.getNumber(),
                        DimsionEnums.SUBJECT.getNumber(), DimsionEnums.CURRENCY.getNumber(),
                        DimsionEnums.METRIC.getNumber()
                })});
        //维度id=>维度动态对象
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(load)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

        // These are the three multi-valued header fields, each checked independently.
        List<String> fields = new ArrayList<String>(3) {{
            add("applyoptionaldim");
            add("applyoptionaldim1");
            add("applyoptionaldim2");
        }};
        for (String field : fields) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(field);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(field);
            //默认可见
            boolean visible = Boolean.TRUE;
            // A field with no selected values is hidden.
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                //无可见
                visible = Boolean.FALSE;
            } else {
                // The caption comes only from the first value's dimension. If that dimension id is
                // missing from the map, for example because it is one of the excluded fixed
                // dimensions, the caption becomes an empty string but the field stays visible.
                DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                // The dimension id is read through the multi-valued basedata reference, not from
                // the field itself.
                long dimId = dynamicObject.getLong("fbasedataid.dimension_id");
                DynamicObject dimension = dynamicObjectMap.get(dimId);
                basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension) ? "" : dimension.getString("name")));
            }
            this.getView().setVisible(visible, field);
        }
        List<String> entryFields = new ArrayList<String>(3) {{
            add("entryotherdimid");
            add("entryotherdimid1");
            add("entryotherdimid2");
        }};
        for (String field : entryFields) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(field);
            // The same entry collection is fetched for every column, so each column is judged by
            // the first entry row only.
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            //默认可见
            boolean visible = Boolean.TRUE;
            // With no entry rows, all three columns are hidden.
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                //无可见
                visible = Boolean.FALSE;
            } else {
                DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                DynamicObject otherDimFieldDy = dynamicObject.getDynamicObject(field);
                // A column whose first-row value is null is hidden, even if later rows hold
                // values.
                if (Optional.ofNullable(otherDimFieldDy).isPresent()) {
                    long dimId = otherDimFieldDy.getLong("dimension_id");
                    DynamicObject dimension = dynamicObjectMap.get(dimId);
                    basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension) ? "" : dimension.getString("name")));
                } else {
                    //无可见
                    visible = Boolean.FALSE;
                }
            }
            this.getView().setVisible(visible, field);
        }

    }

}
