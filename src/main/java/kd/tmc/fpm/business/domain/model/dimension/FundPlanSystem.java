/*
 * Holds a fund plan system's id, number and name and its dimensions in one list.
 * getMainDimensionByDimType scans that list for the first dimension of a given type.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.util.ArrayList;
import java.util.List;
import java.io.Serializable;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 资金计划体系及其全部维度（主维度在前，明细维度在后）
 */
public class FundPlanSystem {
    private Long id;
    /**
     * Starts empty, so a lookup on a new system returns null; the setter replaces the list by
     * reference.
     */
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

    private String number;
    private String name;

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

    /** The system's dimension of this type; null when it has none. */
    public Dimension getMainDimensionByDimType(DimensionType type) {
        for (Dimension dimension : dimList) {
            // Compares types by identity and returns the first match in list order. A null type
            // matches the first dimension whose dimType is unset.
            if (dimension.getDimType() == type) {
                return dimension;
            }
        }
        return null;
    }
}
