/*
 * Shows one article inside a WebView and lets the user navigate, share and open it elsewhere.
 * onCreate reads the intent extra "json", which holds the entry under "json", plus "html",
 * "metadata", "css" and "js". It fills a JsonEntry from those values, renders it through the
 * article template and loads the result with the bundled www assets as base. Links stay inside the
 * same WebView, so its history drives the prev/next buttons, which configureNextPrevious refreshes
 * after every finished page. Share and utility actions are reachable both from a list dialog and
 * from the options menu, and both routes call the same action methods.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.welvavia.feedly.bridge.Bridge;
import com.welvavia.feedly.miro.templates_article;
import com.welvavia.feedly.miro.templates_readability;
import com.welvavia.feedly.model.JsonEntry;
import com.welvavia.feedly.streets.Dummy;
import com.welvavia.feedly.utils.Json;

import java.io.File;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Article extends Activity implements IConstants {

  Logger log = Logger.getLogger(getClass().getName());
  
  /**
   * Built in onCreate from the "json" sub-object; the template rendering, the share actions and
   * the URL actions all read it.
   */
  JsonEntry article;

  WebView fWebView;
  
  WebViewClient fWebViewClient;
  
  WebChromeClient fWebChromeClient;
  
  JSONObject json;
  
  /**
   * The unparsed extra is kept so actionTweet can hand the exact same payload on to the Twitter
   * activity.
   */
  String articleJSON;
  
  /**
   * Assigned in wireEvents; configureNextPrevious dereferences both, so wireEvents must run before
   * any page finishes loading.
   */
  ImageView nextB, prevB;
  
  Bridge bridge;
  
  Dummy dummy;

  @Override
  protected void onStop() {
    super.onStop();
    log.warning("onStop callled");
  }
  
  @Override
  public void onLowMemory() {
    super.onLowMemory();
    log.warning("onLowMemory ....");
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    log.warning("onRestart(...)  ");
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

    setContentView(R.layout.article);

    fWebView = (WebView) findViewById(R.id.article);
    fWebView.getSettings().setJavaScriptEnabled(true);
    fWebView.getSettings().setDatabaseEnabled(true);
    fWebView.getSettings().setAppCacheEnabled(true);
    fWebView.getSettings().setDomStorageEnabled(true);
    
    String dbPath = getFilesDir() + File.separator + "local.db";
    String cachePath = getCacheDir().getAbsolutePath();
    
    fWebView.getSettings().setDatabasePath(dbPath);
    fWebView.getSettings().setAppCachePath(cachePath);

    fWebViewClient = new WebViewClient() {
      
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps every followed link inside this WebView,
        // so it adds to the history that the back and forward buttons walk.
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs after the first article load and after every followed link, so the button states
        // always match the current history.
        configureNextPrevious();
      }
    };

    final Activity article = this; 
    fWebChromeClient = new WebChromeClient() {
      
      // WebView reports 0..100 while the window progress bar takes 0..10000, so 45% becomes 4500.
      public void onProgressChanged(WebView view, int progress) {
        ((Activity) article).setProgress(progress * 100);
      }
      
      // Every over-quota request gets this fixed size of 3 MiB, whatever estimatedSize asked for.
      public static final long ORIGIN_DEFAULT_QUOTA = 3L *(1024*1024); //3145728

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
          long currentQuota, long estimatedSize, long totalUsedQuota, 
          WebStorage.QuotaUpdater quotaUpdater) {
        log.info("Received onExceededDatabaseQuota for " + url + ":" + databaseIdentifier +
            "(current quota: " + currentQuota + ", total used quota: " + 
            totalUsedQuota + ")");
        quotaUpdater.updateQuota(ORIGIN_DEFAULT_QUOTA);
        log.info("onExceededDatabaseQuota set new quota to " + ORIGIN_DEFAULT_QUOTA);
      }
    };
    
    fWebView.setWebViewClient(fWebViewClient);
    fWebView.setWebChromeClient(fWebChromeClient);

    // Buttons are wired before the article is loaded because onPageFinished reads nextB and prevB.
    wireEvents();

    bridge = new Bridge(this, fWebView);
    
    Bundle b = getIntent().getExtras();
    
    this.article = new JsonEntry();
    articleJSON = b.getString("json");
    try {
     json = new JSONObject(articleJSON);
    } catch(JSONException ex) {
      log.warning("failed to parse JSON ... ?");
      // On a malformed extra nothing is loaded and the WebView stays blank, though the buttons
      // remain wired.
      return;
    }
    // Each of "json", "html" and "metadata" is looked up in the parsed extra; the entry is
    // initialised first and then receives the preformatted HTML and the metadata.
    JSONObject entry = (JSONObject)Json.jsonGet(json, "json");
    this.article.initWithJson(entry, null);
    this.article.setFormattedHTML((String)Json.jsonGet(json, "html"));
    this.article.setMetaData((JSONObject)Json.jsonGet(json, "metadata"));
    
    loadArticleHTML();
    
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    // Before the first page finishes the history is empty, so this normally disables both prev and
    // next.
    configureNextPrevious();
  }
  
  void loadArticleHTML() {
    // The template receives the populated entry plus the "css" and "js" arrays from the extra,
    // presumably to reference those stylesheets and scripts.
    String html = templates_article.T.view(article, Json.toJavaArray(json, "css"), Json.toJavaArray(json, "js"));

    log.warning("starting html load into webview");
    
    fWebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "UTF-8", null);
  }
  
  void wireEvents() {
    final Button done = (Button) this.findViewById(R.id.done);
    done.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        overridePendingTransition(0, R.anim.fadeout);
        // Result code 25 tells the starting activity that the user left through the Done button;
        // finish then applies the fade-out transition.
        setResult(25);
        finish();
      }
    });

    ImageView likeB = (ImageView) findViewById(R.id.likeButton);
    likeB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onClickedLike();
      }
    });

    ImageView saveB = (ImageView) findViewById(R.id.saveButton);
    saveB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onClickedSave();
      }
    });


    nextB = (ImageView) findViewById(R.id.nextButton);
    nextB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onClickedNext();
      }
    });

    prevB = (ImageView) findViewById(R.id.prevButton);
    prevB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onClickedPrev();
      }
    });

    final Button nextArticleB = (Button) findViewById(R.id.nextArticle);
    nextArticleB.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onClickedNextArticle();
      }
    });


    ImageView moreB = (ImageView) findViewById(R.id.menuOptions);
    moreB.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        buildOptionsDialog();
      }
    });

  }

  void configureNextPrevious() {
    // Each button's enabled state follows whether the WebView history has an entry in that
    // direction.
    prevB.setEnabled(fWebView.canGoBack());
    nextB.setEnabled(fWebView.canGoForward());
  }

  @Override
  public void finish() {
    super.finish();
    // Applied here so every exit path, including the Done button, fades out instead of using the
    // default animation.
    overridePendingTransition(0, R.anim.fadeout);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(0, R.anim.fadeout);
  }
  
  public void buildOptionsDialog() {
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setItems(R.array.choice_actions, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // The positions follow the entries of R.array.choice_actions: 0 is tweet, 1 mail, 2 copy
          // URL, 3 browser, 4 mobilize and 5 preferences. Any other index only closes the dialog.
          switch(whichButton) {
          case 0:  actionTweet();         break;
          case 1:  actionMail();          break;
          case 2:  actionCopyArticleURL();  break;
          case 3:  actionOpenInBrowser(); break;
          case 4:  actionMobilize();      break;
          case 5:  actionOpenPreferences();  break;
          }
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      })
      .create();
    dialog.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.share, menu);
    return true;
  }

  /** Handles item selections */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean b;
    // Mirrors the dialog choices, so both entry points end in the same action methods.
    switch (item.getItemId()) {
    case R.id.tweet_article_item:
      actionTweet();
      b = true;
      break;
      
    case R.id.mail_article_item:
      actionMail();
      b = true;
      break;
      
    case R.id.copyUrl_article_item:
      actionCopyArticleURL();
      b = true;
      break;

    case R.id.open_in_brwoser_article_item:
      actionOpenInBrowser();
      b = true;
      break;
      
    case R.id.mobilize_article_item:
      actionMobilize();
      b = true;
      break;
      
    case R.id.preferences_item:
      actionOpenPreferences();
      b = true;
      break;
      
    default:
      b = super.onOptionsItemSelected(item);
      break;
    }

    return b;
  }

  private void open(Class<?> activityClass, String jsonArticle,
      int returnCode, int enterAnim, int exitAnim) {
    Intent i = new Intent(this, activityClass);
    i.putExtra("json", jsonArticle);

    // The request code is returned to this activity with the result, so callers can tell which
    // child finished.
    startActivityFromChild(this, i, returnCode);
    overridePendingTransition(enterAnim, exitAnim);
  }

  void actionOpenInBrowser() {
    String url = article.getUrl();
    Intent i = new Intent(Intent.ACTION_VIEW);
    // Hands the article URL to whichever app handles ACTION_VIEW for it, usually a browser.
    i.setData(Uri.parse(url));
    startActivity(i); 
    this.overridePendingTransition(R.anim.hyper,R.anim.hyper);
  }

  void actionTweet() {
    // Request code 3 marks the Twitter screen; the new screen slides in from the bottom while this
    // one stays still.
    open(Twitter.class, articleJSON, 3, R.anim.from_bottom,  R.anim.empty);
  }

  void actionCopyArticleURL() {
    android.text.ClipboardManager clipboard = 
        (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Uses the legacy text clipboard service, and a Sign then confirms the copy to the user.
    clipboard.setText(article.getUrl());
    new Sign(this, R.string.message_copy_url).show();
  }

  void actionOpenPreferences() {
    Intent i = new Intent(getApplicationContext(), Prefs.class);
    startActivity(i); 
    overridePendingTransition(R.anim.from_bottom,R.anim.empty);
  }

  static String SEP_RE = "[\\s|,|;]";
  
  void actionMail() {
    SharedPreferences prefs = 
        PreferenceManager.getDefaultSharedPreferences(
          getApplicationContext());
    // When no quip is stored it defaults to an empty string, and that value is passed to the mail
    // template.
    String quip = prefs.getString("feedly_sharing_quip", "");

    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("text/html");
    
    String value = prefs.getString("feedly_mail_cc", null);
    // CC and BCC are only attached when their preference holds a value, and each list is tokenised
    // with SEP_RE.
    if(Utils.isNotEmpty(value)) {      
      emailIntent.putExtra(android.content.Intent.EXTRA_CC, welvavia.common.util.Utils.tokenize(value, SEP_RE));
    }
    value = prefs.getString("feedly_mail_bcc", null);
    if(Utils.isNotEmpty(value)) {      
      emailIntent.putExtra(android.content.Intent.EXTRA_BCC, welvavia.common.util.Utils.tokenize(value, SEP_RE));
    }

    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, templates_article.T.subject(article));
    // The mail template produces HTML, which Html.fromHtml turns into styled text for the
    // text/html send intent.
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(templates_article.T.mail2(article, quip)));
    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_title)));
    
    this.overridePendingTransition(R.anim.hyper,R.anim.hyper);
  }

  void actionMobilize() {
    // Evaluates the readability script with the "white" theme inside the page currently shown,
    // through the bridge.
    String js = templates_readability.T.js("white");
    bridge.eval(js);
    new Sign(this, R.string.message_mobilizing).show();
  }

  void onClickedLike() {
    new Sign(this, "Liked  ...").show();
  }

  void onClickedSave() {
    new Sign(this, "Saved  ...").show();
  }

  boolean isLocationHTTP() {
    String url = fWebView.getUrl();
    // Only http and https locations count as remote; a null URL, such as one before any load,
    // counts as not remote.
    return url==null ? false : (url.startsWith("http://") || url.startsWith("https://"));
  }

  void onClickedPrev() {
    if(fWebView.canGoBack()) {
      fWebView.goBack();
      // When stepping back lands on a non-web location, the article is rendered and loaded again
      // from the template rather than relying on the history entry.
      if(!isLocationHTTP()) {
        loadArticleHTML();
      }
    }
    configureNextPrevious();
  }

  void onClickedNext() {
    // Buttons are only refreshed here after an actual step; onPageFinished refreshes them again
    // once the page has loaded.
    if(fWebView.canGoForward()) {
      fWebView.goForward();
      configureNextPrevious();
    }
  }

  void onClickedNextArticle() {
    new Sign(this, "Next Article  ...").show();
  }
  
  void alert_demo() {
    // Evaluates the readability alert script in the page and logs the script text first.
    String js = templates_readability.T.alert();
    log.warning(js);
    bridge.eval(js);
  }
}
