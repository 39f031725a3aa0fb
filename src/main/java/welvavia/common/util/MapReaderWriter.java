/*
 * Parses and writes key-value text in the java.util.Properties style: comment lines starting with
 * '#' or '!', backslash line continuation, '=', ':' or whitespace separators, and backslash
 * escapes. Loading fills a caller-supplied map, or a TreeMap by default, can reject repeated keys,
 * and records each key's line number for getLineNumberIndex. Storing escapes keys and values and
 * wraps long values with continuation lines. For sorted maps it also puts a comment line between
 * groups of dotted keys. The encoding chosen at construction is used in both directions.
 */
package welvavia.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Reads and writes key-value pairs in a properties-like format.
 * 
 * The {@link #load(File, Map)} methods can load the key-value pairs into a map
 * provided by the caller. The caller can use a sorted or insertion ordered map
 * so that order is maintained when stored back.
 */
public class MapReaderWriter {

	/**
	 * Whitespace also separates key from value, so "key value" parses like "key=value".
	 */
	private static final String keyValueSeparators = "=: \t\r\n\f";
	private static final String specialSaveChars = "=:\t\r\n\f#!";
	private static final String strictKeyValueSeparators = "=:";
	private static final String whiteSpaceChars = " \t\r\n\f";
	private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Absolute path of the last file loaded, used only in duplicate-key errors; loads straight
	 * from a stream leave it unchanged.
	 */
	String fName;
	String fEncoding = "UTF-8";
	boolean fDisallowDups = true;
	boolean fSaveLineNumbers = true;
	/**
	 * Replaced with a fresh map at the start of every load while fSaveLineNumbers is set, so it
	 * describes only the most recent load.
	 */
	Map<String, Integer> mLineNumberMap = null;

	/**
	 * Constructor.
	 * 
	 * @param encoding
	 *            The encoding of the input/output streams
	 */
	public MapReaderWriter(String encoding) {
		fEncoding = encoding;
	}

	/**
	 * Set to false to allow duplicate keys. By default the loader disallows
	 * duplicate keys.
	 * 
	 * @see MapReaderWriter#load(InputStream, Map)
	 */
	public void setDisallowDuplicates(boolean value) {
		fDisallowDups = value;
	}

	/**
	 * Loads a map with keys and values from the specified file. The keys are
	 * kept sorted.
	 * 
	 * @throws IOException
	 *             In case of read error
	 */
	public Map<String, String> load(File input) throws IOException {
		return load(input, new TreeMap<String, String>());
	}

	/**
	 * Loads given map with keys and values from the specified file.
	 * 
	 * @param input
	 *            The input file
	 * @param map
	 *            The container that receives the keys/values from file
	 * @throws IOException
	 */
	public Map<String, String> load(File input, Map<String, String> map)
			throws IOException {
		// make a note of the name of the file
		fName = input.getAbsolutePath();
		// open the file
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(input);
			// The stream is closed here even when parsing throws, because the inner load does not
			// close it.
			return load(fis, map);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Reads lines until end of stream, joins continuations and splits each logical line into key
	 * and value. Both are unescaped and put into map; a repeated key overwrites the earlier value
	 * unless fDisallowDups is set.
	 */
	Map<String, String> load(InputStream inStream, Map<String, String> map)
			throws IOException {
		if (map == null) {
			map = new TreeMap<String, String>();
		}
		if (fSaveLineNumbers) {
			mLineNumberMap = new HashMap<String, Integer>();
		}
		// use a line number handy for error messages
		int lineNo = 0;
		// wrap the input stream so that we can read line by line
		BufferedReader in = new BufferedReader(new InputStreamReader(inStream,
				fEncoding));
		// ready; start reading line by line
		while (true) {
			String line = in.readLine();
			lineNo++;
			if (line == null) {
				break;
			}
			if (line.length() == 0) {
				continue;
			}

			char firstChar = line.charAt(0);
			// Only a '#' or '!' in the very first column marks a comment; an indented one is
			// parsed as a key.
			if (firstChar == '#' || firstChar == '!') {
				continue;
			}

			// Joining drops the trailing backslash and the next line's leading whitespace, so
			// "a=one " plus a backslash, followed by "   two", becomes "a=one two". At end of
			// input an empty line is appended, which ends the loop.
			while (continueLine(line)) {
				String nextLine = in.readLine();
				lineNo++;
				if (nextLine == null) {
					nextLine = new String("");
				}
				String loppedLine = line
						.substring(0, line.length() - 1);
				// Advance beyond whitespace on new line
				int startIndex = 0;
				while (startIndex < nextLine.length()
						&& (whiteSpaceChars.indexOf(nextLine
								.charAt(startIndex)) != -1)) {
					startIndex++;
				}
				nextLine = nextLine.substring(startIndex,
						nextLine.length());
				line = new String(loppedLine + nextLine);
			}

			// Find start of key
			int len = line.length();
			int keyStart = 0;
			while (keyStart < len
					&& whiteSpaceChars.indexOf(line.charAt(keyStart)) != -1) {
				keyStart++;
			}

			// A line holding only whitespace has no entry.
			if (keyStart == len) {
				continue;
			}

			// Find separation between key and value
			int separatorIndex = keyStart;
			while (separatorIndex < len) {
				char currentChar = line.charAt(separatorIndex);
				// A backslash skips the character after it, so an escaped separator stays inside
				// the key.
				if (currentChar == '\\') {
					separatorIndex++;
				} else if (keyValueSeparators.indexOf(currentChar) != -1) {
					break;
				}
				separatorIndex++;
			}

			// Skip over whitespace after key if any
			int valueIndex = separatorIndex;
			while (valueIndex < len
					&& whiteSpaceChars.indexOf(line.charAt(valueIndex)) != -1) {
				valueIndex++;
			}

			// Skip over one non whitespace key value separators if any
			if (valueIndex < len) {
				if (strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) != -1) {
					valueIndex++;
				}
			}

			// Skip over white space after other separators if any
			while (valueIndex < len) {
				if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) != -1) {
					valueIndex++;
				} else {
					break;
				}
			}

			// unescape non unicode chars
			String key = line.substring(keyStart, separatorIndex);
			// When no separator was found, the whole rest of the line is the key and the value is
			// empty.
			String value = (separatorIndex < len) ? line.substring(
					valueIndex, len) : "";
			key = loadConvert(key);
			value = loadConvert(value);
			// if caller requested no dup keys in input stream ...
			if (fDisallowDups && map.containsKey(key)) {
				// The error carries the line number and the file name kept by load(File, Map).
				throw new IOLocException("duplicate key \"" + key
						+ "\" found - not allowed", lineNo, fName);
			}
			map.put(key, value);
			// remember the line number of the key
			if (mLineNumberMap != null) {
				mLineNumberMap.put(key, lineNo);
			}
		} // main loop
		return map;
	}

	/**
	 * Reference to the key-to-line-number map of the last load
	 */
	public Map<String, Integer> getLineNumberIndex() {
		return mLineNumberMap;
	}

	// a line continues when it ends with an odd number of backslashes
	private boolean continueLine(String line) {
		boolean result = true;
		int slashCount = 0;
		// Counts trailing backslashes from the end of the line. The break on the first other
		// character skips the increment, so a line ending in two backslashes gives 2 and does not
		// continue, while one or three do.
		for (int index = line.length() - 1; index >= 0; slashCount++) {
			int index1 = index;
			index = index1 - 1;
			if (line.charAt(index1) != '\\') {
				break;
			}
		}
		if (slashCount % 2 != 1) {
			result = false;
		}
		return result;
	}

	String loadConvert(String theString) {
		return StringUtils.fromSource(theString);
	}

	private String saveConvert(String theString, boolean escapeSpace,
			int splitAt) {
		int len = theString.length();
		StringBuilder outBuffer = new StringBuilder(len * 2);
		boolean isUTF8 = "UTF-8".equalsIgnoreCase(fEncoding);
		int nCol = 0;
		for (int x = 0; x < len; x++) {
			char aChar = theString.charAt(x);
			nCol++;
			switch (aChar) {
			case ' ':
				// Always escape first space
				if (x == 0 || escapeSpace) {
					outBuffer.append('\\');
				}
				outBuffer.append(' ');
				// nCol counts input characters since the last break, so values (limit 85) wrap at
				// the first space after column 85; keys pass -1 and are never split.
				if (nCol > splitAt && splitAt > 24) {
					// BREAK line and indent before we exceed wdith
					nCol = 0;
					outBuffer.append("\\\n");
					outBuffer.append(" ");
				}
				break;
				
			case '\\':
				outBuffer.append('\\');
				outBuffer.append('\\');
				break;
				
			case '\t':
				outBuffer.append('\\');
				outBuffer.append('t');
				break;
				
			case '\n':
				outBuffer.append('\\');
				outBuffer.append('n');
				break;
				
			case '\r':
				outBuffer.append('\\');
				outBuffer.append('r');
				break;
				
			case '\f':
				outBuffer.append('\\');
				outBuffer.append('f');
				break;
				
			default:
				if ((aChar < 0x0020) || (aChar > 0x007e && !isUTF8)) {
					appendUnicodeEscape(aChar, outBuffer);
				} else {
					if (specialSaveChars.indexOf(aChar) != -1) {
						outBuffer.append('\\');
					}
					outBuffer.append(aChar);
				}
			}
		}
		return outBuffer.toString();
	}

	// Appends the unicode escape of the given char to the given StringBuilder
	void appendUnicodeEscape(char ch, StringBuilder buf) {
		buf.append('\\');
		buf.append('u');
		buf.append(toHex((ch >> 12) & 0xF));
		buf.append(toHex((ch >> 8) & 0xF));
		buf.append(toHex((ch >> 4) & 0xF));
		buf.append(toHex(ch & 0xF));
	}

	/**
	 * Saves given map of keys and values to file. Preserves order of entries if
	 * map is TreeMap or LinkedHashMap
	 * 
	 * @param out
	 *            The output file
	 * @param header
	 *            For writing to main section of the file
	 * @param map
	 *            The map of name/values to write
	 * @throws IOException
	 */
	public void store(File out, String header, Map<String, String> map)
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			store(fos, header, map);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	public void store(OutputStream out, String header, Map<String, String> map)
			throws IOException {
		// Only a SortedMap gets the sorted-order note and group separators; any other map is
		// written in its own iteration order without grouping.
		boolean isSorted = (map instanceof SortedMap<?, ?>);
		BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(
				out, fEncoding));
		if (header != null) {
			// Each header line is trimmed and written as its own comment line.
			StringTokenizer st = new StringTokenizer(header, "\n");
			while (st.hasMoreTokens()) {
				writeln(awriter, "# " + st.nextToken().trim());
			}
		}
		writeln(awriter, "# ");
		writeln(awriter, "# ");
		writeln(awriter, "# ");
		if (isSorted) {
			writeln(awriter,
					"# entries are sorted by key id and grouped for convenience.");
			writeln(awriter, "# ");
		}
		String lastKey = "";
		for (Map.Entry<String, String> next : map.entrySet()) {
			// convert any whacky characters to escape codes
			String key = saveConvert(next.getKey(), true, -1);
			String val = saveConvert(next.getValue(), false, 85);
			if (isSorted) {
				// lastKey starts empty, so the first dotted key is also preceded by a "#" line.
				// The keys compared here are already escaped.
				if (isDifferentKeyGroup(lastKey, key)) {
					writeln(awriter, "#");
				}
				writeln(awriter, key + " = " + val);
				lastKey = key;
			} else {
				writeln(awriter, key + " = " + val);
			}
		}
		// The writer is flushed but not closed, leaving the stream open for the caller;
		// store(File, ...) closes its own file.
		awriter.flush();
	}

	/**
	 * Two keys are in different groups when either key, after their common prefix, still contains
	 * a dot. For "db.host" then "db.port" the prefix is "db." and neither remainder has a dot, so
	 * no separator is written. For "db.port" then "ui.color" nothing is shared and "db.port" has a
	 * dot, so a separator is written. Two keys without dots always count as one group.
	 */
	private boolean isDifferentKeyGroup(String k1, String k2) {
		boolean result = true;
		int i = 0;
		for (int j = Math.min(k1.length(), k2.length()); i < j; i++) {
			if (k1.charAt(i) != k2.charAt(i)) {
				break;
			}
		}
		for (int j = i; j < k1.length(); j++) {
			if (k1.charAt(j) != '.') {
				continue;
			}
			return result;
		}
		for (int j = i; j < k2.length(); j++) {
			if (k2.charAt(j) != '.') {
				continue;
			}
			return result;
		}
		return false;
	}

	// a private method which writes the given line and adds a newline to it
	private void writeln(BufferedWriter bw, String s) throws IOException {
		bw.write(s);
		bw.newLine();
	}

	// Convert a nibble to a hex character
	private char toHex(int nibble) {
		return hexDigit[(nibble & 0xF)];
	}
}
