// Replacement for the platform's base library: the base of lists whose rows belong to organisations: a person sees only the rows of the
// organisations (bank orgs) he has rights to.
package kd.tmc.fbp.formplugin.list;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public abstract class AbstractTmcDataBaseList extends AbstractTmcListPlugin {
    private static final String PERM_VIEW = "47150e89000000ac";

    /** The properties whose organisation is limited to the authorised ones. */
    protected Set<String> initAuthorizedBankOrgProperty() {
        Set<String> properties = new LinkedHashSet<>();
        if (getPrimaryOrgId() != null) {
            properties.add(getPrimaryOrgId());
        }
        return properties;
    }

    /** The id path of the list's main organisation; none by default. */
    protected String getPrimaryOrgId() {
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orgField = getPrimaryOrgId();
        if (orgField == null || !initAuthorizedBankOrgProperty().contains(orgField)) {
            return;
        }
        String entity = ((IListView) getView()).getBillFormId();
        e.getQFilters().add(new QFilter(orgField, "in",
                TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "fpm", entity, PERM_VIEW)));
    }
}
