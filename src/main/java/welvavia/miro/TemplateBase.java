package welvavia.miro;

import welvavia.common.util.JavaScriptSource;

import java.util.regex.Pattern;

public class TemplateBase {

	static Pattern LT = Pattern.compile("\\<");
	static Pattern RE_STRIP = Pattern.compile("<\\/?[^>]+>", Pattern.MULTILINE);
	
	// append every item to the builder
	protected void $A(StringBuilder sb, Object...items) {
		for (Object o: items) sb.append(o);
	}

	// escape '<' as an HTML entity
	protected String $1(Object value) {
		if (null == value) return "";
		return LT.matcher(value.toString()).replaceAll("&lt;");
	}

	// escape backslashes and quotes, turn control white space into blanks
	protected String $2(Object value) {
		if (null == value) return "";
		String sz = value.toString();
		
		StringBuilder sb = new StringBuilder(sz.length() + 16);
		
		for (int index = 0, length = sz.length(); index < length; index++) {
			char c = sz.charAt(index);

			if ('\\' == c) {
				sb.append(c);
				sb.append(c);
			} else if ('"' == c) {
				sb.append("&quot;");
			} else if ('\f' == c
					|| '\r' == c
					|| '\n' == c 
					|| '\t' == c) {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// remove markup tags
	protected String $3(Object value) {
		if (null == value) return "";
		return RE_STRIP.matcher(value.toString()).replaceAll("");
	}

	// convert the value to JavaScript source
	protected String $5(Object value) {
		return (new JavaScriptSource()).toSource(value);
	}
	
	protected String s3(String value) {
		return value;
	}
}
