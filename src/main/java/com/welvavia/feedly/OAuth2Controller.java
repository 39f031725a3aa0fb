/*
 * Runs an OAuth2 sign-in inside a web view and reports the result to the parent controller's
 * bridge. setMainJson reads the launch JSON, decides which URL marks the end of the flow, appends
 * the query parameters to the authorization URL, and picks the first page to show: either an
 * explanation page or content, or the authorization URL directly. The WebView client hook checks
 * each loaded URL. When one starts with the intercept URL, its query and fragment parameters are
 * posted as an oauth2 event, and the window can close itself. An oauth2start sink message switches
 * from the explanation to the authorization URL.
 */
package com.welvavia.feedly;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.command.ISink;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.utils.Json;

import java.net.URI;

import org.json.JSONObject;

public class OAuth2Controller
extends WebController
implements ISink
{
    /**
     * Default for both the authorization URL and the intercept URL when the launch JSON gives
     * none.
     */
    static String OAUTH_PLACEHOLDER = "http://www.app.example/oauth.html"; 
    
    String mOAuth2URL;
    String mInterceptURL = OAUTH_PLACEHOLDER;
    String mExplainURL = null;

    boolean mbAutoClose;
    boolean mbAllowRedirect;
    /** Set once the intercept URL has been seen, so its several load hooks complete it once. */
    boolean mbCaptured;
    
    
    @Override
    public void setMainJson( JSONObject mainJson )
    {
        super.setMainJson(mainJson);
        
        JSONObject query = mainJson.optJSONObject("query");
        this.mOAuth2URL = mainJson.optString("url", OAUTH_PLACEHOLDER);
        this.mExplainURL = mainJson.optString("explain", null);
        
        // The query key that holds the redirect target defaults to redirect_uri. If the query
        // already has it, that value becomes the intercept URL; otherwise the placeholder is
        // inserted, so the provider redirects to a URL this controller watches for.
        String interceptKey = mainJson.optString("intercept", "redirect_uri");
        if (query != null) {
            if( query.has(interceptKey)) {
                mInterceptURL = query.optString(interceptKey, mInterceptURL);
            } else {
                Json.put(query, interceptKey, mInterceptURL);
            }
        }
        
        this.mbAutoClose = mainJson.optBoolean("autoClose", true);
        this.mbAllowRedirect = mainJson.optBoolean("allowRedirect", false);
        if (query != null) {
            String fmt = Json.toQuery(query);
            // A question mark after position 0 means the URL already has a query, so the new
            // parameters are joined with an ampersand. For example, auth?x=1 becomes
            // auth?x=1&redirect_uri=..., while plain auth becomes auth?redirect_uri=....
            if (mOAuth2URL.indexOf('?') > 0) {
                mOAuth2URL += "&" + fmt;
            } else {
                mOAuth2URL += "?" + fmt;
            }
        } 

        // With an explain value, the authorization URL is not loaded yet and waits for
        // oauth2start. A URL is loaded as a page, and any other string is used as bootstrap
        // content.
        if( mExplainURL != null && mExplainURL != JSONObject.NULL ) {
            if (Utils.isaURL(mExplainURL)) {
                setURI( URI.create(mExplainURL));
            } else {
                setURI( null );
                setBootstrapContent(mExplainURL);
            }
        } else {
            setURI( URI.create( mOAuth2URL ));
        }
    }
    
    
    /**
     * Both resource loads and page finishes are checked, so a redirect to the intercept URL is
     * caught even as a sub-resource load.
     */
    WebViewClient wvc = new WebViewClient() {

        @Override
        public void onLoadResource(WebView view, String url) {
            onWebPageLoaded( view, url );
        }
        
        @Override
        public void onPageFinished( WebView view, String url )
        {
            onWebPageLoaded( view, url );
        }
    };

    /**
     * Parameters from the query and then from the fragment are pushed into one data object. For
     * example, a redirect carrying ?code=abc#state=x sends an oauth2 event whose data holds
     * entries parsed from both parts.
     */
    void completeOauth2Login( URI loc ) {

        String qp = loc.getQuery();
        if( qp == null ) qp = "";
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        Json.put( result, "data", data);

        if( qp.length() > 0 ) 
            Json.push(data, Utils.parseWebForm( qp ));

        String fragment = loc.getFragment();
        if( fragment != null && fragment.length() > 0  )
            Json.push( data, Utils.parseWebForm(fragment) );

        Json.put(result, "type", "oauth2" );
        getParent().getBridge().onappevent( result );

        if( mbAutoClose ) {
            // Auto-close defaults to true and closes this window by its given name after the
            // result is sent.
            WM.getInstance().close(new String[] { getGivenName() });
        }
    }
    
    void onWebPageLoaded( WebView wv, final String loc ) {
        fLog.i("onWebPageLoaded: ", loc);

        if( mInterceptURL != null ) {
            // A prefix match, so any path, query or fragment after the intercept URL still counts.
            boolean capture = loc.startsWith(mInterceptURL);
            if (capture && !mbCaptured) {
                mbCaptured = true;
                // Completion is posted to the handler instead of running inside the WebView
                // callback.
                fHandler.post( new Runnable() {

                    @Override
                    public void run()
                    {
                        completeOauth2Login( URI.create(loc));
                    }
                    
                });
            }
        }
    }

    @Override
    public void setBootstrapContent( Object obj )
    {
        // Strings that are URLs are dropped here, so only non-URL content reaches the base
        // bootstrap handling.
        if( obj instanceof String ) {
            String s = (String) obj;
            if( Utils.isaURL(s)) return;
        }
        super.setBootstrapContent(obj);
    }
    
    @Override
    public void buildView()
    {
        super.buildView();
        this.setFocusable(true);
        // Opaque white background, with password saving turned off for the sign-in pages.
        fWebView.setBackgroundColor(0xffffFFFF);

        WebSettings settings = fWebView.getSettings();
        settings.setSavePassword(false);
        
        setSink( this );

        // watch page loads for the redirect URL
        setWebViewClientHook(this.wvc);
    }

    @Override
    public void onSinkMessage( JSONObject wminfo )
    {
        String value = wminfo.optString("type");

        // Starting sign-in after an explanation page sets the authorization URL built in
        // setMainJson and loads it.
        if( "oauth2start".equals(value )) {
            mbCaptured = false;
            setURI( URI.create(mOAuth2URL));
            load();
        }
        
    }

}
