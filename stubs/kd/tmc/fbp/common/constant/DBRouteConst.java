// Replacement for the platform's base library: the database routes of the product line.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute SYS = DBRoute.of("sys");
}
