package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板的维度布局：每个维度一项，带是否可见
 */
public class TemplateLayout implements Serializable {
    private List<LayoutInfo> dimLayoutInfoList = new ArrayList<>();

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * 布局中的一个维度
     */
    public static class LayoutInfo implements Serializable {
        private Long dimensionId;
        private boolean visible = true;

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
