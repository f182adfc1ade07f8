/*
 * Supplies business-bill summary rows of execution records for the report link-query popup, but
 * only when the show type is BUSINESS_BILL_SUM and ReportLinkExecRecordPlugin reports that
 * execution records should be queried. Otherwise an empty data set with the right columns is
 * returned. queryBatchBy loads (business bill ID, report data ID) pairs through the biz service,
 * sorts them and sets a batch size of 10,000. query then reads the current batch's pairs back from
 * the batch info and loads the full records for them. Both methods go through buildQueryParam,
 * which adds the report data IDs from the custom parameter "reportdataids".
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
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
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>	  报表联查功能 - 报表&明细弹出界面
 *        执行记录查询
 * </p>
 */

public class ReportLinkExecRecordDataPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(ReportLinkExecRecordDataPlugin.class);

    /**
     * Business service cached per plugin instance and filled by getOrCreateBizService.
     */
    private IReportLinkExecRecordBizService iBizService;
    /**
     * Rows per batch. It is applied in queryBatchBy only after grouping rows have been built.
     */
    private static final int DATA_BATCH_SIZE = 10000;

    /**
     * 只查询分组字段，用于分批查询
     */
    @Override
    public DataSet queryBatchBy(final ReportQueryParam reportQueryParam) {
        // Any show type other than BUSINESS_BILL_SUM skips loading and yields an empty grouping
        // set with the two-column schema.
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);

        // Key joins the class simple name and the method name, giving
        // "ReportLinkExecRecordDataPlugin#queryBatchBy".
        String algoKey = String.join("#", this.getClass().getSimpleName(), "queryBatchBy");
        // Two Long grouping columns. setParamDTOSumBatchInfo reads index 0 as the business bill ID
        // and index 1 as the report data ID, so this order must not change.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("exec_bizbillid", DataType.LongType),
                new Field("exec_reportdataid", DataType.LongType)
        });
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        if (showTypeEnum == ExecRecordShowTypeEnum.BUSINESS_BILL_SUM
                && ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            // With isBefore=true only the report data IDs are set, with no batch restriction, so
            // grouping sees every record.
            Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, true);
            // A non-empty left value from the shared builder, or no report data IDs, leaves
            // nothing to group, so an empty two-column set is returned.
            if (EmptyUtil.isNoEmpty(buildPair.getLeft()) ||
                    EmptyUtil.isEmpty(buildPair.getRight().getReportDataIds()))
                return dataSetBuilder.build();
            LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();

            FpmOperateResult<List<ExecRecordVO>> operateResult =
                    getOrCreateBizService().beforeLoadExecRecords(queryParamDTO);
            // A failed result is logged with its messages joined by semicolons and treated as no
            // rows.
            if (!operateResult.isSuccess()) {
                logger.info("联查执行记录-数据分组错误-{}", String.join(";", operateResult.getMessageList()));
                return dataSetBuilder.build();
            }
            // Values are appended in the same order as the rowMeta fields: bill ID first, then
            // report data ID.
            operateResult.getData().forEach((Consumer<ExecRecordVO>) vo ->
                    dataSetBuilder.append(new Object[]{
                            vo.getBizBillId(), vo.getReportDataId()
                    }));
            DataSet dataSet = dataSetBuilder.build();
            // Sorting by bill ID and then report data ID keeps the rows of one bill adjacent
            // before they are cut into batches.
            dataSet = dataSet.orderBy(new String[]{"exec_bizbillid", "exec_reportdataid"});
            IReportBatchQueryInfo byBachInfo = reportQueryParam.byBatchInfo();
            // Batch size is set only on this path, after grouping rows exist.
            byBachInfo.setCountPerBatch(DATA_BATCH_SIZE);

            return dataSet;
        }
        return dataSetBuilder.build();
    }

    /**
     * 分页查询：分组时记录业务单据ID和报表数据ID，获取业务数据时只需按当前批次的分组从数据库获取
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        // Same gate as queryBatchBy, so the grouping pass and the data pass agree on when data is
        // produced.
        ExecRecordShowTypeEnum showTypeEnum = ReportLinkExecRecordPlugin.getExecRecordShowType(reportQueryParam);
        if (showTypeEnum == ExecRecordShowTypeEnum.BUSINESS_BILL_SUM &&
                ReportLinkExecRecordPlugin.isQueryExecRecord(reportQueryParam)) {
            // With isBefore=false the DTO also receives the current batch's bill IDs and report
            // data IDs in large-data mode.
            Pair<String, LinkExecRecordParamDTO> buildPair = buildQueryParam(reportQueryParam, false);
            LinkExecRecordParamDTO queryParam = buildPair.getRight();
            // With no report data IDs, an empty set with the full 17-column schema is returned.
            if (EmptyUtil.isEmpty(queryParam.getReportDataIds())) {
                return buildDataSet(new ArrayList<>(0));
            }
            FpmOperateResult<List<ExecRecordVO>> operateResult =
                    getOrCreateBizService().loadExecRecords(queryParam);
            if (!operateResult.isSuccess()) {
                logger.info("联查执行记录-数据查询错误-{}", String.join(";", operateResult.getMessageList()));
                return buildDataSet(new ArrayList<>(0));
            }
            // Each VO becomes one 17-value row matching buildDataSet by position. The plan execute
            // ops are joined with commas, so ["a","b"] gives "a,b". The last three values fill
            // exec_reportdataid, exec_bizbillid and exec_realamtbase.
            List<ExecRecordVO> execRecordVOList = operateResult.getData();
            // The two associated-bill columns walk every execute record of every associated trace.
            // They drop records without bill info and records whose bill ID equals this row's own
            // bill, then de-duplicate and join with semicolons: bill numbers first, then bill IDs
            // as strings. For example, own bill 5 and records for bill 5 and twice for bill 7 (no.
            // "B") give "B" and "7". Because each list is de-duplicated separately, the two can
            // differ in length.
            Collection<Object[]> collection = execRecordVOList.stream()
                    .map(vo -> new Object[]{
                            vo.getBizOrg(), vo.getBillBizType(),
                            vo.getBizBillCode(), vo.getBizBillCurrencyId(), vo.getBizBillAmt(), vo.getExecuteDate(),
                            String.join(",", vo.getPlanExecuteOpList()),
                            vo.getPreOccupyAmt(), vo.getPreOccupyReleaseAmt(), vo.getRemainPreOccupyAmt(),
                            vo.getWriteAmt(), vo.getReleaseAmt(),
                            vo.getAssocBizBillInfoList().stream()
                                    .map(ControlTraceInfo::getExecuteRecordList).flatMap(Collection::stream)
                                    .map(PlanExecuteRecord::getBillBizInfo)
                                    .filter(Objects::nonNull)
                                    .filter(billBizInfo -> !Objects.equals(billBizInfo.getBillId(), vo.getBizBillId()))
                                    .map(BillBizInfo::getBillNo).distinct().collect(Collectors.joining(";")),
                            vo.getAssocBizBillInfoList().stream()
                                    .map(ControlTraceInfo::getExecuteRecordList).flatMap(Collection::stream)
                                    .map(PlanExecuteRecord::getBillBizInfo)
                                    .filter(Objects::nonNull)
                                    .filter(billBizInfo -> !Objects.equals(billBizInfo.getBillId(), vo.getBizBillId()))
                                    .map(BillBizInfo::getBillId).distinct()
                                    .map(String::valueOf).collect(Collectors.joining(";")),
                            vo.getReportDataId(), vo.getBizBillId(), vo.getRealAmtCurrencyId()
                    }).collect(Collectors.toList());
            return buildDataSet(collection);
        } else
            return buildDataSet(new ArrayList<>(0));
    }

    /**
     * The shared builder runs first, and a non-empty left value returns its pair as is so callers
     * stop. Otherwise the "reportdataids" custom parameter is copied into the DTO, and only the
     * query path adds the batch's bill and report-data restrictions.
     */
    private static Pair<String, LinkExecRecordParamDTO> buildQueryParam(ReportQueryParam reportQueryParam, boolean isBefore){
        Pair<String, LinkExecRecordParamDTO> buildPair = ReportLinkExecRecordPlugin.buildQueryParam(reportQueryParam);
        if (EmptyUtil.isNoEmpty(buildPair.getLeft()))
            return buildPair;
        LinkExecRecordParamDTO queryParamDTO = buildPair.getRight();
        List<Long> reportDataIds = (List<Long>) reportQueryParam.getCustomParam().get("reportdataids");
        queryParamDTO.setReportDataIds(reportDataIds);
        if(!isBefore && EmptyUtil.isNoEmpty(buildPair.getRight()))
            setParamDTOSumBatchInfo(buildPair.getRight(), reportQueryParam);
        return buildPair;
    }

    /**
     * Fetches the service from FpmServiceFactory on the first call only; later calls return the
     * cached field.
     */
    protected IReportLinkExecRecordBizService getOrCreateBizService() {
        if (null == iBizService) {
            iBizService = FpmServiceFactory.getBizService(IReportLinkExecRecordBizService.class);
        }
        return iBizService;
    }

    /**
     * Acts only in large-data mode. It splits each current-batch row into its bill ID (column 0)
     * and report data ID (column 1), building two parallel lists of equal length. For example,
     * rows (11, 901) and (12, 902) give [11, 12] and [901, 902].
     */
    private static void setParamDTOSumBatchInfo(LinkExecRecordParamDTO paramDTO, ReportQueryParam reportQueryParam){
        ReportBatchQueryInfo byBatchInfo = (ReportBatchQueryInfo) reportQueryParam.byBatchInfo();
        if(byBatchInfo.isLargeData()) {
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
            List<Long> lastPageBizBillIds = new ArrayList<>(currentBatchRows.size());
            List<Long> lastPageReportDataIds = new ArrayList<>(currentBatchRows.size());
            for (Row currentBatchRow : currentBatchRows){
                lastPageBizBillIds.add(currentBatchRow.getLong(0));
                lastPageReportDataIds.add(currentBatchRow.getLong(1));
            }
            paramDTO.setLastPageBizBillIds(lastPageBizBillIds);
            paramDTO.setLastPageReportDataIds(lastPageReportDataIds);
        }
    }

    /** 装配报表DataSet数据 */
    private DataSet buildDataSet(Collection<Object[]> collection) {
        // The 17 names and 17 types pair up by position and must follow the same order as the
        // value arrays built in query.
        return DataSetUtil.createRow(this.getClass().getName(),
                new String[]{
                        "exec_bizorg", "exec_billbiztype", "exec_bizbillcode",
                        "exec_bizbillcurrency", "exec_bizbillamount",
                        "exec_executedate", "exec_planexecuteop",
                        "exec_preoccupy", "exec_preoccupyrelease", "exec_remainpreoccupy",
                        "exec_writeamt", "exec_releaseamt",
                        "exec_assocbizbillcode", "exec_assocbizbillid", "exec_reportdataid",
                        "exec_bizbillid", "exec_realamtbase"
                },
                new DataType[]{
                        DataType.StringType, DataType.StringType, DataType.StringType,
                        DataType.LongType, DataType.BigDecimalType,
                        DataType.DateType, DataType.StringType,
                        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
                        DataType.BigDecimalType, DataType.BigDecimalType,
                        DataType.StringType, DataType.StringType, DataType.LongType,
                        DataType.LongType, DataType.LongType
                },
                collection
        );
    }

}
