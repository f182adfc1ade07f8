/*
 * Key marks: one for the all-rows list, one templated per row number.
 */
package kd.tmc.fpm.cache.constant;

public class CacheMarkConstant {

	public static final String MARK_ALLROWKEY = "all.row.key";
	public static final String MARK_NROWKEY = "%s.row.key";
}
