/*
 * Edits a subject cancel configuration that arrives as JSON in the SUBJECT_CANCEL_CONFIG custom
 * parameter. Before binding, its body system id, flow and subjects are copied into the header
 * fields and entry rows. The subject picker is limited to subjects matching the current body
 * system and flow. After a successful confirm, the config is rebuilt from the form and returned to
 * the parent as JSON before the view closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

public class SubjectCancelConfigPlugin extends AbstractBasePlugIn {

    /**
     * The F7 filter reads bodysysid and flow when the subject picker opens, so it uses the
     * current values of those fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("subjectid");
        basedataEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                DynamicObject dataEntity = SubjectCancelConfigPlugin.this.getModel().getDataEntity();
                long bodySysId = dataEntity.getLong("bodysysid");
                String flow = dataEntity.getString("flow");
                // Subjects must match both bodysystem and flow, so changing either header field
                // changes which subjects the picker offers.
                return qFilterResultBuilder()
                        .qFilter(new QFilter("bodysystem", "=", bodySysId)
                                .and("flow", "=", flow))
                        .build();
            }
        });
    }

    /**
     * 在表单绑定数据获取数据之前触发该事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        // getSubjectCancelConfig throws a KDBizException when the parameter is missing or empty,
        // so the form cannot bind data without it.
        SubjectCancelConfig subjectCancelConfig = getSubjectCancelConfig();
        model.setValue("bodysysid", subjectCancelConfig.getBodySysId());
        model.setValue("flow", subjectCancelConfig.getFlow());
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        // With an empty or null subject list, the entry keeps any rows it already has. Only a
        // non-empty list clears the entry and refills it in list order.
        if (CollectionUtils.isEmpty(subjectList)) {
            return;
        }
        model.deleteEntryData("entryentity");
        for (SubjectCancelConfig.Subject subject : subjectList) {
            int newEntryRow = model.createNewEntryRow("entryentity");
            // Only the id is set here; number, name and parent are read back from the subject
            // object when getSubjectCancelConfigFromModel rebuilds the config.
            model.setValue("subjectid", subject.getId(), newEntryRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 确认
        if (!StringUtils.equals(operateKey, "confirm")) {
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result leaves the form open and sends nothing to the parent.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        //操作成功后关闭页面, 关闭页面前将数据返回到父页面
        this.getView().returnDataToParent(SerializationUtils.toJsonString(getSubjectCancelConfigFromModel()));
        this.getView().close();
    }

    /**
     * 从界面获取SubjectCancelConfig实体
     * @return  SubjectCancelConfig实体
     */
    private SubjectCancelConfig getSubjectCancelConfigFromModel() {
        SubjectCancelConfig subjectCancelConfig = new SubjectCancelConfig();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        subjectCancelConfig.setBodySysId(dataEntity.getLong("bodysysid"));
        subjectCancelConfig.setFlow(dataEntity.getString("flow"));
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        List<SubjectCancelConfig.Subject> list = new ArrayList<>(dynamicObjectCollection.size());
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObject subjectDy = dynamicObject.getDynamicObject("subjectid");
            // Rows without a subject are dropped, but i still advances, so seq records the row
            // index. With rows [A, empty, B], A gets seq 0 and B gets seq 2.
            if (EmptyUtil.isEmpty(subjectDy)) {
                continue;
            }
            SubjectCancelConfig.Subject subject = new SubjectCancelConfig.Subject();
            subject.setId((Long)subjectDy.getPkValue());
            subject.setNumber(subjectDy.getString("number"));
            subject.setName(subjectDy.getString("name"));
            DynamicObject parent = subjectDy.getDynamicObject("parent");
            // A subject with no parent is stored with parentId 0.
            subject.setParentId(Objects.isNull(parent) ? Long.valueOf(0L) : (Long)parent.getPkValue());
            subject.setSeq(i);
            list.add(subject);
        }
        subjectCancelConfig.setSubjectList(list);
        return subjectCancelConfig;
    }

    /**
     * 获取页面参数中的SubjectCancelConfig实体
     * @return 页面参数中的SubjectCancelConfig实体
     */
    private SubjectCancelConfig getSubjectCancelConfig() {
        String subjectCancelConfigJson = (String) this.getView().getFormShowParameter().getCustomParam("SUBJECT_CANCEL_CONFIG");
        // Both null and an empty string are rejected; otherwise the string is parsed as JSON into
        // SubjectCancelConfig.
        if (EmptyUtil.isEmpty(subjectCancelConfigJson)) {
            throw new KDBizException(ResManager.loadKDString("传入的页面参数不能为空", "SubjectCancelConfigPlugin_1", "tmc-fpm-formplugin", new Object[0]));
        }
        return SerializationUtils.fromJsonString(subjectCancelConfigJson, SubjectCancelConfig.class);
    }
}
