/*
 * Contract for how a link-search result opens: as a list or as separate tabs, with which captions,
 * in bill or form mode, and with a last hook on each show parameter. LinkSearchSubParamFactory
 * creates implementations by class name, so each needs an accessible no-argument constructor.
 */
package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
 * 联查页面（fpm_linksubreport）打开子页面的方式
 */
public interface LinkSearchSubParam {

    /**
     * 子页面以单据（按主键打开）还是以普通表单（经 report_id 参数）打开
     */
    enum BillModel {
        BILL, FORM
    }

    /** 联查到 size 条数据时是否以一个过滤后的列表打开，否则每条数据一个页签 */
    boolean showFormList(int size);

    /** 列表页签的标题；为空时用实体名称 */
    String getListFormCaption();

    /** 单条数据页签的标题；为空时用实体名称 */
    String getFormCaption(DynamicObject dataEntity);

    BillModel showBillModel();

    /** 打开单条数据前对打开参数的最后调整 */
    void customFormShowParameter(FormShowParameter showParameter);
}
