// Replacement for the platform's base library: what an expression built from an entity's fields is for.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition,
    Formula
}
