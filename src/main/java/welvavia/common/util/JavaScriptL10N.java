package welvavia.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Rewrites <code>@{key}</code> references inside JavaScript string literals
 * into calls of the localization function with the key's index.
 */
public class JavaScriptL10N {
	// CONSTANTS
	static String L10N_START = "@{";

	// DATA
	Appendable fOut;

	String mInputName;

	String fJSFunction = "_L";
	Pattern fCallInCall = null; // _L(_L(...) oder _L.m(_L(...))
	int mLineNo = 0;
	Tokenizer fTokenizer;
	Map<String, String> fKey2Idx;

	public JavaScriptL10N(Reader r, Map<String, String> map, int lineNo) {
		fTokenizer = new Tokenizer(r);
		fKey2Idx = map;
		mLineNo = lineNo - 1; // prepare for first \n
	}

	public JavaScriptL10N(String r, Map<String, String> map, int lineNo) {

		fTokenizer = new Tokenizer(new StringReader(r));
		fKey2Idx = map;
		mLineNo = lineNo - 1;
		updateCallInCallPattern();
	}

	public int getLineNo() {
		return mLineNo + fTokenizer.getLineNo();
	}

	public void setInputName(String absolutePath) {
		this.mInputName = absolutePath;
	}

	public void setJSFunctionName(String n) {
		fJSFunction = n;
		updateCallInCallPattern();
	}

	void updateCallInCallPattern() {
		fCallInCall = Pattern.compile("\\s*" + fJSFunction + "\\s*\\(\\s*$");
	}

	public void transform(Appendable w) throws IOException {
		this.fOut = w;
		StringBuilder token = new StringBuilder();

		while (true) {
			int kind = fTokenizer.nextToken(token);

			// 3: end of input
			if (kind == 3)
				break;

			// 1: string literal
			if (kind == 1) {
				if (token.indexOf(L10N_START) < 0) { // no interpolation:
					fOut.append(token);
				} else {
					// strip leading and trailing quotes
					String javaString = StringUtils.fromSource(token.substring(
							1, token.length() - 1));
					doMergeString(javaString);
				}
			}

			// 2: plain code
			if (kind == 2) {
				fOut.append(token);
			}

		}
	}

	private void doMergeString(String value) throws IOException {
		List<String> items = processi18nConstructs(value);
		if (items.size() == 1) {
			fOut.append(items.get(0));
		} else if (items.size() > 1) {
			fOut.append("([");

			boolean bComma = false;
			for (String n : items) {
				if (bComma)
					fOut.append(",");
				fOut.append(n);
				bComma = true;
			}
			fOut.append("]).join(\"\")");
		} else {
			fOut.append(JavaScriptSource.INSTANCE.toSource(""));
		}
	}

	List<String> processi18nConstructs(String content) throws IOException {
		int cursor = 0;
		List<String> parts = new ArrayList<String>(); // Result Parts

		while (true) {
			int start = content.indexOf(L10N_START, cursor);
			if (start > -1) {
				// push pure part
				String pureContent = content.substring(cursor, start);
				if (pureContent.length() > 0) {
					parts.add(JavaScriptSource.INSTANCE.toSource(pureContent));
				}

				// push expression part (inline and continue with
				// resourcename)...
				int expEnd = StringUtils.findEnd(content, start, '{', '}');
				if (expEnd == -1)
					throw new IOLocException("Invalid i18n expression near: "
							+ StringUtils.ellipsis(content, start, 32)
							+ " '}' not found.", getLineNo(), mInputName);
				String expression = content.substring(L10N_START.length()
						+ start, expEnd);

				pushI18nReference(expression, parts);

				// update cursor and travel on
				cursor = expEnd + 1;
			} else {
				break;
			}
		}
		// push the last remaining pure part if non empty
		if (cursor < content.length()) {
			String pureContent = content.substring(cursor, content.length());
			if (pureContent.length() > 0) {
				parts.add(JavaScriptSource.INSTANCE.toSource(pureContent));
			}
		}

		return parts;
	}

	/*
	 * pushes a reference from resid inline or resid(nn) format.
	 */
	void pushI18nReference(String data, List<String> parts) throws IOException {
		String s = data.trim();
		int x = s.indexOf('(');
		int y = s.lastIndexOf(')');
		if (x > 0 && y != s.length() - 1)
			y = -1; // bad ')' found inside

		if (x > 0 && y > 0) { // XX( NN )
			pushI18nCall(s.substring(0, x).trim(),
					s.substring(x + 1, y).trim(), parts);
		} else if (x < 0 && y < 0) { // naked key without arguments
			pushI18nCall(s, null, parts);
		} else {
			throw new IOLocException("badly formatted i18n reference:"
					+ StringUtils.ellipsis(s, 0, 32), getLineNo(), mInputName);
		}
	}

	/*
	 * resolves the key into a proper function call.
	 */
	private void pushI18nCall(String key, String args,
			List<String> parts) throws IOException {
		String id = getKey(key);

		if (id != null) {
			StringBuilder x = new StringBuilder();
			x.append(fJSFunction).append("(").append(id); // _L(16
			if (args != null) {
				x.append(",");
				// recursive call to transform the arguments
				JavaScriptL10N c = new JavaScriptL10N(args, fKey2Idx,
						getLineNo());
				c.setJSFunctionName(fJSFunction);
				c.setInputName(mInputName);
				c.transform(x);
			}
			x.append(")");
			parts.add(x.toString());
		} else {
			// should not happen
			throw new IOLocException("i18n key \"" + key
					+ "\" not found - this MUST NOT happen.", getLineNo(),
					mInputName);
		}
	}

	private String getKey(String key) {
		return fKey2Idx.get(key);
	}
}
