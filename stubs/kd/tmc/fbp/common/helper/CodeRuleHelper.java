// Replacement for the platform's base library: numbers from an entity's coding rule. The rule is the
// metadata's "codeRule" prefix; the next number follows the highest one the store holds.
package kd.tmc.fbp.common.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleHelper {
    public static String generateNumber(String entityName, DynamicObject data, String orgId, Object option) {
        String prefix = Metadata.raw(entityName).getString("codeRule");
        if (prefix == null) {
            return null;
        }
        int next = 1;
        for (DynamicObject row : Store.query(entityName, Collections.singletonList(new QFilter("number", "like", prefix + "%")))) {
            String tail = row.getString("number").substring(prefix.length());
            if (tail.matches("\\d+")) {
                next = Math.max(next, Integer.parseInt(tail) + 1);
            }
        }
        return String.format("%s%04d", prefix, next);
    }
}
