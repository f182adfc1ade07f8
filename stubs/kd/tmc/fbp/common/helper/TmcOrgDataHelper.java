// Replacement for the platform's base library (kd.tmc.fbp): the orgs a user is authorised for. The
// grants are data: rows of perm_userorg (user, org, and optionally the entity and permission item
// they are limited to).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", userId);
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org,entity,permitem", new QFilter[]{filter})) {
            String entity = grant.getString("entity");
            String item = grant.getString("permitem");
            if ((entity == null || entity.isEmpty() || entity.equals(entityNum)) && (item == null || item.isEmpty() || item.equals(permItem))) {
                orgIds.add(grant.getLong("org"));
            }
        }
        return orgIds;
    }
}
