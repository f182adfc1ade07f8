package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 资金计划体系及其全部维度（主维度在前，明细维度在后）
 */
public class FundPlanSystem {
    private Long id;
    private List<Dimension> dimList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }
}
