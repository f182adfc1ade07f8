// Stand-in for the host platform: the functions an expression editor offers, by group. The stand-in
// has no function library, so no group is registered.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<String> functionGroups = new ArrayList<>();

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String group : types.functionGroups) {
            xml.append("<FunctionGroup name=\"").append(group).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
