package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportLoadOption;

/**
 * 编制单（fpm_report）的读取
 */
public interface IReportRepository {

    /** The ids of the sub-reports of a main report: filled from its template's sub-templates, same period and org. */
    List<Long> querySubReportId(Long reportId);

    /** The reports of the ids with their head, and what the option asks for besides (template, period members). */
    List<Report> loadSimpleReport(Collection<Long> reportIds, Consumer<ReportLoadOption> option);
}
