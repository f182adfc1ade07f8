/*
 * Describes an accurate match scheme as a name plus a list of entries. Each entry pairs an
 * our-side field with an other-side field under a MatchRelationEnum relation, carries an attr
 * string and flags whether it is the correspondence-org row. Both scheme fields start null.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.List;

import kd.tmc.fpm.common.enums.MatchRelationEnum;

/**
 * 内部抵消的精确匹配方案：本方字段与对方字段逐行匹配，其中一行标识往来组织；以 JSON 存在抵消规则分录上
 */
public class AccurateMatchScheme {
    private String name;
    /**
     * Starts null; nothing here limits how many entries set correspondenceOrg, so code that needs
     * exactly one such entry must check that itself.
     */
    private List<AccurateMatchSchemeEntry> schemeEntrys;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AccurateMatchSchemeEntry> getSchemeEntrys() {
        return schemeEntrys;
    }

    public void setSchemeEntrys(List<AccurateMatchSchemeEntry> schemeEntrys) {
        this.schemeEntrys = schemeEntrys;
    }

    /**
     * 一行匹配：本方维度/字段、匹配关系、对方维度/字段、按名称或编码匹配、是否往来组织标识
     */
    public static class AccurateMatchSchemeEntry {
        private String ourSideField;
        private String otherSideField;
        private MatchRelationEnum relation;
        /**
         * A free String rather than an enum, so any value is stored and readers must handle values
         * they do not expect.
         */
        private String attr;
        /**
         * A primitive boolean, so an entry read back without this property comes out false.
         */
        private boolean correspondenceOrg;

        public String getOurSideField() {
            return ourSideField;
        }

        public void setOurSideField(String ourSideField) {
            this.ourSideField = ourSideField;
        }

        public String getOtherSideField() {
            return otherSideField;
        }

        public void setOtherSideField(String otherSideField) {
            this.otherSideField = otherSideField;
        }

        public MatchRelationEnum getRelation() {
            return relation;
        }

        public void setRelation(MatchRelationEnum relation) {
            this.relation = relation;
        }

        public String getAttr() {
            return attr;
        }

        public void setAttr(String attr) {
            this.attr = attr;
        }

        public boolean isCorrespondenceOrg() {
            return correspondenceOrg;
        }

        public void setCorrespondenceOrg(boolean correspondenceOrg) {
            this.correspondenceOrg = correspondenceOrg;
        }
    }
}
