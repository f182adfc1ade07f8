/*
 * Evaluates an inspection condition against a bill. expression() reads the condition JSON into a
 * CRCondition and takes its trimmed expression text. matches() splits that text into clauses and
 * tests each one against a field reader. The first clause that fails or cannot be parsed ends the
 * check with false.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;

/**
 * 巡检配置上的检查条件（条件编辑界面返回的条件 JSON）对业务单据的判断。条件表达式为以 and 连接的
 * “字段 比较符 值”，值可带引号；没有条件时每张单据都满足
 */
public class InspectionConditionHelper {

    /**
     * Group 1 is the field name (word characters and dots), group 2 the operator and group 3 the
     * value; two-character operators come first in the alternation, so ">=" is taken whole rather
     * than as ">".
     */
    private static final Pattern CLAUSE = Pattern.compile("^\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(.+?)\\s*$");

    public static String expression(String conditionJson) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return "";
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        // A condition with no expression yields "", which matches() treats as true for every bill.
        return condition.getExpression() == null ? "" : condition.getExpression().trim();
    }

    /** Whether the bill meets every clause of the expression; a clause that cannot be read fails. */
    public static boolean matches(String expression, DynamicObject bill) {
        return matches(expression, bill::get);
    }

    /** The same, with each field's value read by the given reader (e.g. from an entry row, then the bill). */
    public static boolean matches(String expression, Function<String, Object> bill) {
        if (expression == null || expression.trim().isEmpty()) {
            return true;
        }
        // Splits on the word "and" in any letter case with whitespace around it, so "a=1 AND b>2"
        // gives two clauses.
        for (String clause : expression.split("(?i)\\s+and\\s+")) {
            Matcher matcher = CLAUSE.matcher(clause);
            if (!matcher.matches()) {
                return false;
            }
            Object value = bill.apply(matcher.group(1));
            // A base-data value is compared by its primary key, so the literal must hold that id.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Strips one quote, single or double, from each end, so 'A01' becomes A01.
            String literal = matcher.group(3).replaceAll("^['\"]|['\"]$", "");
            int compared = compare(value, literal);
            String op = matcher.group(2);
            // Example: "amount >= '100'" with an amount of 150 gives a compared value of 1 and
            // passes; "<=" is the case left once all the other operators are ruled out.
            boolean ok = "=".equals(op) ? compared == 0 : "<>".equals(op) || "!=".equals(op) ? compared != 0
                    : ">".equals(op) ? compared > 0 : "<".equals(op) ? compared < 0
                    : ">=".equals(op) ? compared >= 0 : compared <= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object value, String literal) {
        if (value == null) {
            // A null field equals only an empty literal and otherwise sorts below it.
            return literal.isEmpty() ? 0 : -1;
        }
        try {
            // When both sides parse as numbers, the comparison ignores scale, so 10.0 equals 10.
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(literal));
        } catch (NumberFormatException e) {
            // Otherwise the texts compare character by character, where "9" is greater than "10".
            return value.toString().compareTo(literal);
        }
    }
}
