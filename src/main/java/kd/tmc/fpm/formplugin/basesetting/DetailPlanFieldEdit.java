/*
 * Deprecated base-data plugin that adds nothing to its parent class.
 */
package kd.tmc.fpm.formplugin.basesetting;

import kd.bos.base.AbstractBasePlugIn;

@Deprecated
public class DetailPlanFieldEdit extends AbstractBasePlugIn {
}
