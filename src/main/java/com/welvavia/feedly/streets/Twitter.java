/*
 * Runs a three-legged OAuth 1.0a login against Twitter with the scribe library, then signs API
 * calls with the stored token. Each ask method attaches a Reply to its Task and queues the
 * matching perform method by name. Login needs two calls in order. First,
 * performGetAuthorizationURL saves a request token in preferences under the key "$req$" and
 * returns the browser URL. After the browser reaches the callback URL,
 * performSwapRequest2AccessToken reloads that token, trades it with the verifier for an access
 * token and files it under the screen name that verify_credentials reports. Posting and verifying
 * later use whichever user the preferences mark as elected.
 */
package com.welvavia.feedly.streets;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Twitter OAuth authorization, credential verification and status updates.
 */
public class Twitter extends Service {
	private static final String API_KEY = "YOUR_TWITTER_API_KEY";
	private static final String API_SECRET = "YOUR_TWITTER_API_SECRET";
	// map onto feedly host.
	public static final String TWITTER_CALLBACK_URL = 
			"http://www.feedly.com/oauth/twitter";
	private static final String POST_UPDATE = 
		"https://api.twitter.com/1.1/statuses/update.json";
	static String DEFAULT_BOGUS_TOKEN = "YOUR_TWITTER_STARTER_TOKEN";   
	static String DEFAULT_BOGUS_SECRET = "YOUR_TWITTER_STARTER_SECRET"; 
	static Token BOGUS_STARTER_TOKEN = 
			new Token(DEFAULT_BOGUS_TOKEN, DEFAULT_BOGUS_SECRET);
	private static final String VERIFY_CREDENTIALS = 
			"https://api.twitter.com/1.1/account/verify_credentials.json";
	
	/**
	 * Returns a new builder each time, so the callback added for the authorization step does not
	 * carry over to the other requests.
	 */
	private ServiceBuilder serviceBuilder() {
		ServiceBuilder bld = new ServiceBuilder()
		.provider(TwitterApi.SSL.class)
		.apiKey(API_KEY)
		.apiSecret(API_SECRET);
		return bld;
	}
	
	/**
	 * Ask the twitter service to fetch the url that the user wants to use
	 * to authorize Twitter.  using an App based URI is no good in this case.
	 * 
	 * @param onComplete
	 * @param options
	 */
	public void 
		askGetAuthorizationURL(
				Task<String> onComplete,
				Object...options) {

		final Reply<String> res = new Reply<String>(options);
		onComplete.set(res);
		
		queue(new AsyncRequest(
				onComplete, 
				this, 
				"performGetAuthorizationURL",
				res));
	}
	
	public final void performGetAuthorizationURL(
			final Reply<String> res) {
		
        // start over again.
        ServiceBuilder bld = serviceBuilder();
        // in this callback you need the url for the browser used to log in to
        // twitter.
        OAuthService service = bld.callback(TWITTER_CALLBACK_URL).build();

        // sync up the prefs.
        Token tok = service.getRequestToken();
        // The request token is parked under the pseudo user "$req$" so that
        // performSwapRequest2AccessToken, which runs as a separate queued request, can find it.
        // Starting another authorization overwrites it.
        getPrefs().setTwitterAccessToken(tok, "$req$"); 
        
        String url = service.getAuthorizationUrl(tok);
        res.setData(url);
	}
	
	/**
	 * Kind of internal, we need the values from the callback
	 * 
	 * @param oauth_token
	 * @param oauth_verifier
	 * @param onComplete
	 */
	public void 
		askSwapRequest2AccessToken(
				final String oauth_token,
				final String oauth_verifier,
				final Task<JSONObject> onComplete) {

		final Reply<JSONObject> res = new Reply<JSONObject>();
		onComplete.set(res);
		
		queue(new AsyncRequest(
				onComplete, 
				this, 
				"performSwapRequest2AccessToken",
				oauth_token,
				oauth_verifier,
				res));
	}
	
	/**
	 * This is the final step of the authentication process.  We have to get
	 * the twitter user name and store that so this layer can use the rest
	 * of the process without the presentation layer having to know about 
	 * twitter authorization process.
	 * @param oauth_token
	 * @param oauth_verifier
	 * @param res
	 */
	public final void performSwapRequest2AccessToken(
			final String oauth_token,
			final String oauth_verifier,
			final Reply<JSONObject> res) {
		
		// start over again.
        ServiceBuilder bld = serviceBuilder();
        OAuthService service = bld.build();
		
        // retrieve the request token
        Token req = getPrefs().getTwitterAccessToken("$req$");
        
		// The verifier belongs to the request token saved by the most recent
		// performGetAuthorizationURL, so the two login steps must run in that order with no other
		// authorization started in between.
		Token accessToken = service.getAccessToken(req, 
				new Verifier(oauth_verifier));
		
		// at this point we have an access token for this user.
		// we need to discover what user that is.
		verifyCredentials(accessToken, res);
		// verifyCredentials sets only the data, so this check reads whatever status the reply
		// already holds.
		if (res.getStatus() != 0) {
			// some other error occurred, bummer!
			return;
		}
		// The token and the elected user are stored only when the response names a screen_name;
		// otherwise the reply keeps the returned JSON and no preference changes.
		String user = Json.get(res.getData(), "screen_name");
		if (user != null) {
			// store the token for the user that just logged in.
			getPrefs().setTwitterAccessToken(accessToken, user);
			// elect the user to use for the rest of this app
			getPrefs().setTwitterUser(user);
		}
	}
	
	public void askPostUpdate(String txt,
			Task<JSONObject> onComplete,
			Object...options) {
		
		final Reply<JSONObject> res = new Reply<JSONObject>(options);
		onComplete.set(res);
		
		queue(new AsyncRequest(onComplete, this, 
				"performPostUpdate0", 
				txt, 
				res));
	}
	
	/**
	 * Post an update to twitter using the default access token.
	 * 
	 * @param txt message
	 * @param res
	 * @throws Exception
	 */
	public final void performPostUpdate0(String txt,
			final Reply<JSONObject> res) throws Exception {
		ServiceBuilder sb = serviceBuilder();
		OAuthService tw = sb.build();
		OAuthRequest req = new OAuthRequest(Verb.POST, POST_UPDATE);
		// The status goes in as a form body parameter before signing because OAuth 1.0a includes
		// form parameters in the signature base string. Added after signRequest, it would not be
		// covered by the signature.
		req.addBodyParameter("status", txt);  // must be post data
		// set the access token for this gal
		tw.signRequest(getAccessToken(), req);

		Response r = req.send();
		
		// No reply status is set here, so callers must inspect the returned JSON itself for an
		// error.
		JSONObject j = Json.parse(r.getBody());
		res.setData(j);
	}
	
	public void askVerifyCredentials(
			final Task<JSONObject> onComplete,
			Object...options) {
		
		final Reply<JSONObject> res = new Reply<JSONObject>(options);
		onComplete.set(res);
		
		queue(new AsyncRequest(onComplete, this, 
				"performVerifyCredentials0",
				res));
	}
	
	public final void performVerifyCredentials0(
			final Reply<JSONObject> res) {
		verifyCredentials(getAccessToken(), res);
	}
	
	void verifyCredentials(Token accessToken, final Reply<JSONObject> res) {
		 // Builds its own service with the TwitterApi provider instead of calling serviceBuilder,
		 // so no callback is attached.
		 ServiceBuilder sb = new ServiceBuilder()
		.provider(TwitterApi.class)
		.apiKey(API_KEY)
		.apiSecret(API_SECRET);
		OAuthService service = sb.build();
		OAuthRequest request = new OAuthRequest(Verb.GET, VERIFY_CREDENTIALS);
		service.signRequest(accessToken, request);
		
		Response r = request.send();
		
		JSONObject j = Json.parse(r.getBody());
		res.setData(j);
	}
	
	/**
	 * Looks up the access token for the user having the elected oauth 
	 * credentials.
	 */
	Token getAccessToken() {
		FeedlyPreferences prefs = getPrefs();	
		String user = prefs.getTwitterUser();
        // With no elected user, the fixed starter token is used, so calls made before login are
        // still signed and sent rather than stopped locally.
        Token token = user == null 
        		? BOGUS_STARTER_TOKEN 
        		: prefs.getTwitterAccessToken(user);
		return token;
	}
}
