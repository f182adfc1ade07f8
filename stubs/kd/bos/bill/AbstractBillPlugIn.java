// Stand-in for the host platform: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** The host copied a bill into this new form (the event's source is the form's model). */
    public void afterCopyData(java.util.EventObject e) {
    }
}
