/*
 * Supplies the execution-detail rows for the report link-query popup, but only when the show type
 * is EXEC_RECORD_DETAIL and ReportLinkExecRecordPlugin reports that execution records should be
 * queried. Any other case yields an empty data set. queryBatchBy loads each record's execute plan
 * ID through the biz service, sorts the IDs and sets a batch size of 10,000. query then reads the
 * current batch's IDs back from the batch info and loads the full detail records. Both methods
 * build their parameter DTO through buildQueryParam, which adds the report data IDs from the
 * custom parameter "reportdataids".
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>	  报表联查功能 - 明细弹出界面
 *        执行明细查询
 * </p>
 */

public class ReportLinkExecDetailRecordDataPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ReportLinkExecDetailRecordDataPlugin.class);

    /**
     * Business service cached per plugin instance. It is created on first use by
     * getOrCreateBizService and reused afterwards.
     */
    private IReportLinkExecRecordBizService iBizService;
    /**
     * Rows per batch. It is set on the batch info only after queryBatchBy has actually produced
     * grouping rows.
     */
    private static final int DATA_BATCH_SIZE = 10000;

    protected IReportLinkExecRecordBizService getOrCreateBizService() {
        if (null == iBizService) {
            iBizService = FpmServiceFactory.getBizService(IReportLinkExecRecordBizService.class);
        }
        return iBizService;
    }

    /**
     * 只查询分组字段，用于分批查询
     */
    @Override
    public DataSet queryBatchBy(final ReportQueryParam reportQueryParam) {
        // Show type is resolved first. Any type other than EXEC_RECORD_DETAIL falls through to an
        // empty grouping set that still has the one-column schema.
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);

        // Key joins the class simple name and the method name, giving
        // "ReportLinkExecDetailRecordDataPlugin#queryBatchBy".
        String algoKey = String.join("#", this.getClass().getSimpleName(), "queryBatchBy");
        // Single Long grouping column. Although it is named detail_reportdataid, it is filled with
        // each record's execute plan ID, and setParamDTODetailBatchInfo reads it back at index 0.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("detail_reportdataid", DataType.LongType)
        });
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        if (showTypeEnum == ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL
                && ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            // With isBefore=true only the report data IDs are added and no batch restriction is
            // set, because grouping has to cover the whole result.
            Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, true);
            // A non-empty left value from the shared builder, or no report data IDs, leaves
            // nothing to group, so an empty one-column set is returned.
            if (EmptyUtil.isNoEmpty(buildPair.getLeft()) ||
                    EmptyUtil.isEmpty(buildPair.getRight().getReportDataIds()))
                return dataSetBuilder.build();
            LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
            // Only the execute plan ID of each returned record is used here; the full fields are
            // loaded later in query.
            FpmOperateResult<List<ExecDetailRecordVO>> operateResult =
                    getOrCreateBizService().beforeLoadExecDetailRecords(queryParamDTO);
            // A failed result is logged with its messages joined by semicolons and treated as no
            // rows instead of raising an error.
            if (!operateResult.isSuccess()) {
                logger.info("联查执行明细记录-数据分组错误-{}", String.join(";", operateResult.getMessageList()));
                return dataSetBuilder.build();
            }
            operateResult.getData().forEach((Consumer<ExecDetailRecordVO>) vo ->
                    dataSetBuilder.append(new Object[]{
                            vo.getExecutePlanId()
                    }));
            DataSet dataSet = dataSetBuilder.build();
            // Orders the grouping rows by plan ID before they are cut into batches.
            dataSet = dataSet.orderBy(new String[]{"detail_reportdataid"});
            // Batch size is set only on this path, once grouping rows exist.
            IReportBatchQueryInfo byBachInfo = reportQueryParam.byBatchInfo();
            byBachInfo.setCountPerBatch(DATA_BATCH_SIZE);
            return dataSet;
        }
        return dataSetBuilder.build();
    }

    /**
     * 分页查询：分组时记录执行计划ID，获取业务数据时只需按当前批次的分组从数据库获取
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Same gate as queryBatchBy, so the grouping pass and the data pass agree on when data is
        // produced.
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        if (showTypeEnum == ExecRecordShowTypeEnum.EXEC_RECORD_DETAIL &&
                ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            // With isBefore=false the DTO also gets the current batch's plan IDs when the report
            // runs in large-data mode.
            Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, false);
            LinkExecRecordParamDTO queryParam = buildPair.getRight();
            // With no report data IDs, an empty set with the full 21-column schema is returned so
            // the report layout stays valid.
            if (EmptyUtil.isEmpty(queryParam.getReportDataIds())) {
                return buildDataSet(new ArrayList<>(0));
            }
            FpmOperateResult<List<ExecDetailRecordVO>> operateResult =
                    getOrCreateBizService().loadExecDetailRecords(queryParam);
            if (!operateResult.isSuccess()) {
                logger.info("联查执行明细-错误-{}", String.join(";", operateResult.getMessageList()));
                return buildDataSet(new ArrayList<>(0));
            }
            List<ExecDetailRecordVO> execDetailRecordVOList = operateResult.getData();
            // Each VO becomes one 21-value row whose positions must match the column names and
            // types in buildDataSet. For example, the 11th value, getRate, lands in detail_rate as
            // BigDecimal, and the plan ID goes last into detail_execplanid.
            Collection<Object[]> collection = execDetailRecordVOList.stream()
                    .map(vo -> new Object[]{
                            vo.getBillNo(), vo.getPlanExecuteOp(), vo.getBodySysId(),
                            vo.getExecOpStatus(), vo.getExecFailReason(),
                            vo.getReportOrgId(), vo.getReportTypeId(), vo.getSubjectMemId(),
                            vo.getExecuteDate(), vo.getCurrencyMemId(), vo.getRate(),
                            vo.getRealAmtCurrencyId(), vo.getRealAmt(),
                            vo.getBizBillCode(), vo.getBillBizType(), vo.getBillStatus(),
                            vo.getBizBillCurrencyId(), vo.getBizBillAmt(), vo.getCreatorId(), vo.getCreateTime(),
                            vo.getExecutePlanId()
                    }).collect(Collectors.toList());
            return buildDataSet(collection);
        } else
            return buildDataSet(new ArrayList<>(0));
    }

    /**
     * The shared builder runs first, and a non-empty left value returns its pair untouched so
     * callers can stop. Otherwise the "reportdataids" custom parameter is copied into the DTO, and
     * only the query path (isBefore=false) adds batch restrictions.
     */
    private static Pair<String, LinkExecRecordParamDTO> buildQueryParam(ReportQueryParam reportQueryParam, boolean isBefore){
        Pair<String, LinkExecRecordParamDTO> buildPair = ReportLinkExecRecordPlugin.buildQueryParam(reportQueryParam);
        if (EmptyUtil.isNoEmpty(buildPair.getLeft()))
            return buildPair;
        LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
        List<Long> reportDataIds = (List<Long>) reportQueryParam.getCustomParam().get("reportdataids");
        queryParamDTO.setReportDataIds(reportDataIds);
        if(!isBefore && EmptyUtil.isNoEmpty(buildPair.getRight()))
            setParamDTODetailBatchInfo(buildPair.getRight(), reportQueryParam);
        return buildPair;
    }

    /**
     * Acts only in large-data mode. It collects column 0 of every row in the current batch, which
     * is the plan ID from queryBatchBy's grouping set, as lastPageExecutePlanIds. For example,
     * batch rows (101) and (102) give [101, 102]. Otherwise the DTO keeps no batch restriction.
     */
    private static void setParamDTODetailBatchInfo(LinkExecRecordParamDTO paramDTO, ReportQueryParam reportQueryParam){
        ReportBatchQueryInfo byBatchInfo = (ReportBatchQueryInfo) reportQueryParam.byBatchInfo();
        if(byBatchInfo.isLargeData()) {
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
            List<Long> lastPageExecutePlanIds = new ArrayList<>(currentBatchRows.size());
            for (Row currentBatchRow : currentBatchRows){
                lastPageExecutePlanIds.add(currentBatchRow.getLong(0));
            }
            paramDTO.setLastPageExecutePlanIds(lastPageExecutePlanIds);
        }
    }

    /** 装配报表DataSet数据 */
    private DataSet buildDataSet(Collection<Object[]> collection) {
        // Names and types are positional pairs, 21 of each, and must stay in the same order as the
        // value arrays built in query.
        return DataSetUtil.createRow(this.getClass().getName(),
                new String[]{
                        "detail_billno", "detail_planexecuteop", "detail_bodysys",
                        "detail_execopstatus", "detail_execfailreason",
                        "detail_reportorg", "detail_reporttype", "detail_subjectmem",
                        "detail_executedate", "detail_currencymem", "detail_rate",
                        "detail_realamtbase", "detail_realamt",
                        "detail_bizbillcode", "detail_billbiztype", "detail_billstatus",
                        "detail_bizbillcurrency", "detail_bizbillamount",
                        "detail_creator", "detail_createtime",
                        "detail_execplanid"
                },
                new DataType[]{
                        DataType.StringType, DataType.StringType, DataType.LongType,
                        DataType.StringType, DataType.StringType,
                        DataType.LongType, DataType.LongType, DataType.LongType,
                        DataType.DateType, DataType.LongType, DataType.BigDecimalType,
                        DataType.LongType, DataType.BigDecimalType,
                        DataType.StringType, DataType.StringType, DataType.StringType,
                        DataType.LongType, DataType.BigDecimalType,
                        DataType.LongType, DataType.DateType,
                        DataType.LongType
                },
                collection
        );
    }
}
