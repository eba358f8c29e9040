package com.citigroup.msgexpr;

import java.util.Map;

/**
 * Stand-in for the msgexpr expression type: a parsed where clause, made by
 * {@link ExpressionBuilder#create(String)}.
 */
public interface Expression {

    /**
     * Evaluates against the values a name resolves to: names are looked up with
     * {@code fields.get(name)}, then in {@code defaults} (may be null) when that gives null.
     * Comparisons and and/or/not give a Boolean, or null when a null value leaves them unknown.
     */
    Object evaluate(Map<String, ?> fields, Map<String, ?> defaults);
}
