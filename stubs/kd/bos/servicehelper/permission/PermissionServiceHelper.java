// Stand-in for the host platform: the organisations a user has rights to, from the perm_userorg rows of the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.query("perm_userorg", Collections.singletonList(new QFilter("user", "=", userId)))) {
            long org = row.getLong("org");
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
