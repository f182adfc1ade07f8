/*
 * Holds one account's setting within a template: its account member, input type, formula and
 * linked child template. getChildren gives the settings nested below it, which forms a tree.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 模板的科目属性设置：科目成员的填报方式、公式及联动的子表模板
 */
public class TemplateAccountSetting implements Serializable {
    private Long id;
    private Long accountMemId;
    private Long childTemplateId;
    /**
     * Stored as plain text; nothing here parses it or checks it against inputType.
     */
    private String formula;
    private ReportInputType inputType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    /**
     * Starts empty, so a leaf setting has no children rather than null; setChildren stores the
     * given list itself.
     */
    private java.util.List<TemplateAccountSetting> children = new java.util.ArrayList<>();

    /** The settings of the subjects below this one. */
    public java.util.List<TemplateAccountSetting> getChildren() {
        return children;
    }

    public void setChildren(java.util.List<TemplateAccountSetting> children) {
        this.children = children;
    }
}
