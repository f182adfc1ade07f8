/*
 * Decides whether a period dimension member may be disabled and returns a success flag with the
 * inherited message list. The constructor loads the member's child data before validate runs.
 * validate then reloads the member from the database to read its report type and applies the
 * cycle, detail-member and bill-usage rules in turn. It stops at the first rule that fails, so
 * each call adds at most one message. existsBill supplies the bill-usage rule by querying
 * fpm_report.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 期间维度禁用操作校验器
 */
public class PeriodDimFormDisableOpValidator extends AbstractDimFormOpValidator {

    public PeriodDimFormDisableOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
        // Runs in the constructor so that any child data it loads is in place before validate
        // checks sonDataList.
        loadSonData();
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        // Reloads the member by id so that the report type and its cycle come from the stored
        // record; the messages still use the number from the passed object.
        DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(validateData.getLong("id"), EntityMetadataCache.getDataEntityType(getMatedataName()));
        DynamicObject reportType = validateDataFromDB.getDynamicObject("reporttype");
        String orgReportCycle = reportType.getString("orgreportcycle");
        String number = validateData.getString("number");
        List<String> orgReportCycles = Arrays.asList(OrgReportTypeCycleEnum.YEAR.getValue(),OrgReportTypeCycleEnum.HALFYEAR.getValue(),
                OrgReportTypeCycleEnum.QUARTER.getValue(),OrgReportTypeCycleEnum.MONTH.getValue());
        // A cycle of year, half year, quarter or month blocks disabling outright; for example, a
        // member whose report type has a quarterly cycle fails here before child data or bills are
        // looked at.
        if (orgReportCycles.contains(orgReportCycle)) {
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("“%s”禁用失败，期间长度大于或等于月的，不允许禁用",
                    "PeriodDimFormDisableOperateValidator_4", "tmc-fpm-formplugin"), number));
            return Pair.of(isSuccess, errorInfos);
        }
        // Only a member with no child data is tested against the detail-member rule; for example,
        // a ten-day or weekly cycle combined with a daily report type rejects it.
        if (CollectionUtils.isEmpty(sonDataList)) {
            String orgReportType = reportType.getString("orgreporttype");
            List<String> orgReportTypeList = Arrays.asList(OrgReportTypeEnum.TEN.getValue(),
                    OrgReportTypeEnum.WEEK.getValue(),OrgReportTypeEnum.DAY.getValue());
            if ((OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle) && orgReportTypeList.contains(orgReportType))
                    || ((OrgReportTypeCycleEnum.TEN.getValue().equals(orgReportCycle) || OrgReportTypeCycleEnum.WEEK.getValue().equals(orgReportCycle))
                    && OrgReportTypeEnum.DAY.getValue().equals(orgReportType))){
                isSuccess = false;
                errorInfos.add(String.format(ResManager.loadKDString(
                        "%s:禁用失败，明细期间成员不允许禁用",
                        "PeriodDimFormDisableOperateValidator_1", "tmc-fpm-formplugin"), number));
                return Pair.of(isSuccess, errorInfos);
            }
        }
        if(OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle)) {
            isSuccess = false;
            errorInfos.add(String.format(
                    ResManager.loadKDString("%s:期间禁用失败，编报周期为月的期间成员不允许禁用",
                            "PeriodDimFormDisableOperateValidator_0", "tmc-fpm-formplugin"), number));
            return Pair.of(isSuccess, errorInfos);
        }
        // Rejects the member when an fpm_report bill in the same body system uses it, either as
        // the report period or as the period member on the main-dimension entry.
        if (existsBill(validateData)) {
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("“%s”禁用失败，因期间成员已关联资金计划编制单据，无法禁用",
                    "PeriodDimFormDisableOperateValidator_3", "tmc-fpm-formplugin"), number));
            return Pair.of(isSuccess, errorInfos);
        }

        // Reached only when every rule has passed; a member that is already disabled has its id
        // recorded in errorIds while the result stays successful.
        if (!validateData.getBoolean("enable")) {
            errorIds.add(validateData.getLong("id"));
        }
        return Pair.of(isSuccess, errorInfos);
    }

    /**
     * Builds bodysys = member's body system id AND (reportperiod = pk OR maindimentry.periodmem =
     * pk) and returns whether any fpm_report row matches. Nesting the OR inside and() applies the
     * body-system condition to both alternatives.
     */
    private boolean existsBill(DynamicObject tValidateData) {
        QFilter tQFilter = new QFilter("bodysys", "=", tValidateData.getLong("bodysystem.id"));
        tQFilter.and(new QFilter("reportperiod", "=", tValidateData.getPkValue())
                .or("maindimentry.periodmem", "=", tValidateData.getPkValue()));
        return TmcDataServiceHelper.exists("fpm_report", new QFilter[]{tQFilter});
    }
}
