// Replacement for the platform's base library: numbers from the coding rule of an entity.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class CodeRuleHelper {

    /**
     * The next number of the entity's rule: the prefix of its metadata ("codeRule", else the
     * upper-case entity id) and a six-digit sequence one above the highest number stored.
     */
    public static String generateNumber(String entityName, DynamicObject dataEntity, Long orgId, Object option) {
        String prefix = Metadata.raw(entityName).getString("codeRule");
        if (prefix == null) {
            prefix = entityName.toUpperCase();
        }
        long max = 0;
        for (DynamicObject row : Store.all(entityName)) {
            String number = row.getString("number");
            if (number != null && number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Long.parseLong(number.substring(prefix.length())));
            }
        }
        return prefix + String.format("%06d", max + 1);
    }
}
