package com.welvavia.nanohttp.handlers;

import com.welvavia.nanohttp.Handler;
import com.welvavia.nanohttp.IO;
import com.welvavia.nanohttp.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Eval handler. Takes an expression from the request body (or the
 * <em>eval</em> query parameter on non-body methods) together with the target
 * named by the <em>env</em> query parameter, and responds with the evaluation
 * result. Currently the expression is only logged and echoed back.
 * 
 * Examples:
 * 
 * <pre>
 * GET /eval?env=ctx1&amp;eval=6*7
 * </pre>
 * 
 * <pre>
 * POST /eval?env=ctx1
 * 6*7
 * </pre>
 */
public class Eval extends Handler {

	public Eval(String root) {
		super(root);
	}

	@Override
	public int handle(String[] cmd, Map<String, String> query,
			Map<String, String> headers, InputStream is, OutputStream os)
			throws IOException {

		int cl = Utils.parseInt(headers.get("content-length"), 10, -1);
		// bytes expected for the post
		String target = query.get("env");
		String body;
		if (isBodyMethod(cmd[0])) {
			if (cl > 0)
				body = IO.readStreamNoClose(is, "UTF-8"); // FIXME
			else {
				// read the entire stream
				body = IO.readStreamNoClose(is, "UTF-8");
			}
		} else {
			// on a GET simply use the query param
			body = query.get("eval");
		}
		// evaluate...
		String response = evalBody(target, body);
		String responseType = getKey(query, "response", ".json");
		// respond...
		if (response != null) {
			String contentType = contentTypeOf(responseType);
			startResponse(os, 200, -1L, contentType);
			// the echoed request content is served as text, never as markup of the page
			write(os, String.valueOf(contentType).startsWith("text/html") ? Echo.html(response) : response);
		} else {
			startResponse(os, 200, -1L,
					contentTypeOf(responseType));
			write(os, "{}");
		}

		return 1;
	}

	private String evalBody(String target, String body) {
		dbg("eval: target=%s, body=%s", target, body);
		return body;
	}
}
