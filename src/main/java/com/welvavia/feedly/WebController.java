/*
 * Hosts a page in a WebView and links it to native code through a TwoWayBridge. buildView creates
 * the view once, wires the page and console clients and the bridge, then calls load on every
 * build. load picks the page source by URI scheme or host, or falls back to stored bootstrap HTML,
 * and may splice bridge script into that HTML. Each finished page load schedules setupBridge two
 * seconds later. Lifecycle callbacks pause or resume the view, send a memory warning through the
 * bridge, and destroy the view once its close animation completes.
 */
package com.welvavia.feedly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.bridge.Events;
import com.welvavia.feedly.bridge.TwoWayBridge;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.miro.templates_wm;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.style.VisibilityAnimationType;
import com.welvavia.feedly.utils.Json;
import com.welvavia.feedly.view.Web;

import welvavia.miro.TemplateRegistry;

import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public class WebController extends Controller implements IConstants, SharedPreferences.OnSharedPreferenceChangeListener {
    static final String BRIDGE_INJECTION_MARKER = "<!--inject.bridge-->";
    /**
     * Sent to the page through the bridge from onLowMemory.
     */
    static JSONObject MEMORY_WARNING = Json.parse("{type:\"memoryWarning\"}");
    WebView fWebView;
    private TwoWayBridge fWebBridge;
    /**
     * Set after the first buildView so that buildView0, which creates the bridge and clients, runs
     * only once.
     */
    private boolean fBuilt = false;
    /**
     * Inline bootstrap HTML. load uses it only when no URI branch matches, so a URI set later
     * takes precedence.
     */
    private String fHtml = null;
    WebChromeClient fWebChromeClientHook;

    @Override
    public void init(String givenName, Main app) {
        super.init(givenName, app);
        fStyleManager.getWindowStyle().setEffect(VisibilityAnimationType.FADE);

        /**
         * Anything that needs to be done when the animation is complete.
         */
        addStyleChangeListener(new IStyleChangedListener() {
            @Override
            public void onStyleChangeComplete(StyleEventType type, View view) {
                if (type == StyleEventType.CLOSE) {
                    // The view is destroyed only after the close animation finishes, so the fade
                    // can still draw it.
                    fWebView.destroy();
                }
            }
        });
    }

    @Override
    protected WebView getWebView() {
        return fWebView;
    }

    public void setWebView(WebView webView) {
        this.fWebView = webView;
    }

    /**
     * Custom WebChromeClient to use instead of the default console-logging one.
     */
    public void setWebChromeClientHook(WebChromeClient chromeClient) {
        fWebChromeClientHook = chromeClient;
    }

    @Override
    public void setJson(JSONObject json) {
        super.setJson(json);
        // An "html" entry may hold either markup or a URL string; setBootstrapContent decides
        // which.
        String html = json.optString("html", null);
        if (html != null) {
            setBootstrapContent(html);
        }

        // update the WebView
        if (fWebView != null) {
            // When "focusable" is absent the view keeps its current focus state instead of being
            // reset.
            boolean focusable = json.optBoolean("focusable", fWebView.isFocusable());
            fWebView.setFocusableInTouchMode(focusable);
            fWebView.setFocusable(focusable);

        }
    }

    private void buildView0() {
        fWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        fWebView.setTag(getGivenName()); // tag the view with the controller's name
        boolean focusable = true;
        if (fJsonArg != null) {
            focusable = fJsonArg.optBoolean("focusable", fWebView.isFocusable());
        }
        fWebView.setFocusableInTouchMode(focusable);
        fWebView.setFocusable(focusable);

        // The bridge is built only after configWebView, and it is also stored as fBridge so the
        // base Controller code and the highlight handler reach it.
        configWebView(fWebView);
        fWebBridge = new TwoWayBridge(this, fWebView);
        fBridge = fWebBridge;

        setContentView(fWebView);
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load every navigated URL itself rather than
                // handing it to another app.
                return false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                // setup the bridge after a delay
                final WebController self = WebController.this;
                // Runs again after each finished page load, so every new page gets a delayed
                // setupBridge call.
                self.fHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        self.setupBridge();
                    }
                }, 2000);
            }
        };

        fWebView.setWebViewClient(webClient);
        if (fWebChromeClientHook != null) {
            fWebView.setWebChromeClient(fWebChromeClientHook);
        } else {
            fWebView.setWebChromeClient(new ChromeClient());
        }
        if (fWebView instanceof Web) {
            ((Web) fWebView).setHighlightHandler(new Web.HighlightHandler() {

                @Override
                public void onHighlight() {
                    fBridge.onevent(Events.ON_EVENT_HIGHLIGHT);
                }

                @Override
                public void onMute() {
                    fBridge.onevent(Events.ON_EVENT_MUTE);
                }

            });
        }
    }

    //*****************************************************************************************
    //                               WebView business
    //*****************************************************************************************

    public void setBootstrapContent(Object content) {
        // URI and URL are stored as a URI; a string becomes a URI only if Utils.isaURL accepts it,
        // otherwise it is kept as HTML. Any other type is ignored.
        if (content instanceof URI) {
            setURI((URI) content);
        } else if (content instanceof URL) {
            // URI.create throws IllegalArgumentException when the text is not a valid URI.
            setURI(URI.create(content.toString()));
        } else if (content instanceof String) {
            String html = (String) content;

            if (Utils.isaURL(html)) {
                setURI(URI.create(html));
            } else {
                fHtml = html;
            }
        }
    }

    static boolean hasBridgeInjectionMark(String html) {
        // A marker at the very first character counts too.
        return html.indexOf(BRIDGE_INJECTION_MARKER) >= 0;
    }

    /**
     * Replaces the bridge injection marker with the bridge code.
     *
     * @param html     of the bootstrapping document
     * @param givenName of the controller we're injecting into
     * @return rewritten html containing bridge code
     */
    static String injectBridge(String html, String givenName) {
        // String.replace substitutes every occurrence of the marker, not just the first.
        return html.replace(BRIDGE_INJECTION_MARKER, templates_wm.T.bridge(givenName));
    }

    @Override
    public void buildView() {
        super.buildView();
        // A view passed to setWebView beforehand is used instead of a new Web view.
        if (fWebView == null) {
            fWebView = new Web(fMain, getGivenName());
        }
        if (!fBuilt) {
            buildView0();
        }

        // load runs on every buildView, so each rebuild reloads the content; it depends on the
        // fWebBridge that buildView0 created.
        load();
        fBuilt = true;
    }

    /**
     * Loads the content of the web view, evaluated in the following order:
     * 1. http/https uri: load it as is
     * 2. file uri: load it, bits = 1
     * 3. assets host: load it from the www assets, bits = 3
     * 4. wm uri: evaluate it on the named controller and load the result, bits = 3
     * 5. miro uri: render the named native template, bits = 1
     * 6. bootstrap html: load it, bits = 3
     * 7. none: error
     * Bit 2 is dropped when the bridge is injected into the html.
     */
    void load() {
        String givenName = getGivenName();
        URI uri = getURI();
        String host = null;
        String protocal = null;

        if (uri != null) {
            host = uri.getHost();
            protocal = uri.getScheme();
        }

        // Resets the bridge bits before each load so that bits set by an earlier load do not carry
        // over.
        fWebBridge.clearBits();
        if ("http".equals(protocal) || "https".equals(protocal)) {
            fLog.i("network-url: ", uri);
            fWebView.loadUrl(uri.toString());
        } else if ("file".equals(protocal)) {
            fLog.i("file-url: ", uri);
            fWebBridge.setBits(1);
            fWebView.loadUrl(uri.toString());
        } else if ("assets".equals(host)) {
            String stringUrl = "file:///android_asset/www" + uri.getPath();
            info("asset: %s", stringUrl);

            fWebBridge.setBits(3);
            fWebView.loadUrl(stringUrl);
        } else if ("wm".equals(protocal)) {
            String commandName = uri.getHost();
            // The host names the controller and the URI fragment is the statement handed to its
            // eval.
            String json = uri.getFragment();
            info("\"%s\" wm-call in \"%s\" using {%s}", givenName, commandName, json);

            Object response = null;
            Controller contact = WM.getByName(commandName);
            if (contact != null) {
                response = contact.eval(json);
            }

            // A missing controller, a null result or an empty string all end in an error log, and
            // nothing is loaded.
            if ((response == null) || (response instanceof String && ((String) response).length() == 0)) {
                err(" \"%s\" got nil or empty response from: %s -> %s", givenName, commandName, json);
            } else {
                fWebBridge.setBits(3);
                String javascript = (String) response; // cast it

                // inject the bridge, if necesary
                if (hasBridgeInjectionMark(javascript)) {
                    javascript = injectBridge(javascript, givenName);
                    fWebBridge.unsetBits(2);
                }

                // Uses the www asset index as base URL so that relative links in the generated
                // HTML resolve against the bundled assets.
                fWebView.loadDataWithBaseURL("file:///android_asset/www/index.html", javascript, "text/html", "UTF-8", null);
            }
        } else if ("miro".equals(protocal)) {
            // Never true here, because the earlier host test already took every "assets" host.
            if ("assets".equals(host)) {
                // handled above

            } else if (host != null) {
                // native template
                String html = TemplateRegistry.INSTANCE.invoke(host, givenName, fHtml,
                        Json.toJavaArray(fJsonArg, "css"),
                        Json.toJavaArray(fJsonArg, "js")
                );
                fLog.i("native miro template : ", host);

                fWebBridge.setBits(1);
                fWebView.loadDataWithBaseURL("file:///android_asset/www/index.html", html, "text/html", "UTF-8", null);
            } else {
                err("don't know how to load this url: %s", uri);
            }
        } else if (fHtml != null) {
            fWebBridge.setBits(3);

            String codeOfJoy = fHtml;
            // The marker is replaced only in the copy that is loaded; fHtml keeps it, so the next
            // load injects again.
            if (hasBridgeInjectionMark(fHtml)) {
                codeOfJoy = injectBridge(fHtml, givenName);
                fWebBridge.unsetBits(2);
                info("html ready (+bridge) for %s", givenName);
            } else {
                info("html ready for %s", givenName);
            }

            fWebView.loadDataWithBaseURL("file:///android_asset/www/index.html", codeOfJoy, "text/html", "UTF-8", null);

        } else {
            err("bootstrap html/uri is not configured for \"%s\" webview", givenName);
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            fLog.consoleLog(consoleMessage);
            // Returning true marks the message as handled, so WebView does not log it again
            // itself.
            return true;
        }
    }


    //*****************************************************************************************
    //                               Controller implementation
    //*****************************************************************************************

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to a change of any key; the key is not checked.
        pushUserSettings();
    }

    private void pauseViews() {
        if (fWebView == null) {
            return;
        }

        // WebView.onPause and onResume became public API only at SDK level 11, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= 11) {
            fWebView.onPause();
        }
    }

    private void resumeViews() {
        if (fWebView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            fWebView.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The warning is sent only when both the bridge and the view exist, that is, after
        // buildView has run.
        if (fBridge != null && fWebView != null) {
            fBridge.onappevent(MEMORY_WARNING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy only pauses the view here; the view is destroyed in the close-animation listener
        // set up in init.
        pauseViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        pauseViews();
    }

    @Override
    public void onResume(Intent intent) {
        super.onResume(intent);
        resumeViews();
    }

    @Override
    public void clearAllWebViewCaches() {
        if (fWebView != null) {
            // Passing true also deletes cached files on disk, not just the in-memory cache.
            fWebView.clearCache(true);
        }
    }
}
