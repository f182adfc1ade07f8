// Stand-in for the host platform: the functions an expression editor offers.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FunctionTypes {
    private final List<String> functions = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        types.functions.addAll(Arrays.asList("ABS", "ROUND", "IF", "SUBSTRING", "CONCAT"));
        return types;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String function : types.functions) {
            xml.append("<FunctionType Name=\"").append(function).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
