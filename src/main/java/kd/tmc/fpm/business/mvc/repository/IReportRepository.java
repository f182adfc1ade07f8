package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

/**
 * 编制单（fpm_report）的读取
 */
public interface IReportRepository {

    /** The ids of the sub-reports of a main report: filled from its template's sub-templates, same period and org. */
    List<Long> querySubReportId(Long reportId);
}
