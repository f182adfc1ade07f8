// Replacement for the platform's base library: the base of the product line's list plug-ins with a
// filter panel; it hands the panel's build and search events to the subclass's own handlers.
package kd.tmc.fbp.formplugin.dync;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractListPlugin {
    protected abstract void fillPageData();

    protected abstract String getEntityName();

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        filterSearchClickEvent(args.getSearchClickEvent());
    }
}
