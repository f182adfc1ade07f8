package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

/**
 * 模板基础信息
 */
public class TemplateBaseInfo implements Serializable {
}
