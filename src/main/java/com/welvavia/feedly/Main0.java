/*
 * Hosts the main feed UI as a single WebView that loads the bundled www/index.html, passing the
 * logical screen size in the query string. The Bridge created in onCreate carries activity events
 * into the page. Stop, restart and low-memory events become typed event objects, and an
 * orientation change schedules a delayed "REFLOW_UI" callback. Results from a selector activity
 * are delivered by calling a named window function with the first JSON object. dumpDisplay must
 * run before the size is computed, because it stores the metrics that onCreate then reads from
 * Utils.dm.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.welvavia.feedly.bridge.Bridge;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Log;

import java.io.File;
import java.util.Stack;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main0 extends Activity implements IConstants {

  WebView fWebView;
  
  WebViewClient fWebViewClient;
  
  WebChromeClient fWebChromeClient;
  
  final Stack<Controller> fControllers = new Stack<Controller>();

  final Logger log = Log.getLogger(this);
  
  public Bridge bridge = null;

  Streets streets;
  
  @Override
  protected void onStop() {
    super.onStop();
    log.info("onStop callled");
    // The page is told to "dehydrate" whenever the activity leaves the screen; bridge is set in
    // onCreate, which always precedes onStop.
    bridge.onappevent("{type:\"dehydrate\"}");
  }
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    bridge.onappevent("{type:\"memoryWarning\"}");
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    log.info("onRestart(...)   ");
    bridge.onappevent("{type:\"restart\"}");
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    log.warning("onCreate(...) "); 
    
    streets = new Streets(getApplicationContext());
    
    // Stores the display metrics in Utils before Utils.dm is read below to build the start URL.
    dumpDisplay();
    
    setContentView(R.layout.main);
    
    fWebView = (WebView) findViewById(R.id.feedlyMain);
    fWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    fWebView.getSettings().setJavaScriptEnabled(true);
    fWebView.getSettings().setDatabaseEnabled(true);
    fWebView.getSettings().setAppCacheEnabled(true);
    fWebView.getSettings().setDomStorageEnabled(true);
    fWebView.getSettings().setSaveFormData(true);

    String dbPath = getFilesDir() + File.separator + "local.db";
    String cachePath = getCacheDir().getAbsolutePath();
    
    fWebView.getSettings().setDatabasePath(dbPath);
    fWebView.getSettings().setAppCachePath(cachePath);
    
    log.info("Web Settings: " + fWebView.getSettings());
    log.info("dbPath: " + dbPath);
    log.info("cachePath: " + cachePath);
    
    // Setting any WebViewClient keeps link navigation inside this WebView instead of handing it to
    // an external browser.
    fWebViewClient = new WebViewClient() {
    };

    fWebChromeClient = new WebChromeClient() {

      public static final long ORIGIN_DEFAULT_QUOTA = 3L *(1024*1024); //3145728

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
          long currentQuota, long estimatedSize, long totalUsedQuota, 
          WebStorage.QuotaUpdater quotaUpdater) {
        log.info("Received onExceededDatabaseQuota for " + url + ":" + databaseIdentifier +
            "(current quota: " + currentQuota + ", total used quota: " + 
            totalUsedQuota + ")");
        // Every over-quota request is granted the same fixed 3 MiB, whatever estimatedSize asked
        // for.
        quotaUpdater.updateQuota(ORIGIN_DEFAULT_QUOTA);
        log.info("onExceededDatabaseQuota set new quota to " + ORIGIN_DEFAULT_QUOTA);
      }
      
    };

    fWebView.setWebViewClient(fWebViewClient);
    fWebView.setWebChromeClient(fWebChromeClient);
    
    bridge = new Bridge(this, fWebView);
    
    DisplayMetrics dm = Utils.dm;
    // Pixels are converted to scaled logical units, so 720x1280 at a scaledDensity of 2.0 gives
    // width 360 and height 640, truncated by the int cast.
    int height = (int) (dm.heightPixels/dm.scaledDensity);
    int width = (int) (dm.widthPixels/dm.scaledDensity);

    log.info("webview size before loadURL: " + fWebView.getWidth() + "x" + fWebView.getHeight());
    
    log.info("screen logical size: " + width + "x" + height);
    
    // For that example the page loads as index.html?360x640, so it knows its logical viewport size
    // before layout.
    fWebView.loadUrl("file:///android_asset/www/index.html?" + width + "x" + height);

    log.info("webview size after loadURL: " + fWebView.getWidth() + "x" + fWebView.getHeight());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    log.warning("onConfigurationChanged(...)   ");

    if (newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) {
      Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
      // Both orientations schedule the same reflow after 100 ms, giving the WebView time to resize
      // before the page recomputes its layout.
      bridge.delayedCallback(100, "REFLOW_UI");
    } else if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT) {
      Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
      bridge.delayedCallback(100, "REFLOW_UI");
    }
  }
  
  void dumpDisplay() {
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
    DisplayMetrics m = new DisplayMetrics();
    display.getMetrics(m);
    Utils.setDisplayMetrics(m);
    log.info("metrics=" + m);
  }
  
  WebView feedly() {
    return (WebView) this.findViewById(R.id.feedlyMain);
  }
  
  public ViewGroup top() {
    return (ViewGroup)findViewById(R.id.frame);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu m) {
    // Returning false here and in onPrepareOptionsMenu means no options menu is ever shown for
    // this activity.
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu m) {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Either code being 16 marks a selector result; the extra "json" must be a JSON array whose
    // first element is an object.
    if(requestCode==16 || resultCode==16) {
      // a cancelled selector returns no data
      if(data==null || data.getExtras()==null) {
        return;
      }
      String json = data.getExtras().getString("json");
      try {
        JSONArray a = new JSONArray(json);
        JSONObject r = (JSONObject)a.get(0);
        // If the object has no "onmessage" key, the result goes to window.ONSELECTORMESSAGE.
        String jsMethod = "ONSELECTORMESSAGE";
        if(r.has("onmessage")) {
          jsMethod = r.getString("onmessage");
        }
        // The chosen name is only used if it is a dotted path of identifiers such as
        // "app.feeds.onPick"; otherwise the result is logged and dropped.
        if(!isMethodName(jsMethod)) {
          log.warning("back from selector (bad onmessage) " + json);
          return;
        }
        String s = r.toString();
        // The object is serialised back to JSON text and passed as the single argument, e.g.
        // javascript:window.ONSELECTORMESSAGE({"id":1});
        feedly().loadUrl("javascript:window." + jsMethod + "(" + s + ");");
      } catch(JSONException ex) {
        log.warning("back from selector (exception) " + json);
      }
    }
  }

  private static boolean isMethodName(String name) {
    if(name==null || name.length()==0) {
      return false;
    }
    // The -1 limit keeps trailing empty parts, so "a." and "a..b" fail on an empty segment, while
    // "a.b" passes.
    for(String part : name.split("\\.", -1)) {
      if(part.length()==0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for(int i = 1; i < part.length(); i++) {
        if(!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }
}
