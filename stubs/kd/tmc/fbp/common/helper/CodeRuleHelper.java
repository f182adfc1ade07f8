// Replacement for the platform's base library: numbers from an entity's coding rule. The rule is the
// metadata's "codeRule" prefix (else the upper-case entity id) and a sequence of "codeRuleDigits"
// digits (4 unless given) one above the highest number the store holds.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class CodeRuleHelper {
    public static String generateNumber(String entityName, DynamicObject data, String orgId, Object option) {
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
        Integer digits = Metadata.raw(entityName).getInteger("codeRuleDigits");
        return prefix + String.format("%0" + (digits == null ? 4 : digits) + "d", max + 1);
    }
}
