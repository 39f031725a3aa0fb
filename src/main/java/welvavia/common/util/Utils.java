/*
 * Static helpers: human-readable byte sizes and durations, splitting and joining strings, saving
 * and reading a single integer in a text file, and recursive deletion of a directory tree.
 */
package welvavia.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Utils {

	static final long GB_SIZE = 1*1024*1024*1024;
	static final long KB_SIZE = 1024;
	static final long MB_SIZE = KB_SIZE * 1024;

	static String []  EMPTY = new String[0];


	/**
	 * Picks the largest unit the value reaches: 1,536 gives "1.5 KB" and 5,242,880 gives "5.00
	 * MB".
	 */
	public static String prettySize(long bytes) {
		if (bytes < KB_SIZE)
			return String.format("%,d bytes", bytes);
		else if (bytes < MB_SIZE)
			return String.format("%,.1f KB",bytes * 1.0/KB_SIZE);
		else if (bytes < GB_SIZE)
			return String.format("%,.2f MB",bytes * 1.0/MB_SIZE);
		else
			return String.format("%,.2f GB",bytes * 1.0/GB_SIZE);
	}

	/**
	 * Returns a nice representation of time elapsed given long ms
	 */
	public static String prettyElapsedTime(long ms)	{
		double seconds = ms / 1000.0;
		String s;
		// Each branch peels off whole days, hours and minutes and keeps the remainder in seconds.
		// For example, 125,000 ms gives "2 min, 5.0 sec", and 90,061,000 ms gives 1 day, 1 hour, 1
		// minute and 1.0 second.
		if (seconds < 60) { // min
			s = String.format("%.3f seconds", seconds);
		} else if (seconds < 3600){ // hour
			int min = ((int)seconds)/60 % 60;
			seconds -= min * 60;
			s = String.format("%d min, %2.1f sec", min, seconds);
		} else if (seconds < 86400) { // day
			int hrs = ((int)seconds)/3600;
			int min = ((int)seconds)/60 % 60;
			seconds -= hrs * 3600 + min * 60;
			s = String.format("%2d hours, %2d min, %2.1f sec", hrs, min, seconds);
		} else {
			int days = ((int)seconds)/86400;
			int hrs = ((int)seconds)/3600 % 24;
			int min = ((int)seconds)/60 % 60;
			seconds -= days * 86400 + hrs * 3600 + min * 60;
			s = String.format("%d days, %2d hours, %2d min, %2.1f sec", days, hrs, min, seconds);
		}
		return s;
	}
	
	/**
	 * Splits the command by the given regular expression; null gives an empty array.
	 */
	public static String[] tokenize(String cmd,String re) {
		// The split uses String.split with re as a regular expression, so trailing empty parts are
		// dropped.
		return (cmd == null) ? EMPTY : cmd.split(re);
	}

	/**
	 * Joins the parts with the given separator.
	 */
	public static String join(String []parts, String sep) {
		StringBuilder buf = new StringBuilder();
		boolean bSep = false;
		// An empty array gives an empty string; the separator goes only between parts.
		for(String n: parts){
			if (bSep) buf.append(sep);
			buf.append(n);
			bSep = true;
		}
		return buf.toString();
	}
	
	/**
	 * Reads only the first line, as written by writeCount; an empty file yields null, and
	 * Integer.parseInt then throws NumberFormatException.
	 */
	public static int readCount(File f) throws IOException {
		@SuppressWarnings("resource")
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try{
			return Integer.parseInt(reader.readLine());
		}finally {
			reader.close();
		}
	}
	
	public static void writeCount(File f, int count) throws IOException {
		Writer w = new FileWriter(f);
		// Writes only the decimal digits, with no newline, which readCount's readLine still reads
		// as one line.
		w.write(String.valueOf(count));
		w.close();
	}
	
	/**
	 * Deletes a directory's children before the directory itself, because a non-empty directory
	 * cannot be deleted.
	 */
	static void remove(File f) throws IOException{
		for(File n: f.listFiles()){
			if(n.isDirectory())
				remove(n);
			n.delete();
		}
		f.delete();
	}
}
