/*
 * Creates period dimension members for a body system in one batch. On a new form it hides the
 * week-related fields and sets a default start year; choosing a report type toggles those fields
 * and recomputes the default from existing period members of that type. When the btnok operation
 * succeeds, afterDoOperation turns the report type's cycle and sub-type, together with the week
 * type, into a PeriodParamInfo. It then has PeriodMemTree create members for the chosen number of
 * years and returns a success flag and message to the parent as a Pair. The bodysystem and
 * dimensionId custom parameters from the parent view feed both the report type filter and the
 * tree.
 */
package kd.tmc.fpm.formplugin.period;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.enums.WeekEnum;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PeriodBatchAddEditPlugin extends AbstractBasePlugIn{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initControlEvi();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Same state that propertyChanged restores when the report type is cleared: week fields
        // hidden and the start year computed across all report types.
        this.getView().setVisible(false, "weektype", "ismerge", "startnode");
        this.initStartYear(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch(propName){
            case "reporttype":
                // A cleared report type reaches here as null and returns the form to its initial state.
                // The week fields show only for a week cycle; ismerge also shows for a week report
                // type.
                DynamicObject orgReportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
                if (orgReportType == null) {
                    this.getView().setVisible(false, "weektype", "ismerge", "startnode");
                    this.initStartYear(null);
                    break;
                }
                String reportType = orgReportType.getString("orgreporttype");
                String reportCycle = orgReportType.getString("orgreportcycle");
                this.getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle),"weektype","startnode");
                this.getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle) || OrgReportTypeEnum.WEEK.getValue().equals(reportType),"ismerge");
                this.initStartYear(Long.valueOf(orgReportType.getPkValue().toString()));
                break;
        }
    }

    /**
     * The default start year is the year after the latest existing non-leaf period member of this
     * body system, or the current date when there is none. For example, if the newest matching
     * member starts in year N, startyear becomes that start date moved to year N+1. A null
     * reportTypeId drops the report type condition, so members of every report type count.
     */
    private void initStartYear(Long reportTypeId){
        Date initYear = DateUtils.getCurrentDate();
        //init startfy
        QFilter qFilter = new QFilter("bodysystem", "=", getModelId());
        qFilter.and(new QFilter("isleaf", "=", "0"));
        qFilter.and(new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()));
        qFilter.and(new QFilter("year", "!=", 0));
        if(Objects.nonNull(reportTypeId)){
            qFilter.and(new QFilter("reporttype", "=", reportTypeId));
        }

        // Sorted by year descending, so element 0 is the latest fiscal year; rows with year 0 were
        // already excluded above.
        DynamicObject[] periodDims = TmcDataServiceHelper.load("fpm_member", "startdate", new QFilter[] {qFilter}, "year desc");
        if (periodDims.length > 0) {
            initYear = DateUtils.getNextYear(periodDims[0].getDate("startdate"),1);
        }
        this.getModel().setValue("startyear",initYear);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Runs only after btnok completes successfully; a failed operation builds nothing and
        // returns nothing to the parent.
        if("btnok".equals(operateKey) && opResult.isSuccess()){
            DynamicObject periodEntity = this.getModel().getDataEntity();
            // 报表类型
            DynamicObject reportType = periodEntity.getDynamicObject("reporttype");
            // The cycle picks one of the blocks below, and the sub-type picks which flags that
            // block sets. An empty sub-type generates only the cycle's own level; a sub-type
            // generates the finer level plus the flag that hangs it under the cycle, e.g. cycle
            // YEAR with type MONTH sets hasMonth and yearInMonth. A sub-type a block does not
            // handle sets no flag there.
            String reportCycle = reportType.getString("orgreportcycle");
            String orgReportType = reportType.getString("orgreporttype");
            // 其他报表周类型
            String weekType = periodEntity.getString("weektype");
            PeriodParamInfo paramInfo = new PeriodParamInfo();
            if(OrgReportTypeCycleEnum.YEAR.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    paramInfo.setHasYear(true);
                }else{
                    if(OrgReportTypeEnum.HALFYEAR.getValue().equals(orgReportType)){
                        paramInfo.setHasHalfYear(true);
                        paramInfo.setYearInHYear(true);
                    }else if(OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)){
                        paramInfo.setHasQuarter(true);
                        paramInfo.setYearInQuarter(true);
                    }else if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)){
                        paramInfo.setHasMonth(true);
                        paramInfo.setYearInMonth(true);
                    }
                }

            }
            if(OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    paramInfo.setHasHalfYear(true);
                }else{
                    if(OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)){
                        paramInfo.setHasQuarter(true);
                        paramInfo.setHalfYearInQuarter(true);
                    }else if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)){
                        paramInfo.setHasMonth(true);
                        paramInfo.setHalfyearinMonth(true);
                    }
                }
            }
            if(OrgReportTypeCycleEnum.QUARTER.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    paramInfo.setHasQuarter(true);
                }else {
                    if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)){
                        paramInfo.setHasMonth(true);
                        paramInfo.setQuarterinMonth(true);
                    }
                }
            }
            if(OrgReportTypeCycleEnum.MONTH.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    paramInfo.setHasMonth(true);
                }
                else if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)){
                    paramInfo.setHasDay(true);
                    paramInfo.setMonthInDay(true);

                }
                else if(OrgReportTypeEnum.WEEK.getValue().equals(orgReportType)){
                    // A year-based week under a month cycle sets only hasYearWeek with no link
                    // flag, while a month-based week is also linked under the month through
                    // monthInMonthWeek.
                    if(weekType.equals("year")){
                        paramInfo.setHasYearWeek(true);
                    }else{
                        paramInfo.setHasMonthWeek(true);
                        paramInfo.setMonthInMonthWeek(true);
                    }
                }else if (OrgReportTypeEnum.TEN.getValue().equals(orgReportType)) {
                    paramInfo.setMonthInTenday(true);
                    paramInfo.setHastenDay(true);
                }
            }
            if(OrgReportTypeCycleEnum.TEN.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    paramInfo.setHastenDay(true);
                }else{
                    if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)){
                        paramInfo.setHasDay(true);
                        paramInfo.setTenDayInDay(true);
                    }
                }
            }
            // For a week cycle with a day sub-type, hasDay is the only generation flag set; the
            // week type decides whether days hang under year weeks or month weeks.
            if(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle)){
                if(EmptyUtil.isEmpty(orgReportType)){
                    if(weekType.equals("year")) {
                        paramInfo.setHasYearWeek(true);
                    }else{
                        paramInfo.setHasMonthWeek(true);
                    }
                }else if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)){
                    paramInfo.setHasDay(true);
                    if(weekType.equals("year")) {
                        paramInfo.setYearWeekInDay(true);
                    }else{
                        paramInfo.setMonthWeekInDay(true);
                    }
                }
            }
            // A day cycle generates days whatever the sub-type is.
            if(OrgReportTypeCycleEnum.DAY.getValue().equals(reportCycle)){
                paramInfo.setHasDay(true);
            }
            String startNodeStr = periodEntity.getString("startnode");
            // startnode is shown only for a week cycle; PeriodParamInfo.getStartNode falls back to
            // Monday if this lookup yields null.
            WeekEnum startNode = WeekEnum.getWeekEnumByCode(startNodeStr);
            paramInfo.setStartNode(startNode);
            // The model is passed as the raw bodysystem parameter string, unlike getModelId, which
            // maps a blank value to 0.
            paramInfo.setModel(this.getView().getFormShowParameter().getCustomParams().get("bodysystem").toString());

            paramInfo.setReportType(reportType.getLong("id"));
            String years = periodEntity.getString("years");
            PeriodMemTree periodTree = new PeriodMemTree(paramInfo);
            // 维度id
            String dimensionId = this.getView().getFormShowParameter().getCustomParams().get("dimensionId").toString();
            periodTree.setDimension(Long.valueOf(dimensionId));
            // createTree gets the start year as a number and the year count parsed from years. It
            // returns the created years on the left and the skipped, already existing fiscal years
            // on the right, each as a string.
            Pair<String, String> createInfo = periodTree.createTree(DateUtils.getYear(periodEntity.getDate("startyear")), Integer.parseInt(years));
            String successYear = createInfo.getLeft();
            String errorYear = createInfo.getRight();
            // The three checks below exclude each other, and if both strings are empty this
            // default (TRUE, "") is kept. The flag is TRUE only when nothing was skipped: created
            // years with none skipped give TRUE, while any skipped year gives FALSE, with the
            // years named in the text.
            Pair<Boolean, String> message = Pair.of(Boolean.TRUE,"");
            if(EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isEmpty(errorYear)){
                message = Pair.of(Boolean.TRUE,String.format(ResManager.loadKDString("%s期间成员新增成功","PeriodBatchAddEditPlugin_0","tmc-fpm-formplugin",new Object[0]),successYear));
            }
            if(EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)){
                message = Pair.of(Boolean.FALSE,String.format(ResManager.loadKDString("%1$s期间成员新增成功；且跳过已存在的财年%2$s","PeriodBatchAddEditPlugin_1","tmc-fpm-formplugin",new Object[0]),successYear,errorYear));
            }
            if(EmptyUtil.isEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)){
                message = Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("跳过已存在的财年%s","PeriodBatchAddEditPlugin_2","tmc-fpm-formplugin",new Object[0]),errorYear));
            }
            // The parent receives the Pair itself as callback data; this method does not close the
            // form.
            this.getView().returnDataToParent(message);
        }
    }


    /**
     * Limits the report type picker to report types whose row in the body system's
     * applyrereportentry has status "enable". The body system is reloaded each time the list
     * opens, so status changes made after the form opened are picked up. setFilter replaces the
     * list filter rather than adding to it.
     */
    private void initControlEvi() {
        BasedataEdit reportTypeF7 = this.getView().getControl("reporttype");
        reportTypeF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Long modelId = this.getModelId();
            DynamicObject model = TmcDataServiceHelper.loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            DynamicObjectCollection entrys = model.getDynamicObjectCollection("applyrereportentry");
            List<Object> reportTypeIds = entrys.stream().filter(((v) -> "enable".equals(v.getString("rereporttypestatus")))).map(v -> v.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", reportTypeIds));
        });
        // 起始年度最早可选到当前系统年的上一年
        DateEdit startDayEdit = this.getView().getControl("startyear");
        startDayEdit.setMinDate(DateUtils.getLastYear(DateUtils.getCurrentDate(),1));
    }

    /**
     * Reads the bodysystem custom parameter: a missing or blank value gives 0, and a non-numeric
     * one makes Long.parseLong throw NumberFormatException.
     */
    private Long getModelId() {
        String bodySystem = ObjectUtils.toString(this.getView().getFormShowParameter().getCustomParams().get("bodysystem"), "");
        return StringUtils.isBlank(bodySystem) ? 0L : Long.parseLong(bodySystem);
    }

}
