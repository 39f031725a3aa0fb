/*
 * Runs HTTP requests synchronously with HttpURLConnection for the feedly tasks. doRequest adds the
 * access token header and forces https for authenticated requests, calls getUrlContent, and on a
 * 401 refreshes the session through refreshToken and retries once. getUrlContent applies the user
 * agent, headers and timeouts, writes POST and PUT bodies, rejects any status other than 200 and
 * returns the body as a string, bytes or an open stream according to the request's output format.
 * init sets the shared user agent once from the app's package info.
 */
package com.welvavia.feedlyremotelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for performing HTTP requests.
 */
public class HttpUtil {
    private static final Logger sLog = Logger.getLogger("rview.http");
    private static final int HTTP_STATUS_OK = 200;
    private static final int HTTP_STATUS_TEMP_REDIRECT = 302;
    private static final int HTTP_STATUS_PERM_REDIRECT = 301;

    /**
     * Written once through init under the class lock and read under the same lock in
     * getUrlContent; a per-request user agent overrides it.
     */
    private static String sUserAgent;

    /**
     * Performs a synchronous HTTP request and returns the response. The type of handling you
     * do with the response depends on the value of {@link com.welvavia.feedlyremotelib.RemoteRequest#getOutputFormat()}.
     * Make sure that use matches the request or you will see some exceptions.
     */
    public static RemoteResponse doRequest(RemoteRequest request) throws UnsupportedEncodingException, IOException, HttpException, JSONException {
        Map<String, String> headers = request.getHeaders();
        // if the request is marked as requiring authentication, add the access token header
        SessionInfo session = request.getSession();
        // Token handling needs both a session and the auth flag; with no session the request goes
        // out unchanged, http or not.
        if (session != null && request.getAuthRequired()) {
            if (headers == null) {
                headers = new HashMap<String, String>();
                request.setHeaders(headers);
            }
            headers.put("X-Feedly-Access-Token", session.getAccessToken());
            // the access token only travels over an encrypted connection
            request.setUrl(httpsUrl(request.getUrl()));
        }
        RemoteResponse response;
        try {
            response = getUrlContent(request);
        } catch (HttpException ex) {
            // Only a 401 on an authenticated request is retried; every other HTTP error is
            // rethrown as is.
            if (ex.getStatusCode() != 401 || !request.getAuthRequired()) {
                sLog.e("error refreshing token");
                throw ex;
            } else {
                // we have a session that is out of date so refresh.
                refreshToken(session);
                // refreshToken updates the session object in place, so re-reading its token here
                // gives the new value; headers cannot be null here because a null session makes
                // refreshToken throw first. The retry happens once, and a second failure
                // propagates to the caller.
                headers.put("X-Feedly-Access-Token", session.getAccessToken());
                response = getUrlContent(request);
            }
        }
        return response;
    }

    private static String httpsUrl(String url) {
        if (url != null && url.regionMatches(true, 0, "http:", 0, 5)) {
            return "https:" + url.substring(5);
        }
        return url;
    }

    /**
     * Synchronized and skipped once sUserAgent is set, so concurrent callers prepare the user
     * agent at most once.
     */
    public static synchronized void init(Context ctx) {
        if (sUserAgent == null) {
            prepareUserAgent(ctx);
        }
    }

    private static void prepareUserAgent(Context ctx) {
        try {
            final PackageManager manager = ctx.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            // For example, package "com.example.app" at version "1.2" gives "com.example.app/1.2
            // (Linux; Android)".
            sUserAgent = String.format("%s/%s (Linux; Android)", info.packageName, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            sLog.e("Couldn't find package information in PackageManager", e);
            // The fallback keeps sUserAgent non-null, so init does not try again on later calls.
            sUserAgent = "unknown (Linux; Android)";
        }
        sLog.i("user agent=", sUserAgent);
    }

    /**
     * Open an HTTP connection to the specified URL and process the output based on the specified
     * RemoteRequest object
     */
    private static RemoteResponse getUrlContent(final RemoteRequest req) throws IOException, HttpException {
        final String ua;
        HttpURLConnection urlConnection;
        synchronized (HttpUtil.class) {
            ua = sUserAgent;
        }
        // Any failure while opening or configuring the connection, including a malformed URL, is
        // rethrown as an IOException naming the URL.
        try {
            URL url = new URL(req.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", req.getUserAgent() != null ? req.getUserAgent() : ua);
            if (req.getHeaders() != null) {
                for (Map.Entry<String, String> entry : req.getHeaders().entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (req.getReadTimeout() > 0) {
                urlConnection.setReadTimeout(req.getReadTimeout());
            }
            if (req.getConnectTimeout() > 0) {
                urlConnection.setConnectTimeout(req.getConnectTimeout());
            }
        } catch (Exception ex) {
            throw new IOException("invalid url " + req.getUrl());
        }

        // Only POST and PUT set a method and send a body; other methods keep HttpURLConnection's
        // default GET. The body is always sent as UTF-8 plain text, and closing the writer in
        // finally flushes it and releases the stream when writing fails.
        if (req.getMethod() == RemoteRequest.EMethod.POST || req.getMethod() == RemoteRequest.EMethod.PUT) {
            urlConnection.setRequestMethod(req.getMethod().toString());
            urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            urlConnection.setDoOutput(true);
            Writer out = new OutputStreamWriter(new BufferedOutputStream(urlConnection.getOutputStream()), "UTF-8");
            try {
                out.write(req.getData());
            } finally {
                out.close();
            }
        }

        InputStream inputStream = null;
        try {
            int code = urlConnection.getResponseCode();
            // Every status other than 200 becomes an HttpException carrying the code, which
            // doRequest checks for 401.
            if (code != HTTP_STATUS_OK) {
                throw new HttpException(code, req.getUrl() + " - Invalid response from server: " + urlConnection.getResponseMessage());
            }
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // STRING and BYTES read the whole body into memory through a 512-byte buffer and close
            // the stream; STREAM hands the open stream to the RemoteResponse, leaving its closing
            // to whoever consumes it.
            if (req.getOutputFormat() != RemoteRequest.EOutputFormat.STREAM) {
                int readBytes;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] sBuffer = new byte[512];
                // Read the entire response and store it in the content bytebuffer.
                while ((readBytes = inputStream.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }
                if (req.getOutputFormat() == RemoteRequest.EOutputFormat.STRING) {
                    // preferred platform encoding is UTF-8, read from HTTP headers
                    String encoding = "UTF-8";
                    // The charset name is taken from the charset parameter of Content-Type if the
                    // platform supports it, otherwise UTF-8 is used. An illegal name makes
                    // isSupported throw, which is caught, and UTF-8 is kept.
                    String respEncoding = header(urlConnection, "Content-Type");
                    // The charset value is cut at the next ";" and trimmed, e.g. "text/html;
                    // charset=ISO-8859-1; q=1" yields "ISO-8859-1"; the search is case-insensitive
                    // but the substring comes from the original header.
                    int charsetPos = respEncoding != null ? respEncoding.toLowerCase().indexOf("charset=") : -1;
                    respEncoding = charsetPos >= 0 ? respEncoding.substring(charsetPos + 8).split(";")[0].trim() : null;
                    if (respEncoding != null) {
                        try {
                            if (Charset.isSupported(respEncoding)) {
                                encoding = respEncoding;
                            }
                        } catch (Exception ex) {
                            sLog.w("unsupported encoding [", respEncoding, "], trying UTF-8!");
                        }
                    }
                    inputStream.close();
                    return new RemoteResponse(new String(content.toByteArray(), encoding), urlConnection.getHeaderFields());
                } else {
                    inputStream.close();
                    return new RemoteResponse(content.toByteArray(), urlConnection.getHeaderFields());
                }
            } else {
                return new RemoteResponse(inputStream, urlConnection.getHeaderFields());
            }
        } catch (IOException ex) {
            if (inputStream != null) {
                inputStream.close();
            }
            throw ex;
        }
    }

    /**
     * Returns the first value of the named header, or null when it is absent or has no values.
     */
    private static String header(HttpURLConnection conn, String header) {
        List<String> vals = conn.getHeaderFields().get(header);
        if (vals != null && !vals.isEmpty()) {
            return vals.get(0);
        }
        return null;
    }

    /**
     * Given an existing session, attempt to refresh our access token.
     */
    static void refreshToken(SessionInfo sess) throws HttpException, IOException, JSONException {
        // A null session cannot be refreshed and is reported as a 401 HttpException, which
        // doRequest passes on to its caller.
        if (sess == null) {
            throw new HttpException(401, "null token");
        } else {
            JSONObject postData = new JSONObject();
            postData.put("refresh_token", sess.getRefreshToken());
            postData.put("client_id", "YOUR_CLIENT_ID");
            postData.put("client_secret", "YOUR_CLIENT_SECRET");
            postData.put("grant_type", "refresh_token");

            RemoteRequest req = new RemoteRequest();
            // The refresh goes straight to getUrlContent with the auth flag off, so it carries no
            // token header and a failed refresh is not retried.
            req.setAuthRequired(false);
            req.setData(postData.toString());
            req.setMethod(RemoteRequest.EMethod.POST);
            req.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
            req.setUrl("https://cloud.feedly.com/v3/auth/token");

            RemoteResponse resp = getUrlContent(req);
            JSONObject json = new JSONObject(resp.getString());
            sess.setAccessToken(json.getString("access_token"));
            // expires_in is in seconds, so a value of 3600 sets the expiry to now plus 3,600,000
            // ms.
            sess.setExpiry(System.currentTimeMillis() + (1000L * json.getLong("expires_in")));
        }
    }
}
