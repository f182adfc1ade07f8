/*
 * Backs a dialog that collects a rejection opinion. Clicking OK reads the text area; if it is
 * empty, a tip is shown and the dialog stays open, otherwise the text goes back to the opening
 * form and the dialog closes.
 */
package kd.tmc.fpm.formplugin.repulse;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class RepulseOpinionPluginEdit extends AbstractFormPlugin {
    private final static String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() never receives the OK button.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case BTNOK:
                Object textareafield = this.getModel().getValue("textareafield");
                if (StringUtils.isEmpty(textareafield.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("请录入打回意见", "RepulseOpinionPluginEdit_0", "tmc-fpm-formplugin"));
                    return;
                }
                // The text is returned before close so that the parent's close callback receives
                // it.
                this.getView().returnDataToParent(textareafield);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
