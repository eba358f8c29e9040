/*
 * Parses an identifier followed by an optional bracketed list of values, using the ANTLR 3
 * runtime. f_call matches the identifier and loops over ';'-separated items, calling value for
 * each one. value recognises either a single literal token or a parenthesised list, and it
 * recurses when a list contains nested lists. Each rule starts with the MyList returned by nl,
 * hands every item to atl, and returns what ta or cta give for that list. The idl field carries
 * the DOUBLE flag for numeric lists. Every pushFollow must be matched by a state._fsp decrement so
 * the follow stack stays balanced.
 */
package com.renvetro.dna.grammar;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.DFA;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Recursive-descent parser over a TokenStream. The rule methods use the literal punctuation types
 * 19 to 24 as bare numbers rather than through the T__ constants.
 */
public class dna_commonParser extends BaseDnaParser {
	/**
	 * Indexed by token type. For example, ID is 4, so entry 4 is "ID". Entries 19 to 24 are the
	 * literal tokens '[', ';', ']', '(', the single space and ')'.
	 */
	public static final String[] tokenNames = new String[] { "<invalid>",
			"<EOR>", "<DOWN>", "<UP>", "ID", "BOOL_LIST", "INT", "DOUBLE",
			"STRING", "DATE", "SYMBOL", "COMMENT", "WS", "ESC_SEQ", "CHAR",
			"EXPONENT", "HEX_DIGIT", "UNICODE_ESC", "OCTAL_ESC", "'['", "';'",
			"']'", "'('", "' '", "')'" };
	public static final int EXPONENT = 15;
	public static final int BOOL_LIST = 5;
	public static final int SYMBOL = 10;
	
	
	/**
	 * T__19 to T__24 name the literal tokens, and their values equal the positions of the quoted
	 * entries in tokenNames.
	 */
	public static final int T__24 = 24;
	public static final int T__23 = 23;
	public static final int T__22 = 22;
	public static final int T__21 = 21;
	public static final int UNICODE_ESC = 17;
	public static final int T__20 = 20;
	public static final int OCTAL_ESC = 18;
	public static final int CHAR = 14;
	public static final int HEX_DIGIT = 16;
	public static final int INT = 6;
	public static final int ID = 4;
	/**
	 * The runtime reports this type at end of input; neither rule here matches it explicitly.
	 */
	public static final int EOF = -1;
	public static final int T__19 = 19;
	public static final int WS = 12;
	public static final int ESC_SEQ = 13;
	public static final int DOUBLE = 7;
	public static final int DATE = 9;
	public static final int COMMENT = 11;
	public static final int STRING = 8;

	/**
	 * Starts with a fresh RecognizerSharedState, so the follow stack and error flags belong to
	 * this parser alone.
	 */
	public dna_commonParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}

	/**
	 * Lets a caller supply the RecognizerSharedState, which holds the follow stack that f_call and
	 * value push and pop.
	 */
	public dna_commonParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}

	public String[] getTokenNames() {
		return tokenNames;
	}

	public String getGrammarFileName() {
		return "C:\\src\\perforce_workspace\\EQDEPOT2\\TRADINGSERVICES\\DNA_Grammar\\dna_common.g";
	}

	// $ANTLR start "f_call"
	public final Object[] f_call() throws RecognitionException {
		// Assigned only when the rule completes. After a reported and recovered
		// RecognitionException the caller therefore receives null, not a partial array.
		Object[] vals = null;

		Token ID1 = null;
		Object v = null;

		// Items are added in input order. When the input has no brackets the list gets no items,
		// but it is still passed to ta.
		MyList l = nl();
		try {
			// ID ( '[' (v= value )? ( ';' v= value )* ']' )?
			{
				// The ID is mandatory; a missing one raises RecognitionException, which the catch
				// at the end handles.
				ID1 = (Token) match(input, ID, FOLLOW_ID_in_f_call48);

				// ( '[' (v= value )? ( ';' v= value )* ']' )?
				int alt3 = 2;
				int LA3_0 = input.LA(1);

				// Only '[' (type 19) opens the argument list. Any other lookahead means a bare ID
				// with no arguments.
				if ((LA3_0 == 19)) {
					alt3 = 1;
				}
				switch (alt3) {
				case 1:
					// '[' (v= value )? ( ';' v= value )* ']'
				{
					match(input, 19, FOLLOW_19_in_f_call51);
					// (v= value )?
					int alt1 = 2;
					int LA1_0 = input.LA(1);

					// A value can start with any type from BOOL_LIST to SYMBOL (5 to 10) or with
					// '(' (22). Otherwise the first value is skipped, so "[]" is accepted, and so
					// is "[;1]", which yields a single item.
					if (((LA1_0 >= BOOL_LIST && LA1_0 <= SYMBOL) || LA1_0 == 22)) {
						alt1 = 1;
					}
					switch (alt1) {
					case 1:
						// v= value
					{
						pushFollow(FOLLOW_value_in_f_call56);
						v = value();

						// Pops the follow set pushed just before value(). Skipping this would grow
						// the follow stack with every argument.
						state._fsp--;

						atl(l, v);

					}
						break;

					}

					// ( ';' v= value )*
					loop2: while (true) {
						// Each pass consumes ';' and then a value, so "[1;2;3]" adds 1, then 2,
						// then 3.
						int alt2 = 2;
						int LA2_0 = input.LA(1);

						if ((LA2_0 == 20)) {
							alt2 = 1;
						}

						switch (alt2) {
						case 1:
							// ';' v= value
						{
							match(input, 20, FOLLOW_20_in_f_call62);
							pushFollow(FOLLOW_value_in_f_call66);
							v = value();

							state._fsp--;

							atl(l, v);

						}
							break;

						default:
							break loop2;
						}
					}

					// Once '[' has been seen, the closing ']' (21) is required; an unclosed list
					// raises RecognitionException.
					match(input, 21, FOLLOW_21_in_f_call73);

				}
					break;

				}

				// Element 0 is the ID text and element 1 is ta applied to the collected list. For
				// example, "f[1;2]" gives "f" and ta of a two-item list.
				return vals = new Object[] { ID1 != null ? ID1.getText() : null, ta(l) };
			}

		}

		catch (RecognitionException re) {
			// Reports the error and then resynchronises the input using the follow sets, leaving
			// vals null.
			reportError(re);
			recover(input, re);
		}
		return vals;
	}

	// $ANTLR end "f_call"

	// $ANTLR start "value"
	// ( BOOL_LIST | INT | DOUBLE | STRING | DATE | SYMBOL | '(' s= SYMBOL ( ( ' ' )? s= SYMBOL )* ')'
	// | '(' (t= INT | t= DOUBLE ) ( ' ' (t= INT | t= DOUBLE ) )* ')' | '(' t= DATE ( ' ' t= DATE )*
	// ')' | '(' t= STRING ( ' ' t= STRING )* ')' | '(' val= value ( ';' val= value )* ')' );
	public final Object value() throws RecognitionException {
		// Assigned only as the last step of each alternative, so any exception before that point
		// leaves it null if he returns.
		Object v = null;

		Token s = null;
		Token t = null;
		Token BOOL_LIST2 = null;
		Token INT3 = null;
		Token DOUBLE4 = null;
		Token STRING5 = null;
		Token DATE6 = null;
		Token SYMBOL7 = null;
		Object val = null;

		// Only the parenthesised alternatives 7 to 11 use this list; the single-token alternatives
		// ignore it.
		MyList l = nl();
		// Reset on every call, and only alternative 8 sets it true. Because it is a field, a
		// nested value call in alternative 11 also resets it.
		idl = false;
		try {
			int alt12 = 11;

			// Alternatives 7 to 11 all begin with '(', so the predictor must look beyond that
			// token to choose among them.
			alt12 = dfa12.predict(input);
			switch (alt12) {
			case 1:
				// BOOL_LIST
			{
				BOOL_LIST2 = (Token) match(input, BOOL_LIST, FOLLOW_BOOL_LIST_in_value98);
				// pbl receives the whole token rather than its text, unlike the other single-token
				// alternatives.
				v = pbl(BOOL_LIST2);

			}
				break;
			case 2:
				// INT
			{
				INT3 = (Token) match(input, INT, FOLLOW_INT_in_value105);
				v = pi(INT3 != null ? INT3.getText() : null);

			}
				break;
			case 3:
				// DOUBLE
			{
				DOUBLE4 = (Token) match(input, DOUBLE, FOLLOW_DOUBLE_in_value112);
				v = pd(DOUBLE4 != null ? DOUBLE4.getText() : null);

			}
				break;
			case 4:
				// STRING
			{
				STRING5 = (Token) match(input, STRING, FOLLOW_STRING_in_value120);
				v = pstr(STRING5 != null ? STRING5.getText() : null);

			}
				break;
			case 5:
				// DATE
			{
				DATE6 = (Token) match(input, DATE, FOLLOW_DATE_in_value127);
				v = pdt(DATE6 != null ? DATE6.getText() : null);

			}
				break;
			case 6:
				// SYMBOL
			{
				SYMBOL7 = (Token) match(input, SYMBOL, FOLLOW_SYMBOL_in_value134);
				v = ps(SYMBOL7 != null ? SYMBOL7.getText() : null);

			}
				break;
			case 7:
				// '(' s= SYMBOL ( ( ' ' )? s= SYMBOL )* ')'
			{
				// Symbol list: items may be separated by an optional space, so adjacent SYMBOL
				// tokens with no ' ' between them are also accepted.
				match(input, 22, FOLLOW_22_in_value141);
				s = (Token) match(input, SYMBOL, FOLLOW_SYMBOL_in_value145);

				atl(l, ps(s != null ? s.getText() : null));

				// ( ( ' ' )? s= SYMBOL )*
				loop5: while (true) {
					int alt5 = 2;
					int LA5_0 = input.LA(1);

					// Keeps going while the next token is another SYMBOL or a space (23); a ')'
					// ends the loop.
					if ((LA5_0 == SYMBOL || LA5_0 == 23)) {
						alt5 = 1;
					}

					switch (alt5) {
					case 1:
						// ( ' ' )? s= SYMBOL
					{
						// ( ' ' )?
						int alt4 = 2;
						int LA4_0 = input.LA(1);

						if ((LA4_0 == 23)) {
							alt4 = 1;
						}
						switch (alt4) {
						case 1:
							// ' '
						{
							match(input, 23, FOLLOW_23_in_value150);

						}
							break;

						}

						s = (Token) match(input, SYMBOL, FOLLOW_SYMBOL_in_value155);
						atl(l, ps(s != null ? s.getText() : null));

					}
						break;

					default:
						break loop5;
					}
				}

				match(input, 24, FOLLOW_24_in_value161);
				v = ta(l);

			}
				break;
			case 8:
				// '(' (t= INT | t= DOUBLE ) ( ' ' (t= INT | t= DOUBLE ) )* ')'
			{
				// Numeric list: unlike the symbol list, each later item must be preceded by ' '.
				// The list stores the raw tokens, not converted values.
				match(input, 22, FOLLOW_22_in_value168);
				// (t= INT | t= DOUBLE )
				int alt6 = 2;
				int LA6_0 = input.LA(1);

				if ((LA6_0 == INT)) {
					alt6 = 1;
				} else if ((LA6_0 == DOUBLE)) {
					alt6 = 2;
				} else {
					// Anything other than INT or DOUBLE after '(' is an error. The Exception
					// handler at the end of value catches this exception.
					NoViableAltException nvae = new NoViableAltException("", 6, 0, input);

					throw nvae;
				}
				switch (alt6) {
				case 1:
					// t= INT
				{
					t = (Token) match(input, INT, FOLLOW_INT_in_value174);
					atl(l, t);

				}
					break;
				case 2:
					// t= DOUBLE
				{
					t = (Token) match(input, DOUBLE, FOLLOW_DOUBLE_in_value179);
					atl(l, t);
					// Marks the list as holding at least one DOUBLE, and later INT items never
					// clear the flag.
					idl = true;

				}
					break;

				}

				// ( ' ' (t= INT | t= DOUBLE ) )*
				loop8: while (true) {
					int alt8 = 2;
					int LA8_0 = input.LA(1);

					if ((LA8_0 == 23)) {
						alt8 = 1;
					}

					switch (alt8) {
					case 1:
						// ' ' (t= INT | t= DOUBLE )
					{
						match(input, 23, FOLLOW_23_in_value186);
						// (t= INT | t= DOUBLE )
						int alt7 = 2;
						int LA7_0 = input.LA(1);

						if ((LA7_0 == INT)) {
							alt7 = 1;
						} else if ((LA7_0 == DOUBLE)) {
							alt7 = 2;
						} else {
							NoViableAltException nvae = new NoViableAltException("", 7, 0, input);

							throw nvae;
						}
						switch (alt7) {
						case 1:
							// t= INT
						{
							t = (Token) match(input, INT, FOLLOW_INT_in_value191);
							atl(l, t);

						}
							break;
						case 2:
							// t= DOUBLE
						{
							t = (Token) match(input, DOUBLE, FOLLOW_DOUBLE_in_value196);
							atl(l, t);
							idl = true;

						}
							break;

						}

					}
						break;

					default:
						break loop8;
					}
				}

				match(input, 24, FOLLOW_24_in_value202);
				// cta receives the raw tokens plus idl. "(1 2)" passes false, while "(1 2.5 3)"
				// passes true because its second item set idl.
				v = cta(l, idl);

			}
				break;
			case 9:
				// '(' t= DATE ( ' ' t= DATE )* ')'
			{
				// Date list: items need ' ' separators, and each token's text goes through pdt
				// before it is added.
				match(input, 22, FOLLOW_22_in_value209);
				t = (Token) match(input, DATE, FOLLOW_DATE_in_value213);
				atl(l, pdt(t != null ? t.getText() : null));

				// ( ' ' t= DATE )*
				loop9: while (true) {
					int alt9 = 2;
					int LA9_0 = input.LA(1);

					if ((LA9_0 == 23)) {
						alt9 = 1;
					}

					switch (alt9) {
					case 1:
						// ' ' t= DATE
					{
						match(input, 23, FOLLOW_23_in_value218);
						t = (Token) match(input, DATE, FOLLOW_DATE_in_value222);
						atl(l, pdt(t != null ? t.getText() : null));

					}
						break;

					default:
						break loop9;
					}
				}

				match(input, 24, FOLLOW_24_in_value229);
				v = ta(l);

			}
				break;
			case 10:
				// '(' t= STRING ( ' ' t= STRING )* ')'
			{
				// String list: same shape as the date list, but each item goes through pstr
				// instead.
				match(input, 22, FOLLOW_22_in_value236);
				t = (Token) match(input, STRING, FOLLOW_STRING_in_value240);
				atl(l, pstr(t != null ? t.getText() : null));

				// ( ' ' t= STRING )*
				loop10: while (true) {
					int alt10 = 2;
					int LA10_0 = input.LA(1);

					if ((LA10_0 == 23)) {
						alt10 = 1;
					}

					switch (alt10) {
					case 1:
						// ' ' t= STRING
					{
						match(input, 23, FOLLOW_23_in_value245);
						t = (Token) match(input, STRING, FOLLOW_STRING_in_value249);
						atl(l, pstr(t != null ? t.getText() : null));

					}
						break;

					default:
						break loop10;
					}
				}

				match(input, 24, FOLLOW_24_in_value255);
				v = ta(l);

			}
				break;
			case 11:
				// '(' val= value ( ';' val= value )* ')'
			{
				// Nested list: items are full values separated by ';'. So "((1 2);(a b))" recurses
				// once for the numeric list and once for the symbol list.
				match(input, 22, FOLLOW_22_in_value262);
				pushFollow(FOLLOW_value_in_value266);
				val = value();

				// Must follow every recursive call to balance its pushFollow, including the second
				// call below.
				state._fsp--;

				atl(l, val);
				// ( ';' val= value )*
				loop11: while (true) {
					int alt11 = 2;
					int LA11_0 = input.LA(1);

					if ((LA11_0 == 20)) {
						alt11 = 1;
					}

					switch (alt11) {
					case 1:
						// ';' val= value
					{
						match(input, 20, FOLLOW_20_in_value271);
						pushFollow(FOLLOW_value_in_value275);
						val = value();

						state._fsp--;

						atl(l, val);

					}
						break;

					default:
						break loop11;
					}
				}

				match(input, 24, FOLLOW_24_in_value281);
				v = ta(l);

			}
				break;

			}
		}

		catch (Exception ex) {
			// Every failure in value goes to he, not to the reportError/recover pair that f_call
			// uses. This includes the NoViableAltException thrown above and any thrown by
			// dfa12.predict.
			he(ex);
		}
		return v;
	}

	// $ANTLR end "value"

	protected DFA12 dfa12 = new DFA12(this);
	/**
	 * Packed tables for the decision predictor. The DFA helpers below unpack them into the arrays
	 * that DFA12 reads.
	 */
	static final String DFA12_eotS = "\23\uffff";
	static final String DFA12_eofS = "\23\uffff";
	static final String DFA12_minS = "\1\5\6\uffff\1\5\1\12\2\24\1\uffff\2\24\5\uffff";
	static final String DFA12_maxS = "\1\26\6\uffff\1\26\3\30\1\uffff\2\30\5\uffff";
	static final String DFA12_acceptS = "\1\uffff\1\1\1\2\1\3\1\4\1\5\1\6\4\uffff\1\13\2\uffff\2\7\1\11\1\12\1\10";
	static final String DFA12_specialS = "\23\uffff}>";
	static final String[] DFA12_transitionS = { "\1\1\1\2\1\3\1\4\1\5\1\6\13\uffff\1\7", "", "", "", "", "", "",
			"\1\13\1\14\1\15\1\12\1\11\1\10\13\uffff\1\13", "\1\16\11\uffff\1\13\2\uffff\1\16\1\17",
			"\1\13\2\uffff\2\20", "\1\13\2\uffff\2\21", "", "\1\13\2\uffff\2\22", "\1\13\2\uffff\2\22", "", "", "",
			"", "" };
	static final short[] DFA12_eot = DFA.unpackEncodedString(DFA12_eotS);
	static final short[] DFA12_eof = DFA.unpackEncodedString(DFA12_eofS);
	static final char[] DFA12_min = DFA.unpackEncodedStringToUnsignedChars(DFA12_minS);
	static final char[] DFA12_max = DFA.unpackEncodedStringToUnsignedChars(DFA12_maxS);
	static final short[] DFA12_accept = DFA.unpackEncodedString(DFA12_acceptS);
	static final short[] DFA12_special = DFA.unpackEncodedString(DFA12_specialS);
	/**
	 * Holds one unpacked row per state, filled from DFA12_transitionS by the static initializer.
	 */
	static final short[][] DFA12_transition;

	static {
		// Runs once when the class loads, so every parser instance shares the same transition
		// arrays.
		int numStates = DFA12_transitionS.length;
		DFA12_transition = new short[numStates][];
		for (int i = 0; i < numStates; i++) {
			DFA12_transition[i] = DFA.unpackEncodedString(DFA12_transitionS[i]);
		}
	}

	/**
	 * Predictor for decision 12 in value. It plugs the static tables into the runtime DFA, whose
	 * predict returns the alternative number, 1 to 11, that value switches on.
	 */
	class DFA12 extends DFA {

		public DFA12(BaseRecognizer recognizer) {
			this.recognizer = recognizer;
			this.decisionNumber = 12;
			this.eot = DFA12_eot;
			this.eof = DFA12_eof;
			this.min = DFA12_min;
			this.max = DFA12_max;
			this.accept = DFA12_accept;
			this.special = DFA12_special;
			this.transition = DFA12_transition;
		}

		@Override
		public String getDescription() {
			// Text used in error messages when prediction fails; it restates the alternatives of
			// value.
			return "26:1: value returns [Object v] : ( BOOL_LIST | INT | DOUBLE | STRING | DATE | SYMBOL | '(' s= SYMBOL ( ( ' ' )? s= SYMBOL )* ')' | '(' (t= INT | t= DOUBLE ) ( ' ' (t= INT | t= DOUBLE ) )* ')' | '(' t= DATE ( ' ' t= DATE )* ')' | '(' t= STRING ( ' ' t= STRING )* ')' | '(' val= value ( ';' val= value )* ')' );";
		}
	}

	/**
	 * Each FOLLOW set marks the token types that may come after the named element, one bit per
	 * type. match and pushFollow pass these sets to the runtime for error recovery.
	 */
	public static final BitSet FOLLOW_ID_in_f_call48 = new BitSet(new long[] { 0x0000000000080002L });
	public static final BitSet FOLLOW_19_in_f_call51 = new BitSet(new long[] { 0x00000000007007E0L });
	public static final BitSet FOLLOW_value_in_f_call56 = new BitSet(new long[] { 0x0000000000300000L });
	public static final BitSet FOLLOW_20_in_f_call62 = new BitSet(new long[] { 0x00000000004007E0L });
	public static final BitSet FOLLOW_value_in_f_call66 = new BitSet(new long[] { 0x0000000000300000L });
	public static final BitSet FOLLOW_21_in_f_call73 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_BOOL_LIST_in_value98 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_INT_in_value105 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_DOUBLE_in_value112 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_STRING_in_value120 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_DATE_in_value127 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_SYMBOL_in_value134 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_22_in_value141 = new BitSet(new long[] { 0x0000000000000400L });
	public static final BitSet FOLLOW_SYMBOL_in_value145 = new BitSet(new long[] { 0x0000000001800400L });
	public static final BitSet FOLLOW_23_in_value150 = new BitSet(new long[] { 0x0000000000000400L });
	public static final BitSet FOLLOW_SYMBOL_in_value155 = new BitSet(new long[] { 0x0000000001800400L });
	public static final BitSet FOLLOW_24_in_value161 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_22_in_value168 = new BitSet(new long[] { 0x00000000000000C0L });
	public static final BitSet FOLLOW_INT_in_value174 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_DOUBLE_in_value179 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_23_in_value186 = new BitSet(new long[] { 0x00000000000000C0L });
	public static final BitSet FOLLOW_INT_in_value191 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_DOUBLE_in_value196 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_24_in_value202 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_22_in_value209 = new BitSet(new long[] { 0x0000000000000200L });
	public static final BitSet FOLLOW_DATE_in_value213 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_23_in_value218 = new BitSet(new long[] { 0x0000000000000200L });
	public static final BitSet FOLLOW_DATE_in_value222 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_24_in_value229 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_22_in_value236 = new BitSet(new long[] { 0x0000000000000100L });
	public static final BitSet FOLLOW_STRING_in_value240 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_23_in_value245 = new BitSet(new long[] { 0x0000000000000100L });
	public static final BitSet FOLLOW_STRING_in_value249 = new BitSet(new long[] { 0x0000000001800000L });
	public static final BitSet FOLLOW_24_in_value255 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_22_in_value262 = new BitSet(new long[] { 0x00000000004007E0L });
	public static final BitSet FOLLOW_value_in_value266 = new BitSet(new long[] { 0x0000000001100000L });
	public static final BitSet FOLLOW_20_in_value271 = new BitSet(new long[] { 0x00000000004007E0L });
	public static final BitSet FOLLOW_value_in_value275 = new BitSet(new long[] { 0x0000000001100000L });
	public static final BitSet FOLLOW_24_in_value281 = new BitSet(new long[] { 0x0000000000000002L });

}
