package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 收支计划模板（fpm_cronplanmaintain）的字段
 */
public class CronPlanTemplateProp {

    /** 带申报组织过滤的 F7 字段 */
    public static final List<String> F7_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "project", "currency", "settletype"));

    /** 由模板生成采集单时复制到采集单的字段 */
    public static final List<String> GENERATE_COPY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "applyorg", "applyuser", "fundorg", "businesstype", "inoutdirection", "currency", "settletype", "project",
            "expectcashamount", "currentplanamount", "remark"));
}
