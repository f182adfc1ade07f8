// Replacement for the platform's base library: the base of bill lists limited to the authorised organisations.
package kd.tmc.fbp.formplugin.bill;

import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

public abstract class TmcBaseBillList extends AbstractTmcDataBaseList {
}
