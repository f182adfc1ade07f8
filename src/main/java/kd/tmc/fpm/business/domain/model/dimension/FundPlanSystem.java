package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 资金计划体系及其维度
 */
public class FundPlanSystem implements Serializable {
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

    /** The system's dimension of this type; null when it has none. */
    public Dimension getMainDimensionByDimType(DimensionType type) {
        for (Dimension dimension : dimList) {
            if (dimension.getDimType() == type) {
                return dimension;
            }
        }
        return null;
    }
}
