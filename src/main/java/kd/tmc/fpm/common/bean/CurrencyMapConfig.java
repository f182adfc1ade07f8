/*
 * Holds one currency mapping scheme as a serializable bean: a number, a name, the owning body
 * system id and a list of rows. Each row ties one summary currency member id to the ids of the
 * lower-level main-report currency members it is fed from. Nothing here checks the ids or rejects
 * duplicate rows. Callers fill the lists through the getters or replace them through the setters.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 币种映射方案：汇总币种成员与下级主表币种成员的对应，随体系保存在汇总配置的分录中（JSON）
 */
public class CurrencyMapConfig implements Serializable {
    private String number;
    private String name;
    private Long bodySysId;
    /**
     * Starts as an empty mutable list, so a new scheme can be filled with
     * getMapConfigList().add(...) without a setter call; setMapConfigList swaps in whatever list
     * is passed, null included.
     */
    private List<MapConfig> mapConfigList = new ArrayList<>();

    public CurrencyMapConfig() {
    }

    /**
     * Sets only the body system; number and name stay null and the row list stays empty.
     */
    public CurrencyMapConfig(Long bodySysId) {
        this.bodySysId = bodySysId;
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

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public List<MapConfig> getMapConfigList() {
        return mapConfigList;
    }

    public void setMapConfigList(List<MapConfig> mapConfigList) {
        this.mapConfigList = mapConfigList;
    }

    /**
     * 一行映射：汇总币种成员 ← 下级主表币种成员
     */
    public static class MapConfig implements Serializable {
        private Long sumCurrencyMemberId;
        /**
         * One summary member can draw on several sub-report currency ids. The list starts empty,
         * and the getter hands out this same list rather than a copy.
         */
        private List<Long> subMainReportCurrencyId = new ArrayList<>();

        public Long getSumCurrencyMemberId() {
            return sumCurrencyMemberId;
        }

        public void setSumCurrencyMemberId(Long sumCurrencyMemberId) {
            this.sumCurrencyMemberId = sumCurrencyMemberId;
        }

        public List<Long> getSubMainReportCurrencyId() {
            return subMainReportCurrencyId;
        }

        public void setSubMainReportCurrencyId(List<Long> subMainReportCurrencyId) {
            this.subMainReportCurrencyId = subMainReportCurrencyId;
        }
    }
}
