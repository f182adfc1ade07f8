// Replacement for the platform's base library: the base of the product line's list plug-ins; it hands
// the filter panel's init event to filterContainerInit(FilterContainerInitEvent).
package kd.tmc.fbp.formplugin.dync;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        filterContainerInit(args.getFilterContainerInitEvent());
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
