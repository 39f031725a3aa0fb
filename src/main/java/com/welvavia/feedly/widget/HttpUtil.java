/*
 * Performs blocking HTTP requests described by RemoteRequest over HttpURLConnection and wraps the
 * result in a RemoteResponse as an open stream, a byte array or a decoded string. init builds the
 * default User-Agent once from the package name and version; that is the only shared state, and it
 * is guarded by the class lock. doRequest is the public entry: it attaches the session's access
 * token header when the request needs auth, calls getUrlContent, and on a 401 refreshes the token
 * through refreshToken and retries once. refreshToken itself goes through getUrlContent with auth
 * turned off.
 */
package com.welvavia.feedly.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.welvavia.feedly.widget.RemoteRequest.EMethod;
import com.welvavia.feedly.widget.RemoteRequest.EOutputFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	private static final Logger sLog = Logger.getLogger("rview.http");

	/**
	 * Written only inside init's lock and read under the same lock in getUrlContent.
	 */
	private static String sUserAgent;
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_PERM_REDIRECT = 301;
	private static final int HTTP_STATUS_TEMP_REDIRECT = 302;
	
	/**
	 * The null check under the class lock makes prepareUserAgent run once however many times init
	 * is called.
	 */
	public synchronized static void init(Context ctx) {
		if (sUserAgent == null) {
			prepareUserAgent(ctx);
		}
	}
	
	private static void prepareUserAgent(Context ctx) {
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			sUserAgent = String.format("%s/%s (Linux; Android)", info.packageName, info.versionName);
		}
		catch (NameNotFoundException e) {
			sLog.e("Couldn't find package information in PackageManager", e);
			sUserAgent = "unknown (Linux; Android)";
		}
		sLog.i("user agent=", sUserAgent);
	}
	
	
	private static RemoteResponse getUrlContent(RemoteRequest request) throws IOException, HttpException {
		String userAgent;
		// Copied under the lock so the rest of the request runs without holding it.
		synchronized (HttpUtil.class) {
			userAgent = sUserAgent;
		}
		HttpURLConnection connection;
		try {
			URL url = new URL(request.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			// A per-request agent overrides the shared default.
			connection.setRequestProperty("User-Agent", request.getUserAgent() != null ? request.getUserAgent() : userAgent);
			if (request.getHeaders() != null) {
				for (Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// Zero or negative timeouts leave the connection's defaults in place.
			if (request.getReadTimeout() > 0) {
				connection.setReadTimeout(request.getReadTimeout());
			}
			if (request.getConnectTimeout() > 0) {
				connection.setConnectTimeout(request.getConnectTimeout());
			}
		}
		catch (Exception e) {
			// Any failure while parsing the URL, opening the connection or setting headers is
			// reported as this IOException naming the URL.
			throw new IOException("invalid url " + request.getUrl());
		}
		
		// Only POST and PUT set the method and write getData() as a UTF-8 body; for other values
		// no method is set, so the connection uses its default, GET.
		if (request.getMethod() == EMethod.POST || request.getMethod() == EMethod.PUT) {
			connection.setRequestMethod(request.getMethod().toString());
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			connection.setDoOutput(true);
			Writer writer = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()), "UTF-8");
			try {
				writer.write(request.getData());
			} finally {
				// Closing the writer flushes the buffered body before getResponseCode sends the
				// request.
				writer.close();
			}
		}
		InputStream in = null;
		try {
			int status = connection.getResponseCode();
			// Any status other than 200, including a redirect the connection did not follow
			// itself, becomes an HttpException carrying that status.
			if (status != HTTP_STATUS_OK) {
				throw new HttpException(status, 
					request.getUrl() + " - Invalid response from server: " + connection.getResponseMessage());
			}
			in = new BufferedInputStream(connection.getInputStream());
			// The stream is handed back still open, so the caller owns closing it.
			if (request.getOutputFormat() == EOutputFormat.STREAM) {
				return new RemoteResponse(in, connection.getHeaderFields());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int read;
			// Non-stream formats read the whole body into memory in 512-byte chunks.
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			if (request.getOutputFormat() == EOutputFormat.STRING) {
				String encoding = "UTF-8";
				// The charset parameter of Content-Type (e.g. "text/plain; charset=ISO-8859-1")
				// replaces the UTF-8 default only if it names a supported charset. Illegal names
				// throw and are caught, so UTF-8 stays.
				String encodingTmp = header(connection, "Content-Type");
				int charsetPos = encodingTmp != null ? encodingTmp.toLowerCase().indexOf("charset=") : -1;
				// Splitting on ";" drops later parameters, so "text/html; charset=utf-8; q=1"
				// yields "utf-8".
				encodingTmp = charsetPos >= 0 ? encodingTmp.substring(charsetPos + 8).split(";")[0].trim() : null;
				if (encodingTmp != null) {
					try {
						if (Charset.isSupported(encodingTmp)) {
							encoding = encodingTmp;
						}
					}
					catch (Exception e) {
						sLog.w("unsupported encoding [", encodingTmp, "], trying UTF-8!");
					}
				}
				in.close();
				in = null;
				return new RemoteResponse(new String(bos.toByteArray(), encoding), connection.getHeaderFields());
			}
			else {
				in.close();
				in = null;
				return new RemoteResponse(bos.toByteArray(), connection.getHeaderFields());
			}
		}
		catch (IOException e) {
			// Closes the input before rethrowing so a failed read does not leave the stream open.
			if (in != null) {
				in.close();
				in = null;
			}
			throw e;
		}
	}
	
	public static RemoteResponse doRequest(RemoteRequest request) 
		throws UnsupportedEncodingException, IOException, HttpException, JSONException {
		sLog.i(">>> widget: doRequest", request.getUrl());
		Map<String, String> headers = request.getHeaders();
		SessionInfo session = request.getSession();
		// The token header goes in only when a session exists and auth is required; a new map is
		// stored back on the request so that getUrlContent and the retry both see it.
		if (session != null && request.getAuthRequired()) {
			if (headers == null) {
				headers = new HashMap<String, String>();
				request.setHeaders(headers);
			}
			headers.put("X-Feedly-Access-Token", session.getAccessToken());
		}
		RemoteResponse result = null;
		try {
			result = getUrlContent(request);
		} catch (HttpException e) {
			// refresh the token and retry if needed
			if (e.getStatusCode() == 401 && request.getAuthRequired()) {
				// Only one refresh and one retry happen; errors from the refresh or the second
				// attempt propagate to the caller.
				refreshToken(session);
				headers.put("X-Feedly-Access-Token", session.getAccessToken());
				result = getUrlContent(request);
			}
			else {
				sLog.e("error refreshing token", e);
				throw e;
			}
		}
		return result;
	}
	
	private static String header(HttpURLConnection connection, String name) {
		// Returns the first value of the named header, or null when the header is absent or has no
		// values.
		List<String> header = connection.getHeaderFields().get(name);
		if (header != null && !header.isEmpty()) {
			return header.get(0);
		}
		return null;
	}
	
	/**
	 * Exchanges the session's refresh token for a new access token and updates the session in
	 * place; a null session fails at once with a 401 HttpException.
	 */
	static void refreshToken(SessionInfo session) throws HttpException, IOException, JSONException {
		if (session == null) {
			throw new HttpException(HttpURLConnection.HTTP_UNAUTHORIZED, "null token");
		}
		
		JSONObject authData = new JSONObject();
		authData.put("refresh_token", session.getRefreshToken());
		authData.put("client_id", "YOUR_CLIENT_ID");
		authData.put("client_secret", "YOUR_CLIENT_SECRET");
		authData.put("grant_type", "refresh_token");

		RemoteRequest request = new RemoteRequest();
		// Auth is off so that this call adds no token header and goes straight to getUrlContent,
		// with no 401 retry.
		request.setAuthRequired(false);
		request.setData(authData.toString());
		request.setMethod(EMethod.POST);
		request.setOutputFormat(EOutputFormat.STRING);
		request.setUrl("https://cloud.feedly.com/v3/auth/token");

		RemoteResponse resp = getUrlContent(request);
		JSONObject respJson = new JSONObject(resp.getString());
		// Only access_token is read from the reply; if it is missing, getString throws
		// JSONException and the session keeps its old token.
		session.setAccessToken(respJson.getString("access_token"));
	}
}
