/*
 * Lists, in fill order, the two page-dimension fields that receive a summary report's
 * page-dimension members.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 汇总子表联查（fpm_plansumsubreport）的字段：汇总单的页面维成员依次放入的页面维字段
 */
public class SumPlanSubReportProp {

    public static final List<String> customPageMemberFieldList = Collections.unmodifiableList(Arrays.asList("custompagemember1", "custompagemember2"));
}
