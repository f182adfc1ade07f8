package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

/**
 * 模板使用的一个维度及其是否可见
 */
public class TemplateDim implements Serializable {
    private Long id;
    private boolean visible = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
