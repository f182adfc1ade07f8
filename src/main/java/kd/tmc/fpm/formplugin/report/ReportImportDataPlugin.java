/*
 * Runs an upload dialog for importing report data. It shows a tip text passed by the caller, keeps
 * the URLs of uploaded files and hands them to the parent on import. Uploads and removals maintain
 * a JSON list of file URLs in the page cache entry reportFileUrl, and the import button returns
 * the caller's custom parameters together with that cached string before closing the dialog.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ReportImportDataPlugin extends AbstractFormPlugin implements UploadListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label tipsLabel = this.getControl("tipslabel");
        tipsLabel.setText((String) this.getView().getFormShowParameter().getCustomParam("tipslabel"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)  evt.getSource()).getKey();
        if ("btnimport".equals(key)) {
            // The cached value is the serialized URL list rather than a single URL, and it is
            // passed to the parent in that form.
            String fileUrl = this.getPageCache().get("reportFileUrl");
            // Import is refused until an upload has written the cache entry.
            if (StringUtils.isEmpty(fileUrl)) {
                throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。",
                        "ReportImportDataPlugin_0", "tmc-fpm-formplugin"));
            }
            //将参数和文件URL返回给父页面
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> map = new HashMap<>(2);
            map.put("customParams", customParams);
            map.put("reportFileUrl", fileUrl);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for upload events on the attachment panel and for clicks on the
        // import button; without this, upload and click would not be called.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
        this.addClickListeners("btnimport");
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = this.getPageCache().get("reportFileUrl");
        List<String> urls;
        // The first upload starts a new list, and later uploads append to the list read back from
        // the cache.
        if (fileUrl == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        // Each uploaded item is a map whose url entry holds the file URL.
        for (Object url: evt.getUrls()) {
         urls.add((String)((Map)url).get("url"));
        }
        // The cache is written only when at least one URL is held, so an upload with no files
        // leaves no entry behind.
        if (urls.size() > 0) {
            this.getPageCache().put("reportFileUrl", SerializationUtils.toJsonString(urls));
        }
    }

    public void afterRemove(UploadEvent evt) {
        String fileUrl = this.getPageCache().get("reportFileUrl");
        // Nothing is cached before the first upload, so there is nothing to remove.
        if (fileUrl == null) {
            return;
        }
        List<String> urls;
        urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String)((Map)object).get("url");
            // Removes the first matching URL string; the updated list is written back even when it
            // ends up empty.
            urls.remove(url);
        }
        this.getPageCache().put("reportFileUrl", SerializationUtils.toJsonString(urls));
    }
}
