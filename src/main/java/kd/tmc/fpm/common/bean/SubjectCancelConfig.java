package kd.tmc.fpm.common.bean;

import java.util.List;

/**
 * 内部抵消规则一个方向（流入或流出）的科目配置：所属体系、方向和参与抵消的科目；以 JSON 存在规则分录上
 */
public class SubjectCancelConfig {
    private Long systemId;
    private String flow;
    private List<Subject> subjectList;

    public SubjectCancelConfig() {
    }

    public SubjectCancelConfig(Long systemId, String flow) {
        this.systemId = systemId;
        this.flow = flow;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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
     * 参与抵消的一个科目成员
     */
    public static class Subject {
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
