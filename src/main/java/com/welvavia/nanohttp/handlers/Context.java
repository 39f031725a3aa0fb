/*
 * Answers the root path with an HTML ordered list linking the context paths the server reports,
 * sorted by name and without "/" itself. It always responds 200 with no declared length and
 * returns 1.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Root server function handler. Just displays a list of current contexts the
 * server supports.
 */
public class Context extends Handler {

	public Context() {
		super("/");
	}

	@Override
	public int handle(String[] cmd, Map<String, String> query,
			Map<String, String> headers, InputStream is, OutputStream os)
			throws IOException {
		startResponse(os, 200, -1L, "text/html");
		write(os, "<html><head><title>Index:", this.getRoot(),
				"</title></head><body><ol>\n");

		String[] items = fServer.getContexts();
		// With a single context, only "No Contexts" is shown and that one entry is not listed.
		if (items.length == 1) {
			write(os, "<li>No Contexts</li>\n");
		} else {
			Arrays.sort(items);

			for (String n : items) {
				if (!"/".equals(n))
					writeLI(os, n);
			}
		}
		write(os, "</ol></body>");

		return 1;
	}

	/**
	 * The context path serves as both the link target and its visible text.
	 */
	void writeLI(OutputStream os, String name) throws IOException {
		write(os, "<li><a href=\"");
		write(os, name);
		write(os, "\">");
		write(os, name);
		write(os, "</a> ");
	}
}
