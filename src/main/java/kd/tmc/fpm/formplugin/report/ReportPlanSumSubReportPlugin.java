/*
 * Rewrites the filter text shown on the summary sub-report so that generic field keys read as
 * dimension captions. For each of five field keys the page cache may hold a dimension number; when
 * it does, every occurrence of the key in the formatted string is replaced by that dimension's
 * caption. Keys with no cached value stay as they are.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class ReportPlanSumSubReportPlugin extends AbstractReportFormPlugin {

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String fmFilter = evt.getFormatedFilterString();
        List<String> filedKeys = Arrays.asList(
                "main_dim_member",
                "custompagemember1",
                "custompagemember2",
                "filter_row_01",
                "filter_row_02");

        for (String fieldKey : filedKeys) {
            // Example: if main_dim_member maps to the currency dimension, the text main_dim_member
            // becomes the summary-currency caption; any other dimension uses its own name.
            String dimType = this.getPageCache().get(fieldKey);
            if (Objects.isNull(dimType)) {
                continue;
            }
            DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(dimType);
            fmFilter = fmFilter.replace(fieldKey, this.getCaption(dimsionEnums));
        }
        evt.setFormatedFilterString(fmFilter);
        super.formatDisplayFilterField(evt);
    }

    /**
     * Currency gets a fixed summary-currency caption, and every other dimension returns its enum
     * name.
     */
    private String getCaption(DimsionEnums dimType) {
        if (Objects.equals(DimsionEnums.CURRENCY, dimType)) {
            return ResManager.loadKDString("汇总币别", "ReportPlanSumSubReportSpreadPlugin_1", "tmc-fpm-formplugin");
        }
        return dimType.getName();
    }

}
