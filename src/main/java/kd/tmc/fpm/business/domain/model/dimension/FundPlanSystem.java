package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 资金计划体系及其启用的维度（按维度顺序）
 */
public class FundPlanSystem {
    private List<Dimension> dimList = new ArrayList<>();

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }
}
