package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;

/**
 * 资金计划体系及其启用的维度（按维度顺序）
 */
public class FundPlanSystem {
    private Long id;
    private String number;
    private String name;
    private List<Dimension> dimList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }
}
