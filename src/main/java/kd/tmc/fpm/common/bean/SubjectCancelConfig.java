/*
 * Carries the subject write-off settings for one body system and one flow as a serializable bean,
 * with the plan subjects that take part held as a flat list of Subject rows. Each Subject records
 * its id, number, name, parent id and a sequence number, so callers can rebuild the subject tree
 * and its order from the list alone.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 科目核销配置：体系、流向与参与核销的计划科目
 */
public class SubjectCancelConfig implements Serializable {
    private Long bodySysId;
    /**
     * Kept as a raw string; nothing in this class limits it to a set of allowed values.
     */
    private String flow;
    /**
     * Empty, not null, on a new object, so callers can add subjects at once; the setter may still
     * replace it with null.
     */
    private List<Subject> subjectList = new ArrayList<>();

    public SubjectCancelConfig() {
    }

    public SubjectCancelConfig(Long bodySysId, String flow) {
        this.bodySysId = bodySysId;
        this.flow = flow;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Subject> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<Subject> subjectList) {
        this.subjectList = subjectList;
    }

    /**
     * 一个计划科目
     */
    public static class Subject implements Serializable {
        private Long id;
        private String number;
        private String name;
        /**
         * A parent id refers to another subject by id, which lets the flat list describe a tree;
         * nothing here checks that the parent is in the same list.
         */
        private Long parentId;
        /**
         * Primitive int, so an unset sequence reads as 0, never null.
         */
        private int seq;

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

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
