/*
 * Provides the single HTTP client that the widget code shares, plus a GET helper that returns a
 * whole response body as bytes. init must run first, because it creates the client and the user
 * agent that getUrlContent uses. Any status other than 200, and any I/O error, surfaces as
 * ApiException. All three public methods are synchronized on the class, so only one request runs
 * at a time.
 */
package com.welvavia.feedly.homewidget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class HttpUtil
{
    /**
     * Created once by init and reused by every later request.
     */
    private static HttpClient _httpClient;
    /**
     * Formatted as "<packageName>/<versionName> (Linux; Android)"; prepareUserAgent sets it before
     * the client is built.
     */
    private static String _userAgent;
    private static final String TAG = ".feedly.HttpUtil";
    private static final int HTTP_STATUS_OK = 200;

    /**
     * Lazily creates the shared HTTP client.
     */
    synchronized public static void init(Context ctx)
    {
        if (_httpClient == null)
        {
            prepareUserAgent(ctx);
            _httpClient = AndroidHttpClient.newInstance(_userAgent);
        }
    }

    /**
     * Build and memoize the user agent string that we use for all future HTTP
     * calls.
     */
    private static void prepareUserAgent(Context ctx)
    {
        try
        {
            // Read package name and version number from manifest
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);

            _userAgent = String.format("%s/%s (Linux; Android)", info.packageName, info.versionName);
            Log.i(TAG, "user agent=" + _userAgent);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure _userAgent keeps its previous value, which is null on the first call.
            Log.e(TAG, "Couldn't find package information in PackageManager", e);
        }
    }

    /**
     * Overload for requests that need only the User-Agent header.
     */
    synchronized protected static byte[] getUrlContent(String url) throws ApiException
    {
        return getUrlContent(url, Collections.<String, String>emptyMap());
    }

    synchronized protected static byte[] getUrlContent(String url, Map<String, String> headers)
        throws ApiException
    {
        HttpGet get = new HttpGet(url);
        // User-Agent is set first; setHeader replaces any existing header with the same name, so a
        // caller header named User-Agent would override it.
        get.setHeader("User-Agent", _userAgent);
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            get.setHeader(new BasicHeader(header.getKey(), header.getValue()));
        }
        
        InputStream in = null;
        ByteArrayOutputStream res;
        try
        {
            HttpResponse resp = _httpClient.execute(get);
            StatusLine status = resp.getStatusLine();
            // Only exactly 200 counts as success; redirects and other 2xx codes raise
            // ApiException.
            if (status.getStatusCode() != HTTP_STATUS_OK)
            {
                // The body is consumed so the shared client's connection is released.
                if (resp.getEntity() != null)
                {
                    resp.getEntity().consumeContent();
                }
                throw new ApiException("Invalid response from server: " + status.toString());
            }
            HttpEntity entity = resp.getEntity();
            in = entity.getContent();
            res = new ByteArrayOutputStream();
            // Reads at most 512 bytes per call until read returns -1; a 1300-byte body, for
            // example, arrives over at least three reads.
            byte[] buffer = new byte[512];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                res.write(buffer, 0, len);
            }
            return res.toByteArray();
        }
        catch (IOException e)
        {
            throw new ApiException("Problem communicating with API at " + url, e);
        }
        finally
        {
            // The stream is closed on every path once opened; a failed close is ignored because
            // the body has already been copied or another exception is already propagating.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }
}
