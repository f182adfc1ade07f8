/*
 * Serializable holder that pairs a view status with a TemplateBaseInfo so that both travel as one
 * value; it has no logic beyond its getters and setters.
 */
package kd.tmc.fpm.formplugin.domain;

import java.io.Serializable;

import kd.bos.bill.OperationStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;

public class TemplateBaseInfoReturnData implements Serializable {

    /**
     * Both fields stay null until their setters are called.
     */
    private OperationStatus viewStatus;
    private TemplateBaseInfo templateBaseInfo;

    public OperationStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(OperationStatus viewStatus) {
        this.viewStatus = viewStatus;
    }

    public TemplateBaseInfo getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }
}
