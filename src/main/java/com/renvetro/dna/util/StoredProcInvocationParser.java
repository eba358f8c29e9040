/*
 * Turns a call written as text, such as f[1;`a;(1 2 3)], into a two-element array holding the
 * function name and an array of its arguments. parse goes through parseNew, which runs the
 * ANTLR-generated dna_common lexer and parser and returns what its f_call rule builds. parseOld is
 * a hand-written scanner over the char array text. Its nextToken finds each delimited,
 * whitespace-trimmed token and leaves caret, tokenStart and tokenEnd in fields that the list and
 * value helpers then read, so each helper must use them before the next nextToken call replaces
 * them.
 */
package com.renvetro.dna.util;

import com.renvetro.dna.grammar.dna_commonLexer;
import com.renvetro.dna.grammar.dna_commonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

public class StoredProcInvocationParser {
    private static Logger logger = Logger.getLogger(StoredProcInvocationParser.class.getName());
    String input;
    char[] text;
    /**
     * Scan position shared by all helpers; nextToken leaves it on the delimiter where it stopped,
     * or on the end bound when no delimiter was found.
     */
    int caret = 0;
    List<Object> results;
    /**
     * Start (inclusive) and end (exclusive) in text of the last token that nextToken returned.
     */
    int tokenStart, tokenEnd;

    public Object[] parse(String inputText) {
        return parseNew(inputText);
    }
    
     public Object[] parseNew(String inputText) {
       dna_commonLexer lexer;
            lexer = new dna_commonLexer(new ANTLRStringStream(inputText));            

            CommonTokenStream tokens = new CommonTokenStream(lexer);
            dna_commonParser parser = new dna_commonParser(tokens);
            try {
                // f_call is the grammar's entry rule, so the whole input is parsed as one call.
                Object[] result = parser.f_call();
                if (logger.isLoggable(Level.INFO)) {
                    // Any input containing the substring authenticate is logged without its text
                    // or its parsed result.
                    if (inputText.indexOf("authenticate") >= 0) {
                        logger.info("Parsed command: authenticate. Not printed to protect password.");
                    } else {
                        logger.info("Parsed command: [" + inputText + "] -> [" + Arrays.deepToString(result) + "]");
                    }
                }
                return result;
            } catch (RecognitionException e) {
                e.printStackTrace();
                // On a grammar error the stack trace is printed and a two-element array of nulls
                // is returned instead of throwing.
                return new Object[2];
            }
                                
    }

    public Object[] parseOld(String inputText) {
        // Resetting caret and results lets the same instance run parseOld again.
        caret = 0;
        results = new ArrayList<Object>(7);
        input = inputText.trim();
        text = input.toCharArray();
        int len = text.length;
        // Reads the name up to the first '['; if there is none, caret ends at len.
        String funcName = nextToken(caret, len, '[', true);

        // With no '[', a bare name such as f gives {"f", []}, while a name ending in ']' without a
        // '[' is an error.
        if (caret == len)
            if (text[len - 1] != ']') return new Object[]{funcName, results.toArray()};
            else throw new RuntimeException("parse error at " + caret + ":  no '[' found.");
        else {
            if (text[len - 1] != ']') throw new RuntimeException("parse error at " + caret + ":  no ']' found.");
            // The bounds exclude both brackets: for f[1;2] (len 6), caret is 1 and the parameters
            // are scanned in [2,5).
            parseParamList(caret + 1, len - 1);
        }
        return new Object[]{funcName, results.toArray()};
    }

    private void parseParamList(int start, int end) {
        start = skipWhiteSpace(start, end);

        // Parameters are split on ';' and the loop ends at the first empty token, so an empty
        // parameter ends the list.
        String param = nextToken(start, end, ';', true);

        while (param.length() > 0) {
            // The next scan position is saved first because parseList moves caret inside the
            // current token.
            start = caret + 1;
            if (text[tokenStart] == '(') {
                int listStart = skipWhiteSpace(tokenStart + 1, tokenEnd);
                // For (1 2 3) the search starts after '(' and returns the index of the matching
                // ')'.
                int listEnd = nextMatching(listStart, tokenEnd, '(', ')');
                if (listEnd == -1) {
                    throw new RuntimeException("list expression is not closed at " + tokenEnd);
                }
                // trimWhiteSpace returns an inclusive index, so adding 1 turns it back into an
                // exclusive end.
                listEnd = trimWhiteSpace(listStart, listEnd - 1) + 1;
                results.add(parseList(listStart, listEnd));
            } else
                results.add(parseValue(param));
            param = nextToken(start, end, ';', true);
        }
    }

    private Object parseList(int start, int end) {
        // An empty () gives an empty Object array.
        if (start == end)
            return new Object[0];

        // The first or last char picks the list kind: a leading backtick means symbols, a trailing
        // b booleans, a trailing f doubles, and anything else ints; the suffix is cut off before
        // parsing.
        if (text[start] == '`')
            return parseSymbolList(start, end);
        else if (text[end - 1] == 'b')
            return parseBooleanList(start, end - 1);
        else if (text[end - 1] == 'f')
            return parseDoubleList(start, end - 1);
        else
            return parseIntList(start, end);
    }

    private String[] parseSymbolList(int start, int end) {
        // start+1 skips the first backtick, so `a`b gives {"a","b"}.
        List<String> syms = parseStringListHelper(start + 1, end, '`');
        String[] res = new String[syms.size()];
        syms.toArray(res);
        return res;
    }

    private boolean[] parseBooleanList(int start, int end) {
        // The array is sized by char count, so 101b gives {true,false,true}; any char other than 0
        // or 1 throws.
        boolean[] blist = new boolean[end - start];
        int i = 0;
        char c;
        while (start < end) {
            c = text[start++];
            if (c == '1')
                blist[i++] = true;
            else if (c == '0')
                blist[i++] = false;
            else
                throw new RuntimeException("boolean list contains invalid chars: '" + c + '\'');
        }
        return blist;
    }

    private double[] parseDoubleList(int start, int end) {
        // Elements are split on spaces, so 1 2.5f gives {1.0, 2.5}.
        List<String> syms = parseStringListHelper(start, end, ' ');

        double[] res = new double[syms.size()];
        int i = 0;
        for (String v : syms) {
            res[i++] = Double.valueOf(v);
        }
        return res;
    }

    private int[] parseIntList(int start, int end) {
        List<String> syms = parseStringListHelper(start, end, ' ');

        int[] res = new int[syms.size()];
        int i = 0;
        for (String v : syms) {
            // Integer.valueOf throws NumberFormatException on an element that is not an integer.
            res[i++] = Integer.valueOf(v);
        }
        return res;
    }

    private List<String> parseStringListHelper(int start, int end, char delim) {
        List<String> syms = new ArrayList<String>();

        String value = nextToken(start, end, delim, true);

        while (value.length() > 0) {
            syms.add(value);
            // caret+1 steps over the delimiter where nextToken stopped; an empty token ends the
            // list.
            value = nextToken(caret + 1, end, delim, true);
        }
        return syms;
    }

    /**
     * Scalar forms: 0b and 1b are Booleans, `sym is a String without the backtick, "text" is a
     * char[] without the quotes, a number with a '.' is a Double, and any other value is an
     * Integer.
     */
    private Object parseValue(String value) {
        if ("0b".equals(value))
            return Boolean.FALSE;
        if ("1b".equals(value))
            return Boolean.TRUE;
        if (value.charAt(0) == '`')
            return value.substring(1);
        if (value.charAt(0) == '"')
            return value.substring(1, value.length() - 1).toCharArray();
        else if (value.indexOf('.') == -1)
            return Integer.valueOf(value);
        return Double.valueOf(value);
    }

    private int skipWhiteSpace(int start, int end) {
        // Returns the first non-whitespace index in [start,end), or end if there is none.
        while (start < end &&
                (text[start] == ' ' || text[start] == '\t' || text[start] == '\n' || text[start] == '\r'))
            start++;
        return start;
    }

    private final int trimWhiteSpace(int start, int end) {
        // Moves end down over whitespace and returns an inclusive last index that is never below
        // start.
        while (start < end &&
                (text[end] == ' ' || text[end] == '\t' || text[end] == '\n' || text[end] == '\r'))
            end--;
        return end;
    }

    private String nextToken(int start, int end, char delim, boolean skipWhiteSpace) {
        if (skipWhiteSpace)
            caret = skipWhiteSpace(start, end);
        else
            caret = start;

        // When only whitespace is left, it returns the empty string that callers use as their stop
        // signal.
        if (caret >= end) return "";

        start = caret;
        while (caret < end && text[caret] != delim) caret++;

        // caret now sits on the delimiter or at end, so the token's last char is the one just
        // before it.
        end = caret - 1;
        if (skipWhiteSpace) end = trimWhiteSpace(start, end);
        tokenStart = start;
        tokenEnd = end + 1;
        return new String(text, tokenStart, tokenEnd - tokenStart);
    }

    private int nextMatching(int start, int end, char open, char close) {
        // The count starts at 1 because the opening bracket before start is already consumed;
        // nested pairs raise and lower it.
        int count = 1;
        while (start < end) {
            if (text[start] == open)
                count++;
            else if (text[start] == close)
                count--;
            if (count == 0) return start;
            start++;
        }
        // No matching close was found within [start,end).
        return -1;
    }
}
