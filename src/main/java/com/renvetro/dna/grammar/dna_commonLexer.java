/*
 * Splits dna_common source text into tokens for the parser, choosing the rule by hand in mTokens
 * from the first characters. mNumber sorts numbers by lookahead into boolean lists, dates, doubles
 * and ints, and '-' or '.' starts a number only when a digit follows. Two fields carry state
 * between tokens: the count of open parentheses and the type of the last visible token. mWS reads
 * both to decide whether whitespace is a list separator, and reset clears them.
 */
package com.renvetro.dna.grammar;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Lexer for dna_commonParser; the token types are the parser's. Whitespace is hidden, except that
 * a run of whitespace between two elements inside '(' ')' is the ' ' separator token of the list
 * forms, so "(1 2)" and "(`a `b)" are lists while "f[1; 2]" and "( 1 2 )" still parse.
 */
public class dna_commonLexer extends Lexer {
	public static final int EOF = -1;
	/**
	 * The token numbers must equal the parser's, and mWS relies on BOOL_LIST through SYMBOL being
	 * consecutive, so renumbering changes which tokens a separator may follow.
	 */
	public static final int ID = 4;
	public static final int BOOL_LIST = 5;
	public static final int INT = 6;
	public static final int DOUBLE = 7;
	public static final int STRING = 8;
	public static final int DATE = 9;
	public static final int SYMBOL = 10;
	public static final int COMMENT = 11;
	public static final int WS = 12;
	public static final int ESC_SEQ = 13;
	public static final int CHAR = 14;
	public static final int EXPONENT = 15;
	public static final int HEX_DIGIT = 16;
	public static final int UNICODE_ESC = 17;
	public static final int OCTAL_ESC = 18;
	/**
	 * T__19 to T__24 are '[', ';', ']', '(', the ' ' separator and ')' in that order, as mTokens
	 * and mWS assign them.
	 */
	public static final int T__19 = 19;
	public static final int T__20 = 20;
	public static final int T__21 = 21;
	public static final int T__22 = 22;
	public static final int T__23 = 23;
	public static final int T__24 = 24;

	/** Open '(' count and type of the last token on the default channel. */
	private int depth = 0;
	private int lastType = EOF;

	public dna_commonLexer() {
	}

	public dna_commonLexer(CharStream input) {
		this(input, new RecognizerSharedState());
	}

	public dna_commonLexer(CharStream input, RecognizerSharedState state) {
		super(input, state);
	}

	public String getGrammarFileName() {
		return "dna_common.g";
	}

	@Override
	public void reset() {
		super.reset();
		// Without this, a reused lexer would keep the depth and last type left from the previous
		// input.
		depth = 0;
		lastType = EOF;
	}

	// '[' ';' ']' '(' ')'
	private void mPunct(int type, int c) throws RecognitionException {
		match(c);
		// Only parentheses count and brackets do not, so in "(f[1 2])" the space is still a
		// separator. A stray ')' never takes depth below 0.
		if (type == T__22) depth++;
		else if (type == T__24 && depth > 0) depth--;
		state.type = type;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// WS : (' '|'\t'|'\r'|'\n')+ {$channel=HIDDEN;} ; between list elements it is ' ' (T__23)
	public final void mWS() throws RecognitionException {
		int cnt = 0;
		while (isWs(input.LA(1))) {
			matchAny();
			cnt++;
		}
		if (cnt < 1) throw new EarlyExitException(1, input);
		int next = input.LA(1);
		// Whitespace is a separator only inside parentheses, after a literal (BOOL_LIST, INT,
		// DOUBLE, STRING, DATE or SYMBOL, but not ID), and before something other than ')', ';' or
		// end of input. In "(1 2)" the space follows an INT and precedes '2', so it is T__23. In
		// "( 1 2 )" the first space follows '(' and the last precedes ')', so both are hidden.
		if (depth > 0 && lastType >= BOOL_LIST && lastType <= SYMBOL && next != ')' && next != ';' && next != EOF) {
			state.type = T__23;
			state.channel = DEFAULT_TOKEN_CHANNEL;
		} else {
			state.type = WS;
			state.channel = HIDDEN;
		}
	}

	// ID : '\\' IDCHAR+ | ('a'..'z'|'A'..'Z'|'_'|'.') IDCHAR* ;
	public final void mID() throws RecognitionException {
		if (input.LA(1) == '\\') {
			match('\\');
			// A backslash must be followed by an identifier character, so a lone backslash is an
			// error.
			if (!isIdChar(input.LA(1))) throw new EarlyExitException(2, input);
		}
		else matchAny();
		while (isIdChar(input.LA(1))) matchAny();
		state.type = ID;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// SYMBOL : '`' ('a'..'z'|'A'..'Z'|'0'..'9'|'_'|'.'|':'|'/')* ;
	public final void mSYMBOL() throws RecognitionException {
		// No character is required after the backquote, so "`" alone is an empty SYMBOL; ':' and
		// '/' are allowed here but not in an ID.
		match('`');
		while (isIdChar(input.LA(1)) || input.LA(1) == ':' || input.LA(1) == '/') matchAny();
		state.type = SYMBOL;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// STRING : '"' ( ESC_SEQ | ~('\\'|'"') )* '"' ; ESC_SEQ : '\\' . ;
	public final void mSTRING() throws RecognitionException {
		match('"');
		while (true) {
			int c = input.LA(1);
			// The loop also stops at end of input, so on an unterminated string the closing match
			// fails instead of the loop running on.
			if (c == '"' || c == EOF) break;
			// A backslash and the character after it are both consumed, so an escaped quote does
			// not end the string.
			if (c == '\\') match('\\');
			matchAny();
		}
		match('"');
		state.type = STRING;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// BOOL_LIST : ('0'|'1')+ 'b' ;
	public final void mBOOL_LIST() throws RecognitionException {
		do matchRange('0', '1'); while (input.LA(1) == '0' || input.LA(1) == '1');
		match('b');
		state.type = BOOL_LIST;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// DATE : DIGIT DIGIT DIGIT DIGIT '.' DIGIT DIGIT '.' DIGIT DIGIT ;
	public final void mDATE() throws RecognitionException {
		for (int i = 0; i < 10; i++) {
			// The date is ten characters with dots at offsets 4 and 7, the shape dddd.dd.dd that
			// mNumber has already checked.
			if (i == 4 || i == 7) match('.');
			else matchRange('0', '9');
		}
		state.type = DATE;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// INT : '-'? DIGIT+ ;
	public final void mINT() throws RecognitionException {
		if (input.LA(1) == '-') match('-');
		mDigits();
		state.type = INT;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// DOUBLE : '-'? ( DIGIT+ ('.' DIGIT*)? | '.' DIGIT+ ) EXPONENT? 'f'? ;
	public final void mDOUBLE() throws RecognitionException {
		if (input.LA(1) == '-') match('-');
		// A leading '.' means there is no integer part, as in ".5" or "-.5".
		if (input.LA(1) != '.') mDigits();
		if (input.LA(1) == '.') {
			match('.');
			while (isDigit(input.LA(1))) matchAny();
		}
		// An exponent is taken only when a digit follows the 'e' and its optional sign; otherwise
		// the 'e' is left for the next token.
		if (exponentAt(1) > 0) mEXPONENT();
		if (input.LA(1) == 'f') match('f');
		state.type = DOUBLE;
		state.channel = DEFAULT_TOKEN_CHANNEL;
	}

	// fragment EXPONENT : ('e'|'E') ('+'|'-')? DIGIT+ ;
	private void mEXPONENT() throws RecognitionException {
		matchAny();
		if (input.LA(1) == '+' || input.LA(1) == '-') matchAny();
		mDigits();
	}

	private void mDigits() throws RecognitionException {
		do matchRange('0', '9'); while (isDigit(input.LA(1)));
	}

	public void mTokens() throws RecognitionException {
		int c = input.LA(1);
		switch (c) {
		case '[': mPunct(T__19, c); break;
		case ';': mPunct(T__20, c); break;
		case ']': mPunct(T__21, c); break;
		case '(': mPunct(T__22, c); break;
		case ')': mPunct(T__24, c); break;
		case '"': mSTRING(); break;
		case '`': mSYMBOL(); break;
		default:
			// '-' starts a number when a digit, or '.' and a digit, follows it, and '.' starts one
			// when a digit follows. Otherwise '.' begins an ID, and '-' matches no rule and
			// throws.
			if (isWs(c)) mWS();
			else if (isDigit(c) || ((c == '-' || c == '.') && startsNumber(c == '-' ? 2 : 1))) mNumber();
			else if (c == '\\' || c == '.' || c == '_' || isLetter(c)) mID();
			else throw new NoViableAltException("", 0, 0, input);
		}
		// Hidden whitespace leaves lastType alone, so mWS always sees the last visible token.
		if (state.channel == DEFAULT_TOKEN_CHANNEL) lastType = state.type;
	}

	/** Picks BOOL_LIST, DATE, DOUBLE or INT by looking ahead over the number. */
	private void mNumber() throws RecognitionException {
		int c = input.LA(1);
		if (c == '0' || c == '1') {
			int k = 1;
			while (input.LA(k) == '0' || input.LA(k) == '1') k++;
			// A run of 0s and 1s ending in 'b', such as "101b", is a boolean list; any other run
			// falls through to the date and number tests.
			if (input.LA(k) == 'b') {
				mBOOL_LIST();
				return;
			}
		}
		if (isDigit(c) && isDigit(input.LA(2)) && isDigit(input.LA(3)) && isDigit(input.LA(4)) && input.LA(5) == '.'
				&& isDigit(input.LA(6)) && isDigit(input.LA(7)) && input.LA(8) == '.' && isDigit(input.LA(9))
				&& isDigit(input.LA(10))) {
			mDATE();
			return;
		}
		// The optional '-' and the digits are skipped; a '.', an 'f' or an exponent right after
		// them makes a DOUBLE. "12.5" and "3f" are DOUBLE, while "12" and "2e" lex as INT, the "e"
		// in "2e" being left for an ID.
		int k = c == '-' ? 2 : 1;
		while (isDigit(input.LA(k))) k++;
		int n = input.LA(k);
		if (n == '.' || n == 'f' || exponentAt(k) > 0) mDOUBLE();
		else mINT();
	}

	/** Length of an exponent starting at LA(k), or 0 if there is none. */
	private int exponentAt(int k) {
		if (input.LA(k) != 'e' && input.LA(k) != 'E') return 0;
		int j = k + 1;
		if (input.LA(j) == '+' || input.LA(j) == '-') j++;
		// The value counts the 'e', the sign and only the first digit, and callers test it only
		// for being above 0; for "e+12" starting at k it is 3.
		return isDigit(input.LA(j)) ? j + 1 - k : 0;
	}

	/** True if a digit, or '.' and a digit, starts at LA(k). */
	private boolean startsNumber(int k) {
		int c = input.LA(k);
		return isDigit(c) || (c == '.' && isDigit(input.LA(k + 1)));
	}

	private static boolean isWs(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	private static boolean isLetter(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isIdChar(int c) {
		return isLetter(c) || isDigit(c) || c == '_' || c == '.';
	}
}
