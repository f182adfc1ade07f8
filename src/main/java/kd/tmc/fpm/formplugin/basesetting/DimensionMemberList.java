/*
 * Member list that needs a body system filter before new records can be created: setFilter stores
 * the chosen body system in the page cache, and beforeDoOperation cancels new when none is stored.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;

public class DimensionMemberList extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(operateKey.equals("new")){
            // The id is present only after setFilter has run with a bodysysmanage filter.
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            if(StringUtils.isEmpty(modelId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。","DimensionMemberList_0","tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // The first filter on a bodysysmanage property supplies the stored id; without one the
        // cache entry is set to null.
        Optional<QFilter> first = qFilters.stream().filter(i -> i.getProperty().startsWith("bodysysmanage")).findFirst();
        if(first.isPresent()){
            QFilter qFilter = first.get();
            this.getPageCache().put("KEY_MODEL_ID",qFilter.getValue().toString());
        }else{
            this.getPageCache().put("KEY_MODEL_ID",null);
        }
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        // Whatever the user chose, the list is also limited to the body systems the current user
        // is authorized for.
        qFilters.add(new QFilter("bodysysmanage.id", "in",modelIdList));
    }
}
