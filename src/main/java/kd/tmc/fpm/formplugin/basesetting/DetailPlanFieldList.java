/*
 * List plugin that keeps every default behavior of its parent class.
 */
package kd.tmc.fpm.formplugin.basesetting;

import kd.bos.list.plugin.AbstractListPlugin;

public class DetailPlanFieldList extends AbstractListPlugin {
}
