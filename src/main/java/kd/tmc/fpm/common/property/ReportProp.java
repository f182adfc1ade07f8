/*
 * Holds field keys of the fpm_report entity: the main-dimension entry key and the list of head
 * fields that the report page reads.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * 编制单（fpm_report）的字段
 */
public class ReportProp {
    public static final String MAINDIMENTRY = "maindimentry";

    /** The head fields the report page reads. */
    public static List<String> getBillHeadProp() {
        return Arrays.asList("id", "billno", "name", "bodysys", "reportorg", "reportperiod", "template", "templatebak",
                "parenttemplate", "billstatus", "planstatus", "informant", "currencyrange", "initflag", "reportplantype");
    }
}
