// Replacement for the platform's base library: the base of the product line's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
