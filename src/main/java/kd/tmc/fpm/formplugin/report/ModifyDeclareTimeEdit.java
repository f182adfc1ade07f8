/*
 * Lets the user set a new declare deadline for a group of reports, then saves it and reports back
 * to the opening page. The report ids come from the modify_declare_time parameter and are kept in
 * the page cache so the confirm operation can reload them. The entity is fpm_report unless theForm
 * names another one. On confirm, a deadline later than now is written to declaredeadline on every
 * loaded report and saved; an earlier one shows an error and leaves the data unchanged.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ModifyDeclareTimeEdit extends AbstractFormPlugin {

    private static final String THEFORM = "theForm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        List<Object> ids = (List<Object>) fsp.getCustomParam("modify_declare_time");
        // The ids are cached here because afterDoOperation reads them back from the page cache
        // rather than from the show parameter.
        getView().getPageCache().put("ids_pagecache", FpmSerializeUtil.serialize(ids));
        final String customParam = (String)fsp.getCustomParam(THEFORM);
        String entityname;
        if (null == customParam) {
            entityname = "fpm_report";
        }else {
            entityname = customParam;
        }
        DynamicObject[] reports = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityname));
        // The picker's earliest selectable date is set to now only when at least one report loads.
        if (reports.length > 0) {
        DateTimeEdit dateTimeEdit = this.getControl("declaretime");
        dateTimeEdit.setMinDate(new Date());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (Objects.equals(operateKey, "comfirm")){
            String idJson = this.getView().getPageCache().get("ids_pagecache");
            List<Object> ids = FpmSerializeUtil.deserializeList(idJson, Object.class);

            final String customParam = (String)this.getView().getFormShowParameter().getCustomParam(THEFORM);
            String entityname;
            if (null == customParam) {
                entityname = "fpm_report";
            }else {
                entityname = customParam;
            }
            DynamicObject[] reports = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityname));
            Date declaretime = (Date) this.getModel().getValue("declaretime");
            Date now = new Date();
            // 只能指定大于当前时间的停报时间
            if (declaretime.after(now)) {
            Arrays.stream(reports).forEach(o -> o.set("declaredeadline", declaretime));
            TmcDataServiceHelper.save(reports);
            // The parent always receives success, and when theForm was passed it also receives the
            // chosen deadline in a second call.
            this.getView().returnDataToParent("success");
            if (null != this.getView().getFormShowParameter().getCustomParam(THEFORM)) {
                this.getView().returnDataToParent(declaretime);
            }
            this.getView().close();
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "新指定的停报截止时间（%1$s），不可小于当前系统时间（%2$s）。",
                        "ModifyDeclareTimeEdit_1", "tmc-fpm-formplugin"),
                        DateUtils.formatString(declaretime, "yyyy-MM-dd HH:mm:ss"),DateUtils.formatString(now, "yyyy-MM-dd HH:mm:ss")));
            }
        }
    }
}
