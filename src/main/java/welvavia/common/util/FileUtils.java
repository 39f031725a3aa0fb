package welvavia.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class FileUtils {
	static final boolean onDos = false;
	static int BUFFER_SIZE = 65536;

	/**
	 * Works with both stdin and regular files for example.
	 * 
	 * @param fr
	 * @return The whole content read from <code>fr</code>.
	 * @throws IOException
	 */
	public static String readContent(Reader fr) throws IOException {
		StringBuilder out = new StringBuilder();
		char[] buffer = new char[2048];
		while (true) {
			int read = fr.read(buffer, 0, 2048);
			if (read == -1) {
				break;
			}
			out.append(buffer, 0, read);
		}
		fr.close();
		return out.toString();
	}

	public static String readFileContent(File f) throws IOException {
		FileReader fr = new FileReader(f);
		return readContent(fr);
	}

	/**
	 * @return The 'basename' or file name without the extension.
	 */
	public static String basename(File f) {
		String n;
		if (f == null) {
			n = null;
		} else {
			n = f.getName();
			int x = n.lastIndexOf('.');
			if (x >= 0)
				n = n.substring(0, x);
		}
		return n;
	}

	/**
	 * @return The file extension.
	 */
	public static String extension(File f) {
		String s;
		if (f == null) {
			s = null;
		} else {
			String n = f.getName();
			int x = n.lastIndexOf('.');
			s = (x < 0) ? "" : n.substring(x + 1);
		}
		return s;
	}

	/**
	 * @param is
	 *            The <code>InputStream</code> to build the string from.
	 * @return A String constructed from the contents of <code>is</code>.
	 */
	public static String getAsString(InputStream is) throws IOException {
		try {
			return new String(getBytes(is));
		} finally {
			is.close();
		}
	}

	/**
	 * @param is
	 *            The <code>Reader</code> to build the string from.
	 * @return A String constructed from the contents of <code>is</code>.
	 */
	public static String getAsString(Reader is) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			while (true) {
				int ch = is.read();
				if (ch == -1)
					break;
				sb.append((char) ch);
			}
			return sb.toString();
		} finally {
			is.close();
		}
	}

	/**
	 * @param is
	 * @return The contents of <code>is</code> as an array of bytes.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copyStreams(is, bos);
		return bos.toByteArray();
	}

	public static void copyFile(File from, File to) throws IOException {
		OutputStream fos = FileUtils.getOutputStream(to);
		try {
			InputStream fis = FileUtils.getInputStream(from);
			try {
				copyStreamsNoClose(fis, fos);
			} finally {
				fis.close();
			}
		} finally {
			fos.close();
		}
	}

	public static long copyStreams(InputStream is, OutputStream to)
			throws IOException {
		long copied = copyStreamsNoClose(is, to);

		is.close();
		to.close();

		return copied;

	}

	public static long copyStreamsNoClose(InputStream is, OutputStream to)
			throws IOException {
		long copied = 0;

		while (true) {
			int ch = is.read();
			if (ch == -1) {
				break;
			}
			to.write(ch);
			copied++;
		}

		return copied;
	}

	public static long copyStreamsNoClose(InputStream is, OutputStream to,
			long size) throws IOException {
		long copied = 0;

		long left = size;
		while (left > 0) {
			// TODO optimize
			int ch = is.read();
			if (ch == -1) {
				break;
			}
			left--;
			to.write(ch);
			copied++;
		}

		return copied;
	}

	public static InputStream getInputStream(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
	}

	public static boolean isAbsolutePath(String path) {
		File f = new File(path);
		return f.isAbsolute();
	}

	static void p(String fmt, Object... args) {
		System.out.println(String.format(fmt, args));
	}

	/**
	 * Remove a file or directory.
	 * 
	 * @param file
	 * @return The result of deleting <code>file</code> itself.
	 */
	public static boolean removeFile(File file) {
		File[] items = file.isDirectory() ? file.listFiles() : null;
		if (items != null) {
			/* recurse to remove everything */
			for (File n : items) {
				removeFile(n);
			}
		}
		/* finally remove the target file */
		return file.delete();
	}

	/**
	 * Calculate the md5 string for the bytes of the given file.
	 * 
	 * @param file
	 *            - the file to calculate the MD5
	 * @return the lowercased alphabetic MD5 string for the given file. '-' if
	 *         file is a directory
	 */
	public static String md5(File file) throws IOException,
			NoSuchAlgorithmException {
		String s;

		if (file.isDirectory()) {
			s = "-";
		} else {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();

			BufferedInputStream bs = new BufferedInputStream(
					new FileInputStream(file), BUFFER_SIZE);
			try {
				for (int ch = bs.read(); ch != -1; ch = bs.read()) {
					md.update((byte) ch);
				}
			} finally {
				bs.close();
			}

			s = bytes2string(md.digest());
		}

		return s;
	}

	public static long crc32(File file, boolean isText) throws IOException {

		long l;

		if (file.isDirectory()) {
			l = 0;
		} else {
			CRC32 checksum = new CRC32();

			BufferedInputStream bs = new BufferedInputStream(
					new FileInputStream(file), BUFFER_SIZE);
			try {
				for (int ch = bs.read(); ch != -1; ch = bs.read()) {

					if (isText && ch == '\r')
						continue;

					checksum.update(ch);
				}
			} finally {
				bs.close();
			}

			l = checksum.getValue();
		}

		return l;
	}

	/**
	 * @return The MD5 string of the concatenated arguments.
	 */
	public static String md5(String... args) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();

			for (String n : args) {
				if (n == null)
					continue;
				md.update(n.getBytes("UTF-8"));
			}
			s = bytes2string(md.digest());
		} catch (Exception e) {
			;
		}
		return s;
	}

	static String bytes2string(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a) {
			sb.append((char) (((b >> 4) & 0xF) + 'a'));
			sb.append((char) ((b & 0xF) + 'a'));
		}
		return sb.toString();
	}

	/**
	 * Character set independent hash id. Per default an MD5 is calculated by
	 * UTF-8-ing the String.
	 * 
	 * The result is a word [a-z0-9] that starts with either a 'p' for positive,
	 * or 'n' for negative, followed by the lowercase alphanumeric md5.
	 * 
	 * @return A alphanumeric digest of the given string <code>arg</code>.
	 */
	public static String md5id(String arg) {
		String s = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(arg.getBytes("UTF-8"));

			BigInteger bi = new BigInteger(md.digest());
			s = (bi.signum() < 0) ? ("n" + bi.abs().toString(36)) : ("p" + bi
					.toString(36));
		} catch (Exception e) {
			;
		}
		return s;
	}

	/**
	 * @param name
	 *            - A format string that takes one argument, the MD5 digest for
	 *            the given <code>hashes</code> args.
	 * @param hashes
	 *            - the strings to digest
	 * @return a new File-reference resolved by calculating the file name from
	 *         name and the MD5 of the <code>hashes</code> arguments.
	 */
	public static File getTempFile(String name, String... hashes) {
		return new File(String.format(name, md5(hashes)));
	}
}
