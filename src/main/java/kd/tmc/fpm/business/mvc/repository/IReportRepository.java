package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 编制单（fpm_report）的读取
 */
public interface IReportRepository {

    /** The ids of the sub-reports of a main report: filled from its template's sub-templates, same period and org. */
    List<Long> querySubReportId(Long reportId);

    /** The reports with their head (number, period); the template and period members only when the param asks. */
    List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<LoadParam> param);

    /** What loadSimpleReport reads besides the head. */
    class LoadParam {
        private boolean needTemplate;
        private boolean needPeriodMember;
        private boolean needReportPeriodType;

        public boolean isNeedTemplate() {
            return needTemplate;
        }

        public void setNeedTemplate(boolean needTemplate) {
            this.needTemplate = needTemplate;
        }

        public boolean isNeedPeriodMember() {
            return needPeriodMember;
        }

        public void setNeedPeriodMember(boolean needPeriodMember) {
            this.needPeriodMember = needPeriodMember;
        }

        public boolean isNeedReportPeriodType() {
            return needReportPeriodType;
        }

        public void setNeedReportPeriodType(boolean needReportPeriodType) {
            this.needReportPeriodType = needReportPeriodType;
        }
    }
}
