/*
 * Runs the same Twitter OAuth sign-in as a Controller rather than an activity: setLocation stores
 * the sign-in URL and buildView loads it into an auth WebView, which is created and configured
 * only on the first build. Navigation to the feedly Twitter callback prefix is intercepted, every
 * query parameter is collected, and oauth_token with oauth_verifier are swapped for an access
 * token through the Streets Twitter client. The controller finishes before the outcome is shown as
 * a login message or an error.
 */
package com.welvavia.feedly;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterAuthController extends Controller implements IConstants {
    private WebView fAuthWebView;
    private WebViewClient fWebViewClient;
    private String fLocation;
    
    @Override
    protected WebView getWebView() {
        // Null until buildView has run for the first time.
        return fAuthWebView;
    }    
    
    @Override
    public void finish(JSONObject extras) {
        super.finish(extras);
        // Loads a blank page after finishing so the sign-in page is cleared from the WebView.
        fAuthWebView.loadUrl("about:blank");
    }
    
    public void setLocation(String href) {
        // Read by every buildView call, so it has to be set before the view is built.
        fLocation = href;
    }
    
    @Override
    public void buildView() {
        super.buildView();
        setContentView(R.layout.twitter_auth);
        // Later builds reuse the existing WebView and client and only reload fLocation.
        if (fAuthWebView == null) {
            fAuthWebView = (WebView) findViewById(R.id.authWebView);
            fAuthWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            configWebView(fAuthWebView);
            fWebViewClient = new WebViewClient() {

                @Override
                public void onLoadResource(WebView view, String url) {
                    if (url.startsWith("http://www.feedly.com/oauth/twitter")) {
                        view.stopLoading();
                        // Stopping the load keeps the callback page from rendering once the token
                        // values are in the URL.
                        processAuthCallbackAndFinish(url);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("http://www.feedly.com/oauth/twitter")) {
                        processAuthCallbackAndFinish(url);
                    } else {
                        // Other links stay in this WebView; returning true stops the system from
                        // handling them as well.
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            };
            fAuthWebView.setWebViewClient(fWebViewClient);
            wireEvents();
        }
        fAuthWebView.loadUrl(fLocation);
    }
    
    void processAuthCallbackAndFinish(String url) {
        Map<String, String> items = new HashMap<String, String>();
        try {
            Uri uri = Uri.parse(new URL(url).toURI().toString());
            // For a repeated parameter getQueryParameter gives the first value, so duplicates
            // collapse to one entry.
            for (String name : uri.getQueryParameterNames()) {
                items.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            // A callback string that cannot be parsed ends the controller without any message.
            finish(null);
            return;
        }
        String oauth_token = null, verifier = null;
        for (Map.Entry<String, String> p : items.entrySet()) {
            if ("oauth_token".equals(p.getKey())) {
                oauth_token = p.getValue();
            } else if ("oauth_verifier".equals(p.getKey())) {
                verifier = p.getValue();
            }
        }
        // Missing either value, for example a callback that carries only oauth_token, finishes
        // without a request or message.
        if (oauth_token != null && verifier != null) {
            Streets.getInstance()
                    .getTwitter()
                    .askSwapRequest2AccessToken(oauth_token, verifier,
                            new Task<JSONObject>() {
                                @Override
                                public void finished(Reply<JSONObject> reply) {
                                    // Finishing comes first, so the message appears after the
                                    // controller has closed; a zero status with no screen_name is
                                    // reported as a failure.
                                    finish(null);
                                    if (reply.getStatus() != 0) {
                                        com.welvavia.feedly.Sign
                                                .showError("Failed to login to Twitter");
                                    } else {
                                        String user = Json.get(reply.getData(),
                                                "screen_name");
                                        if (user != null) {
                                            Sign.showMessage("Logged in as: " + user);
                                        } else {
                                            com.welvavia.feedly.Sign
                                                    .showError("Failed to login to Twitter");
                                        }
                                    }
                                }
                            });
        } else {
            finish(null);
        }
    }
    
    void wireEvents() {
    }
}
