package com.citigroup.msgexpr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Map;

/**
 * Stand-in for the msgexpr where-clause builder: parses a clause such as
 * {@code sym = 'IBM' and (px >= 10.5 || not active)} into an {@link Expression}.
 * Operands: names (letters, digits, '_', '.', '$'), numbers (whole numbers give Long, others
 * Double), strings in single or double quotes (backslash escapes the next char), true, false,
 * null. Operators: = == != <> < <= > >=, and/&&, or/||, not/!, unary minus and parentheses.
 * Keywords are case-insensitive.
 */
public final class ExpressionBuilder {

    private final String src;
    private int pos;

    private ExpressionBuilder(String src) {
        this.src = src;
    }

    public static Expression create(String clause) throws ParseException {
        ExpressionBuilder b = new ExpressionBuilder(clause);
        Expression e = b.or();
        b.skipWs();
        if (b.pos < clause.length())
            throw b.error("unexpected '" + clause.charAt(b.pos) + "'");
        return e;
    }

    private Expression or() throws ParseException {
        Expression l = and();
        while (word("or") || symbol("||")) {
            Expression a = l, b = and();
            l = (f, d) -> {
                Boolean x = bool(a.evaluate(f, d)), y;
                if (Boolean.TRUE.equals(x)) return x;
                y = bool(b.evaluate(f, d));
                return Boolean.TRUE.equals(y) ? y : x == null || y == null ? null : Boolean.FALSE;
            };
        }
        return l;
    }

    private Expression and() throws ParseException {
        Expression l = not();
        while (word("and") || symbol("&&")) {
            Expression a = l, b = not();
            l = (f, d) -> {
                Boolean x = bool(a.evaluate(f, d)), y;
                if (Boolean.FALSE.equals(x)) return x;
                y = bool(b.evaluate(f, d));
                return Boolean.FALSE.equals(y) ? y : x == null || y == null ? null : Boolean.TRUE;
            };
        }
        return l;
    }

    private Expression not() throws ParseException {
        if (word("not") || (!peek("!=") && symbol("!"))) {
            Expression a = not();
            return (f, d) -> {
                Boolean x = bool(a.evaluate(f, d));
                return x == null ? null : !x;
            };
        }
        return comparison();
    }

    private Expression comparison() throws ParseException {
        Expression a = primary();
        String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
        for (String op : ops) {
            if (symbol(op)) {
                Expression b = primary();
                return (f, d) -> compare(op, a.evaluate(f, d), b.evaluate(f, d));
            }
        }
        return a;
    }

    private Expression primary() throws ParseException {
        skipWs();
        if (pos >= src.length())
            throw error("operand expected");
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Expression e = or();
            if (!symbol(")"))
                throw error("')' expected");
            return e;
        }
        if (c == '-') {
            pos++;
            Expression a = primary();
            return (f, d) -> negate(a.evaluate(f, d));
        }
        if (c == '\'' || c == '"')
            return constant(string(c));
        if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))))
            return constant(number());
        if (isNameChar(c)) {
            int start = pos;
            while (pos < src.length() && isNameChar(src.charAt(pos)))
                pos++;
            String name = src.substring(start, pos);
            switch (name.toLowerCase()) {
                case "true": return constant(Boolean.TRUE);
                case "false": return constant(Boolean.FALSE);
                case "null": return constant(null);
                case "and": case "or": case "not":
                    pos = start;
                    throw error("operand expected");
            }
            return (f, d) -> {
                Object v = f == null ? null : f.get(name);
                return v == null && d != null ? d.get(name) : v;
            };
        }
        throw error("unexpected '" + c + "'");
    }

    private static Expression constant(Object v) {
        return (f, d) -> v;
    }

    private String string(char quote) throws ParseException {
        int start = pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == quote)
                return sb.toString();
            if (c == '\\' && pos < src.length())
                c = src.charAt(pos++);
            sb.append(c);
        }
        pos = start;
        throw error("string is not closed");
    }

    private Object number() throws ParseException {
        int start = pos;
        while (pos < src.length() && Character.isDigit(src.charAt(pos)))
            pos++;
        boolean whole = true;
        if (pos < src.length() && src.charAt(pos) == '.') {
            whole = false;
            pos++;
            while (pos < src.length() && Character.isDigit(src.charAt(pos)))
                pos++;
        }
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            whole = false;
            pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-'))
                pos++;
            if (pos >= src.length() || !Character.isDigit(src.charAt(pos)))
                throw error("exponent expected");
            while (pos < src.length() && Character.isDigit(src.charAt(pos)))
                pos++;
        }
        String text = src.substring(start, pos);
        try {
            return whole ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
        } catch (NumberFormatException e) {
            pos = start;
            throw error("bad number " + text);
        }
    }

    /** Consumes the keyword if it comes next as a whole word. */
    private boolean word(String w) {
        skipWs();
        int end = pos + w.length();
        if (end > src.length() || !src.regionMatches(true, pos, w, 0, w.length())
                || (end < src.length() && isNameChar(src.charAt(end))))
            return false;
        pos = end;
        return true;
    }

    private boolean symbol(String s) {
        if (!peek(s))
            return false;
        pos += s.length();
        return true;
    }

    private boolean peek(String s) {
        skipWs();
        return src.startsWith(s, pos);
    }

    private void skipWs() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
            pos++;
    }

    private ParseException error(String msg) {
        return new ParseException("where clause: " + msg + " at " + pos + " in [" + src + "]", pos);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private static Boolean bool(Object v) {
        if (v == null || v instanceof Boolean)
            return (Boolean) v;
        throw new IllegalArgumentException("not a boolean: " + v);
    }

    private static Object negate(Object v) {
        if (v == null)
            return null;
        if (isWhole(v))
            return -((Number) v).longValue();
        if (v instanceof Number)
            return -((Number) v).doubleValue();
        throw new IllegalArgumentException("not a number: " + v);
    }

    private static boolean isWhole(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /**
     * = and != treat null as a value (null = null is true); the ordering operators give null when
     * either side is null. Numbers compare by value across types, a Character compares as a
     * one-char String, and other values must be Comparable to each other.
     */
    private static Boolean compare(String op, Object a, Object b) {
        boolean eq = op.equals("=") || op.equals("==");
        boolean ne = op.equals("!=") || op.equals("<>");
        if (a == null || b == null) {
            if (eq || ne)
                return (a == b) == eq;
            return null;
        }
        if (a instanceof Character)
            a = a.toString();
        if (b instanceof Character)
            b = b.toString();
        int c;
        if (a instanceof Number && b instanceof Number)
            c = compareNumbers((Number) a, (Number) b);
        else if ((eq || ne) && !(a instanceof Comparable && a.getClass().isInstance(b)))
            c = a.equals(b) ? 0 : 1;
        else
            c = compareObjects(a, b);
        switch (op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return (c == 0) == eq;
        }
    }

    private static int compareNumbers(Number a, Number b) {
        if (isWhole(a) && isWhole(b))
            return Long.compare(a.longValue(), b.longValue());
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger)
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareObjects(Object a, Object b) {
        if (a instanceof Comparable && a.getClass().isInstance(b))
            return ((Comparable) a).compareTo(b);
        if (b instanceof Comparable && b.getClass().isInstance(a))
            return -((Comparable) b).compareTo(a);
        throw new IllegalArgumentException("cannot compare " + a.getClass().getSimpleName() + " with "
                + b.getClass().getSimpleName());
    }
}
