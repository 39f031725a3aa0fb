package com.welvavia.feedly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.welvavia.feedly.utils.Logger;

/** Handles the events of the webview and represents events in the main activity */
class ChromeClient extends WebChromeClient {

    protected Logger fLog = Logger.getLogger(getClass().getSimpleName());
    private View mCustomView;
    private FrameLayout mVideoContainerView;
    private CustomViewCallback mCustomViewCallback;
    private int mOriginalSystemUiVisibility;
    final Main fMain;
    WebView fWebView;

    ChromeClient(WebView webView, Main act) {
        super();
        this.fWebView = webView;
        this.fMain = act;

        // add the video layout to the window to be hidden/shown
        if (act.findViewById(R.id.videoMain) == null) {
            // The container is inflated only once per activity; a later ChromeClient reuses the
            // one already in the window.
            LayoutInflater factory = (LayoutInflater) fMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vv = factory.inflate(R.layout.video, null);
            vv.setBackgroundColor(0xff000000);
            act.getWindow().addContentView(vv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        mVideoContainerView = (FrameLayout) act.findViewById(R.id.videoMain);
    }

    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        // just pass console messages over to the logger
        fLog.consoleLog(consoleMessage);
        // Returning true marks the message as handled, so WebView does not log it again.
        return true;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // This returns early when nothing is shown, so repeated hide calls do nothing beyond the
        // superclass call.
        if (mCustomView == null)
            return;
        else {
            // Turn off special fullscreen View
            fMain.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            mCustomView.setVisibility(View.GONE);
            mVideoContainerView.removeView(mCustomView);
            mCustomView = null;
            mVideoContainerView.setVisibility(View.GONE);
            // The WebView is told only after the view is detached and the container hidden.
            mCustomViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while a view is up only hides the current one. The new view is not
        // attached, and its callback is told so at once.
        if (mCustomView != null) {
            onHideCustomView();
            callback.onCustomViewHidden();
            return;
        }
        view.setBackgroundColor(0xFF000000);
        // This is saved before the flags change so that onHideCustomView can restore exactly what
        // the window had.
        mOriginalSystemUiVisibility = fMain.getWindow().getDecorView().getSystemUiVisibility();
        fMain.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

        mCustomViewCallback = callback;
        mVideoContainerView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        mVideoContainerView.setVisibility(View.VISIBLE);
        mVideoContainerView.bringToFront();
    }
}
