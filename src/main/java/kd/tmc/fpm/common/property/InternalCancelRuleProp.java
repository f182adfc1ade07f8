package kd.tmc.fpm.common.property;

/**
 * 内部抵消规则（fpm_internalcancelrule）的字段
 */
public class InternalCancelRuleProp {
    /** Basedata fields whose pickers keep to the rule's body system. */
    public static final String[] F7_FIELDS = {"applyreporttype", "apply_reportorg", "applycurrency"};
    /** The optional-dimension fields, each bound to one of the system's other dimensions. */
    public static final String[] F7_OPTIONAL_DIM = {"applyoptionaldim", "applyoptionaldim1", "applyoptionaldim2"};
}
