/*
 * Base-data edit plugin whose only hook, afterBindData, just defers to its superclass.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

public class TemplateManageEdit extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
