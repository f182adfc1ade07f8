// Replacement for the platform's base library: the base of the product line's basedata edit forms.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

public class TmcBaseDataEdit extends AbstractBasePlugIn {
}
