package kd.tmc.fpm.formplugin.constant;

/**
 * 模板信息相关的常量
 *
 */
public class TemplateInfoConstant {

    //全局参数名称--应用来源
    public static final String SOURCE = "source";

    //展示窗体参数--模型id
    public static final String SHOW_PARAM_NAME_MODEL_ID = "modelId";

    //展示窗体参数--模板id
    public static final String SHOW_PARAM_NAME_TEMPLATE_ID = "templateId";

    //展示窗体参数--模板类型
    public static final String SHOW_PARAM_NAME_TEMPLATE_TYPE = "templateType";

    //展示窗体参数--模板用途
    public static final String SHOW_PARAM_NAME_TEMPLATE_USES = "templateUses";

    //展示窗体参数--是否主表
    public static final String SHOW_PARAM_NAME_IS_MAIN_TABLE = "maintable";
}
