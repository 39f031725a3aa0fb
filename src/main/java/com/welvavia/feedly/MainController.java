/*
 * Hosts the app's main WebView, bridges it to native events, and drives a small startup state
 * machine. attachView on a fresh controller loads an empty themed article page. When that page
 * finishes, onPageFinished builds the launch JSON from the activity intent and loads the bundled
 * index.html. From then on, lifecycle callbacks (pause, resume, low memory, destroy), hardware
 * buttons and preference changes are forwarded to the page through the two-way bridge, but only
 * once the main page has been requested. The controller is also its own sink, so the page can ask
 * it to compose a debug report email through MailSender.
 */
package com.welvavia.feedly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.command.ISink;
import com.welvavia.feedly.miro.templates_article;
import com.welvavia.feedly.miro.templates_sys;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.utils.Shelf;

import org.json.JSONObject;

public class MainController
extends Controller 
implements IConstants, ISink, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * 0 means built but never reset, 1 means the empty placeholder page is loading, and 2 means
     * the main index.html was requested. Nothing shown here ever sets the value 3 that
     * onPageFinished checks for.
     */
    private int fState = 0;
    public MainController()
    {
        setGivenName("main");
    }
    
    /**
     * Turns true as soon as loadMainHTML sets the state, before the page has actually finished
     * loading.
     */
    boolean webViewLoaded()
    {
        return fState == 2;
    }
    
    @Override
    public void init( String controllerName, Main main )
    {
        // The base init runs first, and then the window style is set to fill the space from the
        // top with hardware acceleration, without being brought to the front.
        super.init(controllerName, main);
        
        fStyleManager.getWindowStyle().setGravity(Gravity.TOP|Gravity.FILL);
        fStyleManager.getWindowStyle().setHardwareAccelerated(true);
        fStyleManager.getWindowStyle().setBringToTop(false);
    }
    
    private WebView fWebView;
    private TwoWayBridge fWebBridge;
    private WebViewClient fWebViewClient;
    private WebChromeClient fWebChromeClient;

    @Override
    public void buildView()
    {
        super.buildView();
        
        // The WebView, bridge, clients, preference listener and sink are created only on the first
        // call; later calls reuse them after super.buildView.
        if( fWebView == null ) {
            fWebView = new WebView(fMain);
            fWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            fWebView.setTag(getGivenName());
            configWebView(fWebView);
            // fBridge, which the base class uses, and fWebBridge point at the same TwoWayBridge
            // instance.
            fBridge = fWebBridge = new TwoWayBridge(this, fWebView);
            fWebBridge.setBits(1);
            fWebViewClient = new WebViewClient() {
                @Override
                public void onPageFinished( WebView view, String url )
                {
                    // Only the placeholder page finishing in state 1 moves startup forward.
                    // Finishing pages in later states do nothing, so reloads never rebuild the
                    // main JSON.
                    if( fState == 1 ) {
                        setUpMainJSON();
                        loadMainHTML();
                        
                    }
                    else if ( fState == 2 ) {
                        // just a webview reload?
                    } else if (fState == 3) {
                        
                    }
                }
                
            };
            
            fWebChromeClient = new WebChromeClient() {

                // One mebibyte in bytes. It is granted whenever a database exceeds its quota,
                // whatever size was requested.
                public static final long ORIGIN_DEFAULT_QUOTA = 1048576;
                @Override
                public boolean onConsoleMessage( ConsoleMessage cm )
                {
                    fLog.consoleLog(cm);
                    // Returning true marks the console message as handled after routing it to the
                    // app log.
                    return true;
                }

                @Override
                public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                        long currentQuota, long estimatedSize, long totalUsedQuota,
                        WebStorage.QuotaUpdater quotaUpdater) {
                    
                    fLog.i(
                            "Received onExceededDatabaseQuota for ",
                            url, ":", databaseIdentifier, 
                            "(current quota: ", currentQuota, ", total used quota: ", totalUsedQuota, ")");
                    
                    quotaUpdater.updateQuota(ORIGIN_DEFAULT_QUOTA);
                    
                    fLog.i("onExceededDatabaseQuota set new quota to ", ORIGIN_DEFAULT_QUOTA);
                    
                }
                
            };
            
            fWebView.setWebViewClient(this.fWebViewClient);
            fWebView.setWebChromeClient(this.fWebChromeClient);
            setContentView(this.fWebView);
            // Registers for preference changes, and onSharedPreferenceChanged pushes them to the
            // page once the state reaches 2.
            fPrefs.registerListener(this);
            setSink(this);
        }
    }
    
    // when first built, the default state is 0 - nothing in it. make sure
    // it's the very first thing to do.
    @Override
    public void attachView()
    {
        super.attachView(0);

        // The state guard makes the placeholder reset happen only on the first attach. Later
        // attaches keep whatever page is already loaded.
        if (fState == 0 ) {
            resetViews();
        } 
    }
    
    void resetViews() {
        // Setting state 1 before loading means the coming onPageFinished takes the path that loads
        // the main page.
        fState = 1;
        String color = fPrefs.themedBackgroundColor();
        fLog.d("Resetting HTML views: color=", color);
        String emptyHtml = templates_article.T.emptyArticle(color);
        resetWebView(fWebView, emptyHtml);
    }

    void loadMainHTML() {
        fState = 2;
        // The gate is opened before the load starts, so the bridge is ready by the time index.html
        // runs.
        fWebBridge.setMainGate(true);
        fWebView.loadUrl("file:///android_asset/www/index.html");
    }
    
    /**
     * Stores the JSON of type main, filled from the activity's launch intent, for the main page to
     * read at startup.
     */
    void setUpMainJSON() {
        JSONObject obj = new JSONObject();
        Json.put( obj, "type", "main");
        
        Intent i = fMain.getIntent();
        pushIntentInfo(obj, i);
        setMainJson( obj );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (webViewLoaded()) {
            // The memory warning goes to the page only when the main page was requested; otherwise
            // the event is dropped.
            fBridge.onappevent(Events.MEMORY_WARNING);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (webViewLoaded()) {
            fBridge.onappevent(Events.DEHYDRATE);
        }
        // The session-done notification fires on every pause, whatever the WebView state.
        getApplicationContext().getContentResolver().notifyChange(URI_SESSION_DONE, null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (webViewLoaded()) {
            onPark();
        }
    }

    
    /**
     * Hands parking to the bridge only when Streets allows it; otherwise it just logs.
     */
    public void onPark() {
        if (Streets.getInstance().canPark()) {
            fWebBridge.onPark();
        } else {
            fLog.i("parking not enabled");
        }
        
    }
    
    // add intent extras to the JSON object
    void pushIntentInfo( JSONObject obj, Intent intent ) {
        
        String  url     = intent.getStringExtra("com.welvavia.feedly.feedly_start");
        String  rid     = intent.getStringExtra("com.welvavia.feedly.resource_id");
        String  sid     = intent.getStringExtra("com.welvavia.feedly.stream_id");
        String  src     = intent.getStringExtra("com.welvavia.feedly.source");
        String  vid     = intent.getDataString();
        String  type    = intent.getType();
        String  act     = intent.getAction();
        
        String  extra_text = intent.getStringExtra(Intent.EXTRA_TEXT);
        boolean reload  = intent.getBooleanExtra("com.welvavia.feedly.RELOAD", false);
      
        // A shared plain-text URL stands in for an explicit start location. For example, an intent
        // with type text/plain whose EXTRA_TEXT is a URL, and no feedly_start extra, gives a url
        // entry equal to that text.
        if (url == null && "text/plain".equals(type) && extra_text != null && Utils.isaURL(extra_text)) {
            url = extra_text;
        }
        
        fLog.i("intent info: type=", type,
                "; resourceId=", rid, 
                "; location=", url,
                "; extra_text=", extra_text);
        
        if (url != null) Json.put(obj, "url", url);
        if (act != null) Json.put(obj, "intentAction", act);
        // The intent data string is used as a feed id only for ACTION_VIEW intents; other actions
        // ignore it.
        if (vid != null && Intent.ACTION_VIEW.equals(act)) Json.put(obj, "intentFeedId", vid);
        if (reload) Json.put(obj, "forceReload", true);
        if (sid != null) Json.put(obj, "streamId", sid);
        if (src != null) Json.put(obj, "source", src);

        // A resource id always forces a reload, even when the RELOAD extra is false.
        if( rid != null ) {
            Json.put(obj, "forceReload", true);
            Json.put(obj, "resourceId", rid);
        } else
            fLog.i("com.welvavia.feedly.resource_id", " has no value set :-(");
    }
    
    @Override
    public void onResume( Intent intent )
    {
        super.onResume(intent);
        
        // remove consumes the flag, so a requested full reload happens at most once per flag set
        // on the shelf.
        Boolean bReload = Shelf.getInstance().remove( "relaod.on.rehydrate" );
        
        // A shelf reload takes priority and reloads index.html instead of sending a rehydrate
        // event to the page.
        if ( bReload != null && bReload ) {
            loadMainHTML();
        }
        else if (webViewLoaded()) {
            JSONObject obj = new JSONObject();
            Json.put( obj, "type", "rehydrate" );
            int flags = intent.getFlags();
            // ignore stale extras when relaunched from history
            if( ( flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == 0 ) {
                pushIntentInfo(obj, intent);
            }
            fBridge.onappevent(obj);
        }
        // Runs on every resume, whichever branch ran above.
        Streets.getInstance().preferencesMayHaveChanged();
    }

    void actionOpenPreferences() {
        Intent i = new Intent( fMain, Prefs.class );
        // Request code 1 is the one onActivityResult checks to re-read preferences after the
        // settings screen closes.
        fMain.startActivityForResult( i, 1 );
        fMain.overridePendingTransition(R.anim.from_bottom, R.anim.empty );
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == 1 ) {
            Streets.getInstance().preferencesMayHaveChanged();
        }
    }
    
    @Override
    public boolean hardwareButtonPressed( String keyName )
    {
        // A button counts as consumed only when the main page is loaded and the key is registered;
        // otherwise false lets normal handling continue.
        boolean eaten = false;
        if (webViewLoaded()) {
            if( isRegisteredHardwareEvent(keyName) ) {
                fLog.i("hardware-button-registered: ", keyName, " - OK");
                JSONObject obj = new JSONObject();
                Json.put(obj, "type", "button");
                Json.put(obj, "id", keyName);
                fBridge.onappevent(obj);
                eaten = true;
            } else {
                fLog.i("hardware-button-ignored: ", keyName);
            }
        }
        return eaten;
    }

    @Override
    protected WebView getWebView()
    {
        return this.fWebView;
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String updatedPref )
    {
        // Changes that arrive before the main page is requested are not pushed; the page gets the
        // current settings when it loads.
        if( fState >= 2 ) {
            pushUserSettings();
        }
    }
    
    void actionFeedlyMailDebugInfo() {
        MailSender mailer = new MailSender(fMain);

        // The report body is HTML, so MailSender strips its images and converts it to styled text
        // before sending.
        mailer.setIsHTML(true);

        JSONObject userSettings = getUserSettings(0);
        StringBuilder sb = new StringBuilder();
        Utils.dumpBuild( sb );
        mailer.setSubject(templates_sys.T.reportSubject());
        mailer.setBody(templates_sys.T.report(userSettings, sb.toString()));
        mailer.setTo(new String[] { "care@support.example" });
        mailer.presentComposeActivity();
    }

    @Override
    public void onSinkMessage( JSONObject obj )
    {
        // Only the exact selector actionFeedlyMailDebugInfo: with its trailing colon triggers the
        // report; other selectors are ignored.
        String sel = obj.optString("sel");
        if( sel != null ) {
            if("actionFeedlyMailDebugInfo:".equals(sel)) {
                actionFeedlyMailDebugInfo();
            }
        }
        
    }
}
