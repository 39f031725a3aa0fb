/*
 * Splits a character stream into quoted-string tokens and the runs of text between them, tracking
 * the current line number. Each nextToken call clears the caller's buffer, fills it and returns
 * TT_STRING, TT_TEXT or TT_EOF. A text run stops before an unescaped quote and pushes that quote
 * back, so the next call starts a string with it. The unread methods keep the line count in step
 * by undoing each newline they push back.
 */
package welvavia.common.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class Tokenizer {
	public static final int TT_STRING = 1;
	public static final int TT_TEXT = 2;
	public static final int TT_EOF = 3;
	
	private static final String[] ttypes = {
		"TT_???   (?) ",
		"TT_STRING(1) ",
		"TT_TEXT  (2) ",
		"TT_EOF   (3) "
	};
	
	/**
	 * Pushback capacity: at most this many characters can be unread before reading again.
	 */
	protected static int PUSH_BACK_SIZE = 256;
	
	PushbackReader mReader=null;

	int mLineNo=1;

	boolean mbStringsSpanLines = false;
	
	boolean mbDebug=false;

	public Tokenizer(Reader r) {
		mReader = new PushbackReader(r,PUSH_BACK_SIZE);
	}
	
	public void setDebug(boolean b) { mbDebug = b; }

	public int getLineNo() {return mLineNo;}
	
	public int read() throws IOException {
		int ich = mReader.read();
		if (ich == '\n') mLineNo++;
		return ich;
	}

	public void unread(char ch) throws IOException{
		if (ch == '\n') mLineNo--;
		mReader.unread(ch);
	}
	
	public void unread(StringBuilder sb) throws IOException{
		for (int x=sb.length()-1; x>=0; x--) {
			if (sb.charAt(x) == '\n') mLineNo--;
			mReader.unread(sb.charAt(x));
		}
	}

	public void unread(String s) throws IOException{
		for (int x=s.length()-1; x>=0; x--) {
			if (s.charAt(x) == '\n') mLineNo--;
			mReader.unread(s.charAt(x));
		}
	}

	public void setStringsSpanLines(boolean b) { mbStringsSpanLines = b; }
	
	public int nextToken(StringBuilder token) throws IOException {
		int tt = next(token);
		// ttypes is indexed by tt directly, which works because the token types run from 1 to 3.
		if (mbDebug) System.out.printf("%s  (%,d) [%s]\n",ttypes[tt],token.length(),token);
		return tt;
	}

	public String tokenType(int tt) {
		return (tt >= 0 && tt < ttypes.length)? ttypes[tt] : "TT_UNKNOWN_TOKEN";
	}
	
	private int next(StringBuilder token) throws IOException{

		token.setLength(0);		// start afresh
		
		int c = read(), result=TT_EOF;

		if ((c == '\'') || (c == '\"')) {
			char start = (char)c;
			token.append((char)c);
			c = read();
			// A backslash and the character after it are both kept, so an escaped quote does not
			// end the string. Unless strings may span lines, a newline also ends the loop.
			while   ((c >= 0) && (c != start) && (mbStringsSpanLines || (c != '\n'))) {
				if (c == '\\') {
					token.append((char)c);
					c = read();
				}
				if (c >= 0) token.append((char)c);
				c = read();
			}
			if (c == start) {
				token.append((char)c);
				result = TT_STRING;
			} else {
				// An unterminated string, cut off by a newline or by end of input, comes back as
				// TT_TEXT, including that newline.
				if (c >= 0) token.append((char)c);
				result = TT_TEXT;
			}
			return result;
		}

		// get the token ...  stop at a string token
		int pc = 0;

		while (c >= 0) {
			result = TT_TEXT;
			// pc holds the previous character, so a quote right after a backslash stays in the
			// text.
			if ((( c == '\'') || (c == '\"')) && (pc != '\\')) {
				unread((char)c);
				return result;
			}
			token.append((char)c);
			pc = c;   //   Save  a copy of the character read.
			c = read();
		}
		// result stays TT_EOF only when the first read hits end of input. A final text run is
		// therefore returned as TT_TEXT, and the next call gives TT_EOF with an empty token.
		return result;
	}
	
	public String position() {
		return "(line:" + mLineNo +") ";
	}
	
	public static void main(String[] args) throws IOException {
		for(String n:args) {
		System.out.println("Looking at file "+ n);
		System.out.println("----------------------------");
		try (FileReader reader = new FileReader(n)) {
			Tokenizer tokenizer = new Tokenizer(reader);
			tokenizer.setDebug(true);
			StringBuilder token = new StringBuilder();
			while( tokenizer.nextToken(token) != TT_EOF);
		}
	}
	}
}
