/*
 * Parses the comma-separated ids parameter, exports those reports through
 * ReportPlanFormsExportImpl, and feeds back its (ok, text) tuple. The text goes under taskinfo
 * when ok is true and under error otherwise.
 */
package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;

/**
 * 引出计划编制单作为引入模板：参数 ids 为逗号分隔的单据 id；成功时 taskinfo 为文件的下载地址，失败时 error 为原因
 */
public class ReportTemplateExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Blank pieces are dropped and duplicates collapse, so "12, 15,,12" gives {12, 15}. A
        // non-numeric piece throws, and nothing is fed back.
        Set<Long> ids = Arrays.stream(params.get("ids").toString().split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(Long::valueOf).collect(Collectors.toSet());
        Tuple<Boolean, String> exported = new ReportPlanFormsExportImpl(ids).export();
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", exported.item1);
        // Only one of taskinfo and error is ever present in the result.
        result.put(exported.item1 ? "taskinfo" : "error", exported.item2);
        feedbackCustomdata(result);
    }
}
