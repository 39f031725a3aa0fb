/*
 * Answers any request with an HTML page listing its method, URI, query, headers and body, each
 * passed through html so request text shows as text. cmd must hold the method first, then the URI.
 */
package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;
import com.welvavia.nanohttp.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Echo handler. For debugging dumps request back.
 */
public class Echo extends Handler {
	public Echo(String root) {
		super(root);
	}

	@Override
	public int handle(String[] cmd, Map<String, String> query,
			Map<String, String> headers, InputStream is, OutputStream os)
			throws IOException {
		// -1 is the default handed to Utils.parseInt; only a positive length makes the body be
		// read, otherwise it prints as null.
		int cl = Utils.parseInt(headers.get("content-length"), 10, -1);
		String body = null;
		if (cl > 0)
			body = IO.readStreamNoClose(is, "UTF-8");

		startResponse(os, 200, -1L, "text/html");

		write(os, "<html><head><title>Echo</title></head><body><ol>\n");
		write(os, "<li> method=", html(cmd[0]));
		write(os, "<li> uri=", html(cmd[1]));
		write(os, "<li> query=", html(query.toString()));
		write(os, "<li> headers=", html(headers.toString()));
		write(os, "<li> body=", html(body));
		write(os, "</ol></body></html>\n");

		return 1;
	}

	/** The request's text as HTML text: markup characters become entities; null stays null. */
	static String html(String text) {
		// & is replaced first so entities made by the later steps stay intact: "<" becomes "&lt;",
		// not "&amp;lt;".
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
