/*
 * Obtains a short link for a feed entry from the feedly shorten endpoint and remembers it per
 * entry id. askShortenEntry answers at once from fCache when it can; otherwise it queues
 * doShortenEntry, by name, on the service's request queue. askShortenEntryNoCache queues the same
 * method without consulting the cache. The Reply is attached to the Task before any completion or
 * queuing. doShortenEntry fills that same Reply with a status, text and parsed JSON, then writes
 * any shortUrl back into fCache, or drops the id from it on a failure.
 */
package com.welvavia.feedly.streets;

import android.net.http.AndroidHttpClient;

import com.welvavia.feedly.command.Application;
import com.welvavia.feedly.utils.Json;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks feedly for a shortened url to an entry.
 *
 */
public class TinyFeedly extends Service {
	/*
	 * Define the karma link so you can generate one for your website.
	 *   http://feedly.com/e#/entry/:entryid
	 */
	private static final String FEEDLY_KARMA_LINK = "http://feedly.com/e";
    private static final String [] REWRITE_BITLY_HOSTS = {"bitly.com","bit.ly","j.mp"};
	
	/**
	 * Every non-null id passes this check; only null is refused.
	 */
	public static boolean canShorten(String id) {
		if (id == null)
			return false;
		return true;
	}
	
	@Override
	protected void validatePreferenceChange() {
		// no propagated change here
	}
	
	/**
	 * Shortening an entry id is by its nature semi-asynchronous. This service
	 * maintains a cache, when things are cached, we get them from the cache.
	 * If the item is not in the cache, we start an operation to retrieve it
	 * in the background. If you want to bypass the caching behavior of 
	 * this service, call this method.  It has the same semantics and
	 * always hits the network.  Shortening a shortened link can have
	 * unpredictable behavior.
	 * 
	 * @param id - generally the id of an entry.
	 * @param url - The full URL for the entry we are shortening.
	 * @param onShortenComplete - a callback to receive the result of the
	 * 		request.
	 * @param options - anything that needs to be passed to the callback.
	 * 		we dont touch this at all.
	 */
	protected void askShortenEntryNoCache(String id, String url, 
			Task<JSONObject> onShortenComplete, Object...options) {
		final Reply<JSONObject> res = new Reply<JSONObject>(options);
		// You must set the task before you kick off
		onShortenComplete.set(res);
		
		// This path always queues, so two calls for one id produce two network requests, and each
		// of them still overwrites fCache with its final shortUrl.
		queue(new AsyncRequest(
				onShortenComplete, 
				this, 
				"doShortenEntry",
				id,
				res));
	}
	
	/**
	 * Not Best practice, but you can check the cache, if it looks like
	 * something is going to come out, then it will not be a ton slower to
	 * make this asynchronous call, but if it comes out right away but you
	 * dont expect it to be there then you'd take a performance hit.
	 */
	public String lookupInCache(String id) {
		return fCache.get(id);
	}
	
	/**
	 * Maps an entry id to the full url, which stands as a placeholder while a request is pending,
	 * or to the short url once doShortenEntry succeeds; a failed request removes it. lookupInCache
	 * can therefore return the long url for a pending id. Synchronized, because the worker thread
	 * writes it while callers read it.
	 */
	final Map<String, String> fCache = Collections.synchronizedMap(new HashMap<String, String>());
	public void askShortenEntry(String id, String url,
			Task<JSONObject> onShortenComplete, Object...options) {
		
		final Reply<JSONObject> res = new Reply<JSONObject>(options);
		// You must set the task before you kick off
		onShortenComplete.set(res);
		
		// A null id finishes immediately with status 2 and makes no network call.
		if (!canShorten(id)) {
			res.setStatus(2);
			onShortenComplete.finished(res);
			return;
		}
		// Any cached value counts as a hit, placeholder included, so a second call made while the
		// first request is pending finishes at once with status 0, carrying the cached link as
		// shortUrl, instead of queuing a duplicate.
		String scurl = fCache.get(id);
		if (scurl != null) {
			JSONObject cached = new JSONObject();
			Json.put(cached, "shortUrl", scurl);
			res.setData(cached);
			res.setStatus(0);
			onShortenComplete.finished(res);
			return;
		}

		// store a placeholder in the cache to prevent others from doing 
		// the same thing.
		fCache.put(id, url);
		
		queue(new AsyncRequest(
				onShortenComplete, 
				this, 
				"doShortenEntry",
				id,
				res));
	}
	
	/**
	 * Put an entry in your feedly karma consciousness
	 * 
	 * Here's the data structure you should be getting from the server
	 * <pre>
	 {
        "errorMessage": "An error has occurred",
        "errorCode": 1,
        "source": "linkshredder",
        "created": 0,
        "userId": "00000000-0000-0000-0000-000000000000"
	 }
	 </pre>
	 *  or when successful 
	 * <pre>
	 {
	 	shortUrl: "http://short.example/ksPkKQmQ"
	 }
	</pre>
	 */
	public final void doShortenEntry(String entryId, final Reply<JSONObject> res) 
		throws Exception {
		// we just need to know if the user is authenticated.
		String token = (String) Application.CONTEXT.get("Authorization");
		// Without an Authorization value the method returns with the reply untouched, and the
		// placeholder leaves fCache so a later call asks again.
		if (token == null) {
			fCache.remove(entryId);
			return;  // no user, do nothing
		}
		List <NameValuePair> qparams = new ArrayList<NameValuePair>(5);
		qparams.add(new BasicNameValuePair("format", "json"));
		qparams.add(new BasicNameValuePair("entryId", entryId));
		
		// Form-encodes the pair list, so an entry id such as a/b is sent as entryId=a%2Fb after
		// format=json.
		String qstring = URLEncodedUtils.format(qparams, "UTF-8");
				
		// Port -1 lets the https scheme's default port apply.
		final URI uri = URIUtils.createURI("https", 
				"feedly.com", 
				-1, 
				"/v3/shorten/entries",
				qstring, null);
		
		AndroidHttpClient client = Streets.getInstance().newHttpClient();
		HttpResponse hr;
		try {
			HttpGet req = new HttpGet(uri);
			req.setHeader("Authorization", token);
			hr = client.execute(req);
		} catch (final IOException e) {
			// transport error
			fCache.remove(entryId);
			res.setStatus(-1);
			res.setStatusText(e.getLocalizedMessage());
			// The client is closed before rethrowing because the close further down is skipped on
			// this path.
			client.close(); // do not allow to bleed
	        throw e;
		}
		int code = hr.getStatusLine().getStatusCode();
		// Consuming the body releases the connection; the reply gets a generic error object,
		// status 1 and the HTTP code in its text.
		if (code != 200) { 
			// release the connection
			hr.getEntity().consumeContent();
			res.setData(Json.parse("{error: 'An error has occurred'}"));
			res.setStatusText("http status: "+code);
			res.setStatus(1);
		}
		else {
			// read the entity
			final String json = EntityUtils.toString(hr.getEntity());
			final JSONObject obj = Json.parse(json);
			res.setData(obj);
			if (obj == null) {
				res.setStatus(-1);
				res.setStatusText("Not a JSON response.");
			}
			else {
				// check for a special case feedly error
				int statusCode = obj.optInt("errorCode", code);
				String statusTxt = obj.optString("errorMessage", "");
				if (statusCode != 200) {
					res.setStatus(statusCode);
					res.setStatusText(statusTxt);
				}
				else {
					res.setStatus(0); // success
					res.setStatusText("OK");
				}
			}
		}
		client.close();
		// update the cache with the final result.
		JSONObject json = res.getData();
		// Only a reply carrying shortUrl replaces the placeholder; on any failure the id leaves
		// fCache, so a later call asks again.
		String scurl = (String) Json.jsonGet(json, "shortUrl");
		if (scurl != null) {
			fCache.put(entryId, scurl);
		} else {
			fCache.remove(entryId);
		}
	}
}
