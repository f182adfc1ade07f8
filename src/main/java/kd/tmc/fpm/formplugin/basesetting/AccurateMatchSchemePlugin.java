/*
 * Builds an accurate-match scheme that pairs "our side" and "other side" dimension fields, for a
 * calling page. When the form opens, it reads the system id from the custom parameter
 * "pass_param_system", loads that FundPlanSystem and fills both field drop-downs. If a serialized
 * scheme was also passed, it replaces the grid rows with that scheme's entries. On a successful
 * "confirm" it checks every grid row, builds an AccurateMatchScheme, returns it to the parent view
 * and closes. Any failed check only shows an error and returns, so the parent gets nothing. The
 * combo values set by the two init methods are the same keys that the confirm handler uses to look
 * up each Dimension.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 精确匹配配置方案插件
 */
public class AccurateMatchSchemePlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A missing parameter falls back to 0L; any present value is parsed from its string form
        // with Long.valueOf.
        Long systemId = Optional.ofNullable(fsp.getCustomParams().get("pass_param_system")).map(a -> Long.valueOf(a.toString())).orElse(0L);
        FundPlanSystem fundPlanSystem = new DimensionRepository().loadSystem(systemId);
        // The drop-downs are filled and row 0 gets its defaults first, because initParameters
        // deletes all rows and refills them, so a passed scheme overrides those defaults.
        this.initDownBox(fundPlanSystem);
        Object o = fsp.getCustomParams().get("pass_param_accuratematchscheme");
        if (EmptyUtil.isNoEmpty(o)) {
            // 跳转页面传递要回显的JSON字符串
            this.initParameters(o.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // Runs only for the "confirm" operation and only after the platform reports success; other
        // operations pass through untouched.
        if (operateKey.equals("confirm") && event.getOperationResult().isSuccess()) {
            DynamicObjectCollection schemeEntryDys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // An empty grid cannot produce a scheme, so the user is told to fill it in and the
            // dialog stays open.
            if (EmptyUtil.isEmpty(schemeEntryDys)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写配置方案信息.", "AccurateMatchSchemePlugin_01", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            AccurateMatchScheme scheme = new AccurateMatchScheme();
            // 方案的名称取第一条的拼接
            DynamicObject oneDy = schemeEntryDys.get(0);

            // The system is reloaded here rather than kept from afterCreateNewData, using the same
            // parameter parsing and 0L fallback.
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Long systemId = Optional.ofNullable(fsp.getCustomParams().get("pass_param_system")).map(a -> Long.valueOf(a.toString())).orElse(0L);
            FundPlanSystem fundPlanSystem = new DimensionRepository().loadSystem(systemId);
            Map<String, Dimension> mappingMap = new HashMap<>(16);
            // The map keys mirror the drop-down values: a detail dimension is keyed by its
            // detail-dimension-type number, any other dimension by its own number. A stored field
            // value therefore resolves back to its Dimension, and a later dimension with an equal
            // key replaces an earlier one.
            for (Dimension dimension : fundPlanSystem.getDimList()) {
                String key = dimension.getNumber();
                if (dimension.getDimType() == DimensionType.DETAILDIM) {
                    key = dimension.getDetailDimType().getNumber();
                }
                mappingMap.put(key, dimension);
            }
            // 当前分录
            String oneOurSideField = Optional.ofNullable(oneDy.getString("entry_our_match_field")).map(o -> mappingMap.get(o).getName()).orElse("");
            // 对方分录
            String oneOtherSideField = Optional.ofNullable(oneDy.getString("entry_other_match_field")).map(o -> mappingMap.get(o).getName()).orElse("");
            // 关联关系
            String oneRelation = Optional.ofNullable(oneDy.getString("entry_match_relation")).map(MatchRelationEnum::getDescName).orElse("");
            // The scheme name comes only from the first row. For example, our side named A, a
            // relation whose description is R and other side named B give "'A' R 'B'"; a null
            // field or relation becomes '' in its slot.
            scheme.setName(String.format("'%1$s' %2$s '%3$s'", oneOurSideField, oneRelation, oneOtherSideField));

            // Counts the rows flagged as correspondence organisation. After the loop the count
            // must be exactly 1.
            int correspondenceOrgUniqueFlag = 0;
            List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntries = new ArrayList<>(schemeEntryDys.size());
            // Each map records the 1-based row where a field value was first used on that side, so
            // a repeat is caught on its second use. For example, if rows 1 and 3 share an our-side
            // field, then at i = 2 the lookup returns 1 and the message cites rows 3 and 1.
            Map<String, Integer> ourSideMap = new HashMap<>(16);
            Map<String, Integer> otherSideMap = new HashMap<>(16);
            for (int i = 0; i < schemeEntryDys.size(); i++) {
                DynamicObject entry = schemeEntryDys.get(i);
                AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry = new AccurateMatchScheme.AccurateMatchSchemeEntry();
                // 当前分录
                String ourSideField = entry.getString("entry_our_match_field");
                // 存在重复行，进行提示
                Integer row = ourSideMap.get(ourSideField);
                if (EmptyUtil.isNoEmpty(row)) {
                    // The control's display name is used in the message so the user sees which
                    // column holds the duplicate.
                    ComboEdit comboEdit = (ComboEdit) this.getControl("entry_our_match_field");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第【%1$s】行及第【%2$s】分录中，%3$s设置不允许出现重复，请确认", "AccurateMatchSchemePlugin_04", "tmc-fpm-formplugin", new Object[0]), i + 1, row, comboEdit.getProperty().getDisplayName().getLocaleValue()));
                    return;
                }
                ourSideMap.put(ourSideField, i + 1);
                // 对方分录
                String otherSideField = entry.getString("entry_other_match_field");
                row = otherSideMap.get(otherSideField);
                if (EmptyUtil.isNoEmpty(row)) {
                    ComboEdit comboEdit = (ComboEdit) this.getControl("entry_other_match_field");
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("第【%1$s】行及第【%2$s】分录中，%3$s设置不允许出现重复，请确认", "AccurateMatchSchemePlugin_04", "tmc-fpm-formplugin", new Object[0]), i + 1, row, comboEdit.getProperty().getDisplayName().getLocaleValue()));
                    return;
                }
                // After both duplicate checks, a row is also rejected when its own two sides point
                // at the same field.
                otherSideMap.put(otherSideField, i + 1);
                // 本方与对方不允许是同一个
                if (ourSideField.equals(otherSideField)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，第【%1$s】行分录中，本方及对方匹配的维度/字段不允许设置为同一个，请确认", "AccurateMatchSchemePlugin_03", "tmc-fpm-formplugin", new Object[0]), (i + 1)));
                    return;
                }
                // 匹配关系
                schemeEntry.setRelation(MatchRelationEnum.getRelation(entry.getString("entry_match_relation")));

                // An attr value of "number" means matching by code. It is refused when either
                // side's dimension holds plain text members, because such members have no code to
                // compare.
                String attr = entry.getString("entry_match_attr");
                Dimension ourSideDimension = mappingMap.get(ourSideField);
                Dimension otherSideDimension = mappingMap.get(otherSideField);
                // 当本方/对方存在纯文本类型后，不允许编码匹配
                if ((ourSideDimension.getMemberType() == MemberType.TEXT || otherSideDimension.getMemberType() == MemberType.TEXT) && attr.equals("number")) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，第【%1$s】行分录中，交易双方的匹配所配置字段存在纯文本类型，“匹配属性”不允许配置通过“编码”匹配，请确认", "AccurateMatchSchemePlugin_05", "tmc-fpm-formplugin", new Object[0]), (i + 1)));
                    return;
                }
                // Every flagged row is counted, including flags on several rows, so the check
                // after the loop can reject both zero and more than one flag.
                boolean isCorrespondenceOrg = entry.getBoolean("entry_correspondence_org");
                schemeEntry.setCorrespondenceOrg(isCorrespondenceOrg);
                if (isCorrespondenceOrg) {
                    correspondenceOrgUniqueFlag++;
                }
                // 匹配属性
                schemeEntry.setAttr(attr);
                // 对方分录
                schemeEntry.setOtherSideField(otherSideField);
                // 当前分录
                schemeEntry.setOurSideField(ourSideField);
                schemeEntries.add(schemeEntry);
            }
            // 组织是唯一
            if (CollectionUtils.isNotEmpty(schemeEntryDys) && correspondenceOrgUniqueFlag != 1) {
                // Reached with a count of 0 (no row flagged) or 2 or more (several flagged);
                // either way nothing is returned.
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，需设置唯一的一组匹配字段记录作为往来组织标识，请确认", "AccurateMatchSchemePlugin_02", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            // The parent only receives the scheme after every row has passed every check; closing
            // straight after ends the dialog.
            scheme.setSchemeEntrys(schemeEntries);
            this.getView().returnDataToParent(scheme);
            this.getView().close();
        }
    }

    // 根据传入的JSON回填交易双方的分录
    private void initParameters(String json) {
        // Rebuilds the grid from a serialized scheme, which is the inverse of what the confirm
        // handler produces.
        AccurateMatchScheme scheme = FpmSerializeUtil.deserialize(json, AccurateMatchScheme.class);
        List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys = scheme.getSchemeEntrys();
        // Removes every row, including the defaults placed on row 0 by initDownBox, so only the
        // passed entries remain.
        this.getModel().deleteEntryData("entryentity");
        // 生成一对多Map数组
        List<Map<String, Object>> entryValueMap = schemeEntrys.stream().map(schemeItem -> {
            // Each scheme entry becomes one map from grid field key to value. The relation is
            // stored as its getRelation() code, which MatchRelationEnum.getRelation turns back
            // into the enum on confirm.
            Map<String, Object> params = new HashMap<>();
            // 当前分录
            params.put("entry_our_match_field", schemeItem.getOurSideField());
            // 匹配关系
            params.put("entry_match_relation", schemeItem.getRelation().getRelation());
            // 对方分录
            params.put("entry_other_match_field", schemeItem.getOtherSideField());
            // 匹配属性
            params.put("entry_match_attr", schemeItem.getAttr());
            // 往来组织
            params.put("entry_correspondence_org", schemeItem.isCorrespondenceOrg());
            return params;
        }).collect(Collectors.toList());
        // The rows are written in one batch, then the grid is refreshed so the client shows the
        // new rows.
        TmcViewInputHelper.batchFillEntity("entryentity", (AbstractFormDataModel) this.getModel(), entryValueMap);
        this.getView().updateView("entryentity");
    }

    /**
     * 初始化双方的下拉框项
     */
    private void initDownBox(FundPlanSystem fundPlanSystem) {
        // 交易本方分录
        this.initOurSideField(fundPlanSystem);
        // 交易对方分录
        this.initOtherSideField(fundPlanSystem);
    }

    // 交易对方分录
    private void initOtherSideField(FundPlanSystem fundPlanSystem) {
        // 非纯金额，非子维度的维度
        List<Dimension> dimList = new ArrayList<>(5);
        // 排除业务属性的维度
        List<Dimension> dimensions = fundPlanSystem.getDimList()
                .stream()
                .filter(o -> o.getDimType() != DimensionType.DETAILDIM && o.getDimType() != DimensionType.METRIC)
                .filter(o -> o.getDimType() != DimensionType.PERIOD && o.getDimType() != DimensionType.CURRENCY && o.getDimType() != DimensionType.SUBJECTS && o.getDimType() != DimensionType.ORG)
                .collect(Collectors.toList());
        // The other side leaves out detail, metric, period, currency, subject and organisation
        // dimensions. Unlike the our-side list, organisation is excluded here.
        dimList.addAll(dimensions);
        // 可见的明细维度（基础资料、文本、多选基础资料）
        List<Dimension> detailDimensions = fundPlanSystem.getDimList().stream()
                .filter(o -> o.getDimType() == DimensionType.DETAILDIM)
                .filter(Dimension::isVisible)
                .filter(o -> o.getMemberType() == MemberType.BASE_DATA || o.getMemberType() == MemberType.TEXT || o.getMemberType() == MemberType.MUTI_BASE_DATA)
                .collect(Collectors.toList());
        // Visible detail dimensions whose members are base data, text or multi-select base data
        // are added after the plain dimensions.
        dimList.addAll(detailDimensions);

        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        dimList.forEach(o -> {
            String number = o.getNumber();
            // Detail dimensions use their detail-dimension-type number as the item value, matching
            // the keys built in the confirm handler's lookup map.
            if (o.getDimType() == DimensionType.DETAILDIM) {
                // 获取其子维度的编码
                DetailDimType detailDimType = o.getDetailDimType();
                number = detailDimType.getNumber();
            }
            ComboItem combo = new ComboItem(new LocaleString(o.getName()), number);
            comboItems.add(combo);
        });
        ComboEdit sourcebillCombo = (ComboEdit) this.getControl("entry_other_match_field");
        // If a counterparty-name detail dimension is present, it becomes the default choice on row
        // 0; otherwise row 0 keeps no preset value.
        sourcebillCombo.setComboItems(comboItems);
        // 默认选中往来对象名称维度
        detailDimensions.stream().filter(item -> item.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME).findFirst().ifPresent(counterPartyNameDim -> this.getModel().setValue("entry_other_match_field", counterPartyNameDim.getDetailDimType().getNumber(), 0));
    }

    // 交易本方分录
    private void initOurSideField(FundPlanSystem fundPlanSystem) {
        // 非纯金额，非子维度的维度
        List<Dimension> dimList = fundPlanSystem.getDimList()
                .stream()
                .filter(o -> o.getDimType() != DimensionType.DETAILDIM && o.getDimType() != DimensionType.METRIC)
                .filter(o -> o.getDimType() != DimensionType.PERIOD && o.getDimType() != DimensionType.CURRENCY && o.getDimType() != DimensionType.SUBJECTS)
                .collect(Collectors.toList());
        // Our-side items use the dimension number directly, because detail dimensions are filtered
        // out of this list.
        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        for (Dimension dimension : dimList) {
            ComboItem combo = new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber());
            comboItems.add(combo);
        }
        ComboEdit sourceBillCombo = (ComboEdit) this.getControl("entry_our_match_field");
        sourceBillCombo.setComboItems(comboItems);
        // Row 0 defaults to the organisation dimension, which this list keeps because ORG is not
        // among the excluded types.
        getModel().setValue("entry_our_match_field", DimensionType.ORG.getNumber(), 0);
    }
}
