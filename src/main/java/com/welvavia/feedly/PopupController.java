/*
 * Shows a small centered popup whose page is built from the launch JSON's html, css and js fields
 * through a template, inside a transparent WebView. buildView creates the WebView once but
 * re-renders the template on every call, with index.html in the assets as the base URL, and
 * optionally runs a ready script on the main controller's bridge. action_parent sends a value
 * chosen in the popup to the main controller's bridge and closes the popup. When the window hides,
 * the page is replaced with about:blank.
 */
package com.welvavia.feedly;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvavia.feedly.miro.templates_popup;
import com.welvavia.feedly.style.IStyleChangedListener;
import com.welvavia.feedly.style.StyleEventType;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class PopupController
    extends Controller
    implements IConstants {

    /**
     * Popup size in dp, converted to pixels in init and applied to both orientations.
     */
    private static final int DEFAULT_HEIGHT = 400;
    private static final int DEFAULT_WIDTH = 230;

    WebView fWebView;

    /**
     * The WebView is built on the application context, and its background is transparent before
     * the shared configuration is applied.
     */
    protected WebView create() {

        WebView view = new WebView(getApplicationContext());

        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        configWebView(view);
        return view;

    }

    /**
     * html is a single string, while css and js are turned into Java arrays before they are passed
     * to the popup template.
     */
    protected String htmlContent( JSONObject menuJson ) {

        String html = Json.get(menuJson, "html");
        String[] css = Json.toJavaArray(menuJson, "css");
        String[] js = Json.toJavaArray(menuJson, "js");

        return templates_popup.T.view(html, css, js);
    }

    @Override
    protected WebView getWebView() {
        return fWebView;
    }

    @Override
    public void buildView() {

        if (fWebView == null) {
            fWebView = create();
            // choose how it looks - ideally, remove the background.
            fWebView.setBackgroundResource(android.R.color.transparent);
            fWebView.setBackgroundColor(Color.TRANSPARENT);

            WebViewClient wvc = new WebViewClient() {

                @Override
                public void onPageFinished( WebView view, String url ) {
                }


            };

            fWebView.setWebViewClient(wvc);

            WebChromeClient wcc = new WebChromeClient() {

                @Override
                public boolean onConsoleMessage( ConsoleMessage consoleMessage ) {
                    fLog.consoleLog(consoleMessage);
                    return true;
                }

            };
            fWebView.setWebChromeClient(wcc);
        }

        // The content view is set and the page re-rendered on every call, even when the WebView
        // already existed.
        setContentView(fWebView);

        String html = htmlContent(fJsonArg);
        fLog.w("starting html load into webview");

        // The asset base URL lets relative css and js paths in the template resolve against the
        // bundled www folder.
        fWebView.loadDataWithBaseURL("file:///android_asset/www/index.html", html, "text/html",
                "UTF-8", null);

        String script = Json.get(fJsonArg, "ready");
        if (script != null) {
            // The ready script runs in the main controller's page, not in the popup, right after
            // the load starts.
            this.fMain.fMainController.getBridge().exec(script, "");
        }

    }

    public void action_parent( Object[] args ) {
        final JSONObject val = (JSONObject) args[0];
        // The callback name in the main page defaults to ONSELECTORMESSAGE unless the value gives
        // an onmessage field.
        String method = "ONSELECTORMESSAGE";
        if (val.has("onmessage")) {
            method = Json.get(val, "onmessage");
        }

        this.fMain.fMainController.getBridge().exec(method, val);
        // The popup closes right after forwarding, so each popup delivers at most one result
        // through this action.
        finish(null);
    }

    @Override
    public void init( String name, Main main ) {
        super.init(name, main);

        fStyleManager.getWindowStyle().getLandscapeStyle().setHeight(Utils.dp2pixels(DEFAULT_HEIGHT));
        fStyleManager.getWindowStyle().getPortraitStyle().setHeight(Utils.dp2pixels(DEFAULT_HEIGHT));
        fStyleManager.getWindowStyle().getLandscapeStyle().setWidth(Utils.dp2pixels(DEFAULT_WIDTH));
        fStyleManager.getWindowStyle().getPortraitStyle().setWidth(Utils.dp2pixels(DEFAULT_WIDTH));
        fStyleManager.getWindowStyle().setGravity(Gravity.CENTER);

        // On HIDE the page is replaced with about:blank, so the popup's content stops running once
        // the window is hidden.
        addStyleChangeListener(new IStyleChangedListener() {

            @Override
            public void onStyleChangeComplete( StyleEventType event, View targetView ) {
                if (event == StyleEventType.HIDE) {
                    fWebView.loadUrl("about:blank");
                }
            }
        });

    }

}
