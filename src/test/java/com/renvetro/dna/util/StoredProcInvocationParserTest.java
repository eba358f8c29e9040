/*
 * Checks what StoredProcInvocationParser.parse returns: a two-element array of the function name
 * and its arguments, where each argument becomes a Java value chosen by its syntax.
 */
package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StoredProcInvocationParserTest {
    private final StoredProcInvocationParser p = new StoredProcInvocationParser();

    @Test
    void parsesCallsIntoNameAndArgs() {
        Object[] r = p.parse("count[`tbl]");
        assertEquals("count", r[0]);
        // When every argument is a symbol, the argument array itself is a String[].
        assertArrayEquals(new String[]{"tbl"}, (String[]) r[1]);

        // Mixed arguments give an Object[]: 1 becomes an Integer, `a a String and a double-quoted
        // string a char[].
        Object[] args = (Object[]) p.parse("f[1;`a;\"s\"]")[1];
        assertEquals(1, args[0]);
        assertEquals("a", args[1]);
        assertArrayEquals("s".toCharArray(), (char[]) args[2]);

        r = p.parse("select[`t;(`i`a);\"i>5\"]");
        args = (Object[]) r[1];
        assertEquals("select", r[0]);
        assertEquals("t", args[0]);
        assertArrayEquals(new String[]{"i", "a"}, (String[]) args[1]);
        assertArrayEquals("i>5".toCharArray(), (char[]) args[2]);

        // Empty brackets and the backslash commands \f and \a all give the bare name with no
        // arguments.
        for (String f : new String[]{"tables[]", "\\f", "\\a"}) {
            r = p.parse(f);
            assertEquals(f.replace("[]", ""), r[0]);
            assertEquals(0, ((Object[]) r[1]).length);
        }
    }

    @Test
    void spaceSeparatesListItemsOnlyInsideParentheses() {
        // Leading blanks, blanks around arguments and double spaces are all ignored; the mixed
        // list (1 2.5) widens to a double[].
        Object[] args = (Object[]) p.parse(" f[ (1 2 3); (1  2.5); 2.5; (`a `b) ]")[1];
        assertArrayEquals(new int[]{1, 2, 3}, (int[]) args[0]);
        assertArrayEquals(new double[]{1, 2.5}, (double[]) args[1]);
        assertEquals(2.5, args[2]);
        assertArrayEquals(new String[]{"a", "b"}, (String[]) args[3]);
    }

    @Test
    void missingNameIsRecoveredAsPlaceholder() {
        // ANTLR recovers by inventing the missing ID; the service then reports it as not supported
        Object[] r = p.parse("`tbl");
        assertEquals("<missing ID>", r[0]);
        assertEquals(0, ((Object[]) r[1]).length);
    }
}
