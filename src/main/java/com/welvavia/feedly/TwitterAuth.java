/*
 * Runs a Twitter sign-in inside a full-screen activity: onCreate records display metrics, adjusts
 * the layout on small or old devices, and loads the intent's url extra into a JavaScript-enabled
 * WebView. When the WebView reaches a URL starting with the feedly Twitter OAuth callback prefix,
 * the oauth_token and oauth_verifier query values are passed to the Streets Twitter client to swap
 * for an access token. The activity result is RESULT_OK when the callback lacks a value, 32 when
 * the swap fails or returns no screen_name, and 25 when the reply names a screen_name.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Json;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TwitterAuth extends Activity implements IConstants {
    private final static Logger sLog = Logger.getLogger("twitter.auth");
    private FeedlyPreferences fPrefs;
    private WebView fWebView;
    private WebViewClient fWebViewClient;
    
    @Override
    public void finish() {
        super.finish();
        // Overriding finish gives every path out, including the callback and the back press, the
        // same slide-out animation.
        TwitterAuth.this.overridePendingTransition(0, R.anim.to_bottom);
    }
    
    /**
     * Runs before the layout workaround in onCreate, which reads the screen size through Utils
     * after these metrics are handed to it.
     */
    void registerDisplayInfo() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        display.getMetrics(m);
        Utils.setDisplayMetrics(m);
        FeedlyPreferences.setDisplayMetrics(m);
        FeedlyPreferences.setContext(getApplicationContext());
        sLog.info("metrics=" + m);
        sLog.info("metrics-screen=" + Utils.getScreenDiagonalSize()
                + " inches");
        sLog.info("metrics-kind= " + Utils.getDpiKind()
                + " [res-*, layout-*]");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        fPrefs = FeedlyPreferences.INSTANCE;
        // The preferences singleton is pointed at the default shared preferences before anything
        // else in this activity reads it.
        fPrefs.setSharedPreferences(PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()));
        registerDisplayInfo();
        setContentView(R.layout.twitter_auth);

        /*
         * BEGIN WebView setup
         */
        
        // work around a layout bug on small screens and old SDKs
        if (Utils.getScreenDiagonalSize() < 5 || Build.VERSION.SDK_INT < 11) {
            sLog.warning("walking around a layout bug for screen < 5in and SDK_INT < 11");
            @SuppressWarnings("deprecation")
            ViewGroup vg = (ViewGroup) findViewById(R.id.auth);
            ViewGroup.LayoutParams lp = vg.getLayoutParams();
            // On screens under 5 inches or before API 11, the auth container is forced to the full
            // display height in pixels, for example 800 on a display 800 pixels tall.
            lp.height = Utils.dm.heightPixels;
            vg.setLayoutParams(lp);
        }
        
        fWebView = (WebView) findViewById(R.id.authWebView);
        fWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        fWebView.getSettings().setJavaScriptEnabled(true);
        fWebView.getSettings().setDatabaseEnabled(true);
        fWebView.getSettings().setAppCacheEnabled(true);
        fWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins WebView text scaling at 100 percent so the system font size setting does not
            // resize the sign-in page; the setter needs API 14.
            fWebView.getSettings().setTextZoom(100);
        }
        fWebViewClient = new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.startsWith("http://www.feedly.com/oauth/twitter")) {
                    // Stopping the load keeps the callback page from rendering; the result is set
                    // to RESULT_OK before parsing, so it stays OK if the callback turns out to
                    // lack a token.
                    view.stopLoading();
                    setResult(RESULT_OK);
                    processAuthCallbackAndFinish(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://www.feedly.com/oauth/twitter")) {
                    setResult(RESULT_OK);
                    processAuthCallbackAndFinish(url);
                } else {
                    // Other links load in this same WebView, and returning true stops the system
                    // from also handling them.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        fWebView.setWebViewClient(fWebViewClient);
        wireEvents();
        // The launching intent must carry extras with a url string; without extras this line
        // throws.
        String url = getIntent().getExtras().getString("url");
        fWebView.loadUrl(url);
    }

    void processAuthCallbackAndFinish(String url) {
        Map<String, String> items = new HashMap<String, String>();
        try {
            // Round-tripping through URL and URI rejects malformed callback strings, which land in
            // the catch and end the activity.
            Uri uri = Uri.parse(new URL(url).toURI().toString());
            // the two names read below, looked up directly: getQueryParameterNames needs API 11
            for (String name : new String[] { "oauth_token", "oauth_verifier" }) {
                // A parameter absent from the callback is stored as null, so the check below
                // treats it as missing.
                items.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            finish();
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
        // Both values must be present; for example a callback carrying only oauth_token finishes
        // at once without contacting Twitter.
        if (oauth_token != null && verifier != null) {
            Streets.getInstance()
                    .getTwitter()
                    .askSwapRequest2AccessToken(oauth_token, verifier,
                            new Task<JSONObject>() {
                                @Override
                                public void finished(Reply<JSONObject> reply) {
                                    // 32 is set first and replaced by 25 only when the reply
                                    // status is 0 and its data has a screen_name, so finish always
                                    // returns one of the two.
                                    setResult(32);
                                    if (reply.getStatus() != 0) {
                                        com.welvavia.feedly.Sign
                                                .showError("Failed to login to Twitter");
                                    } else {
                                        String user = Json.get(reply.getData(),
                                                "screen_name");
                                        if (user != null) {
                                            setResult(25);
                                        } else {
                                            com.welvavia.feedly.Sign
                                                    .showError("Failed to login to Twitter");
                                        }
                                    }
                                    finish();
                                }
                            });
        } else {
            finish();
        }
    }
    
    void wireEvents() {
        // allow to focus on the webview
        fWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Requesting focus on touch lets the WebView's form fields take keyboard input;
                // returning false leaves the touch for the WebView to handle.
                if (fWebView.isFocusable()) {
                    fWebView.requestFocus(View.FOCUS_DOWN);
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            sLog.warning("asking for focus !!");
                            v.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The same exit animation is applied after the default back handling.
        overridePendingTransition(0, R.anim.to_bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from showing.
        return false;
    }
}
