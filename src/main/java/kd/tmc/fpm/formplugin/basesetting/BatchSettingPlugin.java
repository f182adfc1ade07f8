/*
 * Runs a batch-setting dialog where the user picks a reporting target ("ways") and, for the single
 * detailed report target, one linked second-table template. Each time the template F7 opens,
 * getFilters rebuilds its list filter from the main template and the selected account ids passed
 * in as custom parameters. getFilters finds released, enabled non-main templates of the same
 * system and use. It keeps only those whose shown dimensions, accounts, currencies, hidden
 * dimension types and periods cover the main template's. On OK, the ways value and, when relevant,
 * the template id go back to the parent in a map and the dialog closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 批量设置汇报对象及关联的表2
 */
public class BatchSettingPlugin extends AbstractBasePlugIn {

    /**
     * 确认按钮key
     */
    private static final String BTN_COMFIRM = "btnok";

    /**
     * 表2
     */
    private static final String SIGN_LINK_TEMPLATE = "linksontemplate";

    /**
     * 汇报对象
     */
    private static final String SIGN_WAYS = "ways";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_COMFIRM);

        // 表2过滤
        BasedataEdit templateF7 = (BasedataEdit) this.getView().getControl(SIGN_LINK_TEMPLATE);
        // The filter is computed on every F7 open rather than once, and single selection keeps the
        // returned templateId to one value.
        templateF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> templateQFilters = getFilters();
            sp.getListFilterParameter().setQFilters(templateQFilters);
            sp.setMultiSelect(false);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_COMFIRM.equals(key)) {
            Map<String, Object> params = new HashMap<>(8);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 获取汇报对象
            String ways = dataEntity.getString(SIGN_WAYS);
            params.put(SIGN_WAYS, ways);
            // 汇报对象为单张详细表，获取表2的id
            if (ways.equals(WaysEnum.DETAILED_REPORT.getValue())) {
                // Only the detailed report target carries a template id; if no template was chosen
                // the value is null but the key is still put, so the parent always finds it for
                // this target.
                Object templateId = Optional.ofNullable(dataEntity.getDynamicObject(SIGN_LINK_TEMPLATE))
                        .map(o -> o.getPkValue()).orElseGet(() -> null);
                params.put("templateId", templateId);
            }
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * 表2的过滤条件
     */
    private List<QFilter> getFilters() {
        // 获取当前模板信息
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();
        // Both parameters arrive as strings: reportTemplate as a serialized ReportTemplate,
        // acctIds as a JSON array of longs; an absent one becomes null.
        ReportTemplate reportTemplate = Optional.ofNullable(customParams.get("reportTemplate"))
                .map(o -> FpmSerializeUtil.deserialize(o.toString(), ReportTemplate.class)).orElseGet(() -> null);
        Set<Long> acctIds = Optional.ofNullable(customParams.get("acctIds"))
                .map(o -> new HashSet<>(JSONObject.parseArray(o.toString(), Long.class))).orElseGet(() -> null);
        // With no selected accounts the id-0 filter is returned at once and no templates are
        // loaded.
        if(EmptyUtil.isEmpty(acctIds)) { // 如果所选科目为空
            return Collections.singletonList(new QFilter("id", "=", 0L));
        }
        // 查询已发布、启用且体系和用途相同的非主表模板
        List<QFilter> qFilters = Arrays.asList(new QFilter("ismaintable", "=", "0"),
                new QFilter("releasestatus", "=", "1"),
                new QFilter("enable", "=", "1"),
                new QFilter("model.id", "=", reportTemplate.getSystemId()),
                new QFilter("templateuses", "=", reportTemplate.getTemplateUse().getNumber()));
        DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", "id",
                qFilters.toArray(new QFilter[qFilters.size()]));
        if (templates.length == 0) {
            return Collections.singletonList(new QFilter("id", "=", 0L));
        }
        // The filtered query loads only ids; the next statement reloads these ids with the full
        // fpm_template type so the entry collections read in the loop are present.
        List<Object> ids = Arrays.stream(templates).map(item -> item.get("id")).collect(Collectors.toList());

        // 加载详细表
        templates = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));

        // 获取主表可见的维度id
        List<Long> visibleDimIds = reportTemplate.getAllTemplateDim().stream()
                                                      .filter(TemplateDim::isVisible)
                                                      .map(TemplateDim::getId)
                                                      .collect(Collectors.toList());
        // 加载获取维度
        DynamicObject[] dimensions = TmcDataServiceHelper.load(visibleDimIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_dimension"));
        // 维度的类型去重
        Set<String> mainTableDimTypes = Arrays.stream(dimensions)
                                                .map(v -> v.getString("basedata"))
                                                .collect(Collectors.toSet());

        // 获取主表期间
        List<Long> reportPeriods = reportTemplate.getReportPeriods();
        // Before the loop, the basedata types of the main template's visible dimensions are
        // collected into a set, so duplicates count once, along with its report periods. Each
        // candidate must then pass the checks below in order; the first failure skips it, and only
        // survivors add their id.
        Set<Long> templateIds = new HashSet<>(templates.length);
        for (DynamicObject template : templates) {
            boolean isLegal = false;
            // 分录1,隐藏显示
            DynamicObjectCollection dimSetEntry = template.getDynamicObjectCollection("layoutentry");
            // 去除隐藏的
            List<Long> subDimIdList = dimSetEntry.stream().filter(item -> !item.getBoolean("dimhide")).map(item -> item.getLong("layoutdim.id")).collect(Collectors.toList());
            // 去除隐藏的获取维度
            TemplateLayout dimLayout = reportTemplate.getDimLayout();
            // currDimIdList depends only on the main template's layout, so it is the same on every
            // pass.
            List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
            List<Long> currDimIdList = dimLayoutInfoList.stream().filter(item -> item.isVisible()).map(item -> item.getDimensionId()).collect(Collectors.toList());

            // 表2的可见维度需覆盖主表的可见维度
            if (subDimIdList.size() < currDimIdList.size() || !subDimIdList.containsAll(currDimIdList)) {
                // Reached when the candidate's non-hidden dimensions do not cover the main
                // template's visible ones; with main visible {1,2}, a candidate showing [1,2,3]
                // passes while [1,3] is skipped because 2 is missing.
                continue;
            }

            // 科目
            Set<Long> subjectIds = null;
            // 固定表取科目分录，否则取维度设置中的科目成员
            if (template.getString("templatetype").equals(TemplateTypeEnum.FIXED.getValue())) {
                // A fixed template lists its accounts in the subject entry; any other type takes
                // them from the members of its subject dimension row in the dimension settings.
                DynamicObjectCollection subjectEntrys = template.getDynamicObjectCollection("subjecttentry");
                subjectIds = subjectEntrys.stream().map(v -> v.getDynamicObject("subject").getLong("id")).collect(Collectors.toSet());
            } else {
                dimSetEntry = template.getDynamicObjectCollection("dimsettingentry");
                Optional<DynamicObject> first = dimSetEntry.stream().filter(item -> TemplateDimBDTypeEnum.DIM.getValue().equals(item.getString("dimbdtype"))
                        && DimsionEnums.SUBJECT.getNumber().equals(item.get("dimbd.basedata"))).findFirst();
                if (!first.isPresent()) {
                    // A non-fixed template with no subject dimension row has no accounts to
                    // compare, so it is skipped.
                    continue;
                }
                DynamicObject subjectDimEntry = first.get();
                DynamicObjectCollection subjectMember = subjectDimEntry.getDynamicObjectCollection("plantemplatemember");
                // 科目id
                subjectIds = subjectMember.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toSet());
            }
            // Every selected account must appear among the template's accounts; extra accounts on
            // the template are allowed.
            isLegal = subjectIds.containsAll(acctIds);
            if(!isLegal) {
                continue;
            }

            // 分录2,币种需包含主表币种
            List<Long> currencyIds = reportTemplate.getCurrencyMemberIdList();
            DynamicObjectCollection currencys = template.getDynamicObjectCollection("currencymember");
            List<Long> currencyFromDBIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // An empty currency list on the main template lets any candidate pass; otherwise all
            // of its currencies must appear in the candidate's currencymember rows.
            isLegal = CollectionUtils.isEmpty(currencyIds) ? true : currencyFromDBIds.containsAll(currencyIds);
            if (!isLegal) {
                continue;
            }

            // 表2隐藏维度的类型需包含主表可见维度的类型
            DynamicObjectCollection layoutEntrys = template.getDynamicObjectCollection("layoutentry");
            // Unlike the first check, this keeps only hidden layout rows: their basedata types
            // must include every type the main template shows, so with main types {A,B}, hidden
            // {A,B,C} passes and {A} fails.
            Set<String> sonTabledimTypes = layoutEntrys.stream()
                    .filter(v -> v.getBoolean("dimhide"))
                    .map(v -> v.getDynamicObject("layoutdim").getString("basedata"))
                    .collect(Collectors.toSet());
            isLegal = sonTabledimTypes.containsAll(mainTableDimTypes);
            if(!isLegal) {
                continue;
            }

            // 期间范围需包含主表的期间
            DynamicObjectCollection reporttypes = template.getDynamicObjectCollection("reporttype");
            List<Long> reporttypeFromDBIds = reporttypes.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // The candidate's reporttype ids must include every period of the main template.
            isLegal = reporttypeFromDBIds.containsAll(reportPeriods);
            if (!isLegal) {
                continue;
            }
            templateIds.add(template.getLong("id"));
        }

        // 返回过滤条件
        if(CollectionUtils.isEmpty(templateIds)) {
            // No candidate qualified, so the same id-0 filter used above is returned; otherwise a
            // single "in" filter over the surviving ids limits the F7 list.
            return Collections.singletonList(new QFilter("id", "=", 0L));
        } else {
            return Collections.<QFilter>singletonList(new QFilter("id", "in", templateIds.toArray()));
        }
    }

}
