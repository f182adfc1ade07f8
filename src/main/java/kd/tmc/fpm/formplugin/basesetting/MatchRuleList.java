/*
 * Lists field-matching rules. setFilter caches the body system the user filtered on and limits the
 * list to authorized body systems. beforeDoOperation reads that cached value and blocks "new" and
 * "controlconfig" when it is empty, so setFilter must have run first. For "controlconfig", the
 * plugin itself opens the fpm_executetime list in a new tab, passes the cached body system along,
 * and cancels the operation.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 字段匹配规则列表
 */
public class MatchRuleList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(MatchRuleList.class);

    private static final String MATCH_RULE_LIST_TOOLBAR_NEW = "new";

    private static final String MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG = "controlconfig";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Null is stored when there is no bodysys.id filter, which makes checkBodySysIfNeedCancel
        // treat the state as "no body system chosen". The stored text is the filter value's
        // toString, which can look like "[12]".
        getPageCache().put("MATCH_RULE_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        logger.info(String.format("getPageCache，%s", getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY")));

        //获取当前有权限的模型
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // The authorization filter is appended after caching, so it never becomes the cached
        // value.
        qFilters.add(new QFilter("bodysys.id", "in", modelIdList));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        //操作标识
        String operateKey = operate.getOperateKey();
        // Operation keys other than these two pass through unchanged.
        switch (operateKey) {
            case MATCH_RULE_LIST_TOOLBAR_NEW:
                checkBodySysIfNeedCancel(args);
                break;
            case MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG:
                openControlConfigForm(args);
                break;
        }
    }

    /**
     * 打开控制配置表单
     */
    private void openControlConfigForm(BeforeDoOperationEventArgs args) {
        checkBodySysIfNeedCancel(args);
        // Nothing is opened when the check has already cancelled the operation.
        if (args.isCancel()) {
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fpm_executetime");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String bodySys = getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
        // The child page reads this same key from its parent's page cache.
        listShowParameter.getCustomParams().put("MATCH_RULE_BODY_SYS_ID_KEY", bodySys);
        getView().showForm(listShowParameter);
        // The operation is cancelled because the form has already been shown here; letting it
        // continue would run the toolbar operation as well.
        args.setCancel(true);

    }

    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        String modelId = getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
        // Both null and empty text count as "not chosen".
        if (StringUtils.isEmpty(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。", "MatchRuleList_0", "tmc-fpm-formplugin", new Object[]{}));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }

}
