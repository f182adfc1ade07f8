package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;

/**
 * 编制单数据的业务服务：来源单据为关联到本单据（entry_relateplanreportid）的收支采集单
 */
public class ReportDataBizServiceImpl implements IReportDataBizService {

    @Override
    public FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam param) {
        if (param.getReportId() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("未指定编制单。", "ReportDataBizServiceImpl_0", "tmc-fpm-business"));
        }
        QFilter filter = new QFilter("entryentity.entry_relateplanreportid", "=", param.getReportId());
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query("fpm_inoutcollect", "id", new QFilter[]{filter})) {
            ids.add(bill.getLong("id"));
        }
        return FpmOperateResult.success(new ArrayList<>(ids));
    }
}
