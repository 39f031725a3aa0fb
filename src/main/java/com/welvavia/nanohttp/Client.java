/*
 * Sends GET requests to a debug server's /debug endpoints and returns each response body read as
 * UTF-8 text. The constructor fixes the base URL, and each call resolves an absolute path against
 * it.
 */
package com.welvavia.nanohttp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a debug client for the nanohttp debug server.
 */
class Client {
	URL fURL;

	/**
	 * Create a client by server host and port number.
	 */
	Client(String host, String port) throws IOException {
		// A null host means localhost; the port text is parsed in base 10, with 8011 passed to
		// Utils.parseInt as the default.
		fURL = new URL("http", (host == null) ? "localhost" : host,
				Utils.parseInt(port, 10, 8011), "/");
	}

	URL getURL() {
		return fURL;
	}

	String debug(String target, String body) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		q.put("env", target);
		q.put("eval", body);
		// env and eval carry the target and the expression, encoded into the query string by
		// Proto.query.
		URL url = new URL(fURL, "/debug/eval?" + Proto.query(q));
		URLConnection connection = url.openConnection();

		return IO.readStream(connection.getInputStream(), "UTF-8");
	}

	String list() throws IOException {
		URL url = new URL(fURL, "/debug/list");
		URLConnection connection = url.openConnection();

		return IO.readStream(connection.getInputStream(), "UTF-8");
	}

	String info() throws IOException {
		URL url = new URL(fURL, "/debug/info");
		URLConnection connection = url.openConnection();

		return IO.readStream(connection.getInputStream(), "UTF-8");
	}
}
