/*
 * Loads what a summary plan's amount approval page shows and saves its approval record, sending
 * every result to the view. load keeps the summary report's rows, all of them or only the
 * requested ids, and gives each row the comma-joined ids of the lower-org data rows whose members
 * match it. It passes these rows to the view with the saved record, the sub-org ids, a currency
 * map and the custom dimension order. loadWaitApprovedAmountAmtInfo later takes one row's id
 * string and rebuilds those lower rows as a tree by parent org, rooted at the summary org.
 * loadWaitApprovedAmountDetailInfo lists detail data flat. Saved approval details fill both lists:
 * the non-detail ones fill the tree and the detail-marked ones fill the flat list.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.mvc.controller.IEvaluateAmtController;
import kd.tmc.fpm.business.mvc.repository.impl.EvaluateAmtRepository;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 核定金额：汇总编制单选中的汇总数据行，与它们汇总的下级编制数据（按下级组织的层级成树），以及保存的核定记录
 */
public class EvaluateAmtControllerImpl implements IEvaluateAmtController {
    private final IEvaluateView view;
    /**
     * One repository per controller; every load and the save go through it.
     */
    private final EvaluateAmtRepository repository = new EvaluateAmtRepository();

    public EvaluateAmtControllerImpl(IEvaluateView view) {
        this.view = view;
    }

    @Override
    public void load(EvalLoadParamDTO param) {
        DynamicObject sumPlan = repository.loadSumPlan(param.getSumRecordId());
        // A missing summary plan only shows the error, so the view is never initialized for it.
        if (sumPlan == null) {
            view.showErrMessage(Collections.singletonList(ResManager.loadKDString("汇总编制单据不存在或已删除。", "EvaluateAmtControllerImpl_0", "tmc-fpm-business")));
            return;
        }
        Report sumReport = repository.loadSumReport(sumPlan);
        // The sub orgs of the summary org within the system and report type; only their data is
        // read as lower data.
        List<Long> subOrgIds = repository.loadSubOrgIds(param.getSystemId(), param.getReportTypeId(), param.getSumOrgId());
        List<ReportData> subData = repository.loadSubReportData(sumPlan, subOrgIds);
        // The saved approval record is handed to the view as loaded.
        ApprovedAmountRecord record = repository.loadRecord(param.getSumRecordId());
        List<EvalReportData> rows = new ArrayList<>();
        // Keys are the currencies of the kept rows, and several rows of one currency share one
        // key; the lists are left empty here.
        Map<Long, List<Long>> currencyListMap = new HashMap<>(4);
        for (ReportData data : sumReport.getReportDataList()) {
            // A null id list keeps every row; otherwise ids are compared as decimal strings, so
            // row 1001 is kept only if "1001" is in the list.
            if (param.getReportDataIdList() != null && !param.getReportDataIdList().contains(String.valueOf(data.getId()))) {
                continue;
            }
            EvalReportData row = new EvalReportData(data);
            row.setApprovalReportDataId(data.getId());
            row.setOriginalPlanAmt(data.getReportPlanAmt());
            // Lower rows are paired with this summary row purely by sameMembers over the whole
            // sub-org data.
            List<Long> lowerIds = subData.stream().filter(lower -> EvaluateAmtRepository.sameMembers(lower, data))
                    .map(ReportData::getId).collect(Collectors.toList());
            // Joined without spaces, e.g. lower ids 11 and 12 give "11,12", and no match gives "";
            // idsOf later reads this string back.
            row.setReportDataIdStr(lowerIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            rows.add(row);
            Long currencyId = (Long) data.getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.CURRENCY, null);
            currencyListMap.computeIfAbsent(currencyId, id -> new ArrayList<>(2));
        }
        ApprovedAmountRecordMore more = new ApprovedAmountRecordMore();
        more.setRecord(record);
        more.setAllSubOrgIds(subOrgIds);
        more.setSumPlanReport(sumReport);
        more.setReportDataList(rows);
        more.setCurrencyListMap(currencyListMap);
        more.setCustomDimSeqMap(repository.customDimSeq(param.getSystemId()));
        view.initialize(more);
    }

    @Override
    public void loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO param) {
        DynamicObject sumPlan = repository.loadSumPlan(param.getSumRecordId());
        // The lower ids of the selected summary row, as load joined them.
        Set<Long> ids = idsOf(param.getReportDataIdStr());
        // All sub-org data is reloaded and cut down to those ids, so the tree holds exactly the
        // rows paired with the summary row.
        List<ReportData> lower = repository.loadSubReportData(sumPlan, new ArrayList<>(param.getAllSubOrgId())).stream()
                .filter(data -> ids.contains(data.getId())).collect(Collectors.toList());
        // Saved non-detail entries of this summary row, keyed by lower data id.
        Map<Long, ApprovedAmountAmtDetailInfo> saved = savedDetails(param.getSumRecordId(), param.getApprovalId(), false);
        // The summary org is the root: rows whose parent org is it become level 1.
        Long sumOrgId = sumPlan.getLong("reportorg.id");
        Map<Long, Long> parentOrgs = new HashMap<>(8);
        for (ReportData data : lower) {
            Long orgId = (Long) data.getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.ORG, null);
            // Keyed by org, so several rows of one org share one parent entry.
            parentOrgs.put(orgId, repository.parentOrgOf(orgId, lower, sumOrgId));
        }
        view.initializeSubEntry(tree(lower, parentOrgs, sumOrgId, 1, saved, repository.customDimSeq(sumPlan.getLong("bodysys.id"))));
    }

    @Override
    public void loadWaitApprovedAmountDetailInfo(Long sumRecordId, Long sumReportDataId, List<EvalDetailParamDTO> paramList) {
        // Detail-marked saved entries of the summary row, keyed by detail data id.
        Map<Long, ApprovedAmountAmtDetailInfo> saved = savedDetails(sumRecordId, sumReportDataId, true);
        // Detail rows carry an empty custom dimension order.
        Map<Long, Integer> customDimSeq = new HashMap<>(0);
        List<WaitApprovedAmountAmtInfoResultDTO> results = new ArrayList<>();
        for (EvalDetailParamDTO param : paramList) {
            // Every detail row is shown at level 1, with no tree.
            for (ReportData detail : repository.loadDetailData(param.getReportDataId())) {
                results.add(result(detail, 1, saved.get(detail.getId()), customDimSeq));
            }
        }
        view.initializeSubEntry(results);
    }

    @Override
    public void save(ApprovedAmountRecord record) {
        repository.saveRecord(record);
        // The success message follows the save call directly; nothing is checked between them.
        view.showSuccessMessage(ResManager.loadKDString("保存成功。", "EvaluateAmtControllerImpl_2", "tmc-fpm-business"));
    }

    /** The rows of the orgs directly under parentOrgId, each with the rows of the orgs under it as children. */
    private List<WaitApprovedAmountAmtInfoResultDTO> tree(List<ReportData> lower, Map<Long, Long> parentOrgs, Long parentOrgId, int level,
                                                          Map<Long, ApprovedAmountAmtDetailInfo> saved, Map<Long, Integer> customDimSeq) {
        // Each call scans all of lower and recurses once per matching row, going one org level
        // deeper each time.
        List<WaitApprovedAmountAmtInfoResultDTO> results = new ArrayList<>();
        for (ReportData data : lower) {
            Long orgId = (Long) data.getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.ORG, null);
            // Objects.equals also matches a null parent with a null parentOrgId; rows whose parent
            // chain never reaches the summary org are left out. Example: summary org 1, org 2
            // under 1, org 3 under 2 gives org 2's row at level 1 with org 3's row as its level-2
            // child.
            if (!Objects.equals(parentOrgs.get(orgId), parentOrgId)) {
                continue;
            }
            WaitApprovedAmountAmtInfoResultDTO result = result(data, level, saved.get(data.getId()), customDimSeq);
            result.setChildren(tree(lower, parentOrgs, orgId, level + 1, saved, customDimSeq));
            results.add(result);
        }
        return results;
    }

    private WaitApprovedAmountAmtInfoResultDTO result(ReportData data, int level, ApprovedAmountAmtDetailInfo saved, Map<Long, Integer> customDimSeq) {
        WaitApprovedAmountAmtInfoResultDTO result = new WaitApprovedAmountAmtInfoResultDTO();
        // The report head is loaded per row, one repository call each.
        Report report = repository.loadReportHead(data.getReportId());
        result.setReportData(data);
        result.setReport(report);
        result.setLevel(level);
        result.setCustomDimSeqMap(customDimSeq);
        // The template's account setting for the row's subject decides how the amount is filled.
        TemplateAccountSetting setting = repository.accountSetting(report, (Long) data.getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.SUBJECTS, null));
        // No setting, or a setting without an input type, counts as manual input.
        ReportInputType inputType = setting == null || setting.getInputType() == null ? ReportInputType.MANUAL_INPUT : setting.getInputType();
        result.setFillWay(inputType.getNumber());
        result.setSubFormula(inputType == ReportInputType.FORMULA);
        result.setChildTemplateId(setting == null ? null : setting.getChildTemplateId());
        result.setParentSubjectId(repository.parentSubjectOf((Long) data.getDimValByDimType(kd.tmc.fpm.business.domain.enums.DimensionType.SUBJECTS, null)));
        // A missing plan amount counts as zero.
        BigDecimal planAmt = data.getReportPlanAmt() == null ? BigDecimal.ZERO : data.getReportPlanAmt();
        // Without a saved detail, both the evaluated and the original amount show the plan amount;
        // with one, the saved values are shown as they are.
        result.setEvaluateAmt(saved == null ? planAmt : saved.getApprovedAmt());
        result.setOriginalEvaluateAmt(saved == null ? planAmt : saved.getOriginalApprovedAmt());
        result.setEvalAdjustReason(saved == null ? null : saved.getEvalAdjustReason());
        result.setFillUser(saved == null ? null : saved.getFillUser());
        return result;
    }

    /** The saved details of one summary data row, by the lower data id; those filled in detail, or the others. */
    private Map<Long, ApprovedAmountAmtDetailInfo> savedDetails(Long sumRecordId, Long sumDataId, boolean evalDetail) {
        // Kept in record order; a later detail with the same data id replaces the earlier one.
        Map<Long, ApprovedAmountAmtDetailInfo> saved = new LinkedHashMap<>(8);
        for (ApprovedAmountAmtInfo info : repository.loadRecord(sumRecordId).getAmountAmtInfoList()) {
            if (!Objects.equals(info.getReportDataId(), sumDataId)) {
                continue;
            }
            for (ApprovedAmountAmtDetailInfo detail : info.getAmtDetailInfoList()) {
                // evalDetail separates the entries filled in the detail list from the tree's
                // entries.
                if (detail.isEvalDetail() == evalDetail) {
                    saved.put(detail.getReportDataId(), detail);
                }
            }
        }
        return saved;
    }

    private static Set<Long> idsOf(String idStr) {
        // Null or blank input gives an immutable empty set.
        if (idStr == null || idStr.trim().isEmpty()) {
            return Collections.emptySet();
        }
        // Blank parts are skipped, so " 11, ,12" gives {11, 12}; a non-numeric part makes
        // Long.valueOf throw NumberFormatException.
        return Arrays.stream(idStr.split(",")).map(String::trim).filter(id -> !id.isEmpty()).map(Long::valueOf).collect(Collectors.toSet());
    }
}
