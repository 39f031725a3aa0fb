/*
 * Maps URIs under a prefix onto files in mRoot. The part of the URI after the prefix is resolved
 * against mRoot and then sent as a file, listed as an HTML index, or answered 404; paths outside
 * mRoot get 405.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;
import com.welvavia.nanohttp.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Root server function handler, also used to expose files in a directory.
 */
public class Root extends Handler {
	File mRoot;

	public Root(String pfx, File root) {
		super(pfx);
		mRoot = root;
	}

	@Override
	public int handle(String[] cmd, Map<String, String> query,
			Map<String, String> headers, InputStream is, OutputStream os)
			throws IOException {

		// path relative to this handler's root prefix
		String path = cmd[1].substring(this.getRoot().length());
		File target = new File(mRoot, path);

		// The containment check runs before any branch that reads or lists the target.
		if (!isWithinRoot(target)) {
			startResponse(os, 405, -1L, "server error");
		} else if (target.isFile() && target.canRead()) {
			// A regular readable file is sent with its real length and a content type chosen from
			// its name.
			startResponse(os, 200, target.length(),
					contentTypeOf(target.getName()));
			IO.copyStreams(new FileInputStream(target), os);
		} else if (target.isDirectory()) {
			startResponse(os, 200, -1L, "text/html");
			write(os, "<html><head><title>Index:", path,
					"</title></head><body><ol>\n");
			File[] items = target.listFiles();
			if (items == null) {
				write(os, "<li>No files</li>\n");
			} else {
				Arrays.sort(items);

				for (File n : items) {
					if (!n.isHidden())
						writeLI(os, n, null);
				}
			}
			write(os, "</ol></body>");
		} else {
			startResponse(os, 404, -1L, "text/plain");
		}
		return 1;
	}

	private boolean isWithinRoot(File target) throws IOException {
		String base = mRoot.getCanonicalPath();
		String p = target.getCanonicalPath();
		// Ending the prefix in a separator keeps sibling names out: with base /srv/www, /srv/www/a
		// passes but /srv/www2/a does not, and the base itself passes through equals.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return p.equals(base) || p.startsWith(prefix);
	}

	void writeLI(OutputStream os, File n, String name) throws IOException {
		write(os, "<li><a href=\"");
		write(os, n.getName());
		// Directories get a trailing slash so that links followed from the listed page resolve
		// inside that directory.
		if (n.isDirectory())
			write(os, "/");

		write(os, "\">");
		write(os, (name == null) ? n.getName() : name);
		write(os, "</a>, ", Utils.prettySize(n.length()));
	}

}
