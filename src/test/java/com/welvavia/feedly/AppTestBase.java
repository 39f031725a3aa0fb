package com.welvavia.feedly;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, through the real Capacitor bridge. */
public abstract class AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        controller = launchMainActivity();
        activity = controller.get();
    }

    /** Opens MainActivity as the launcher does. */
    public static ActivityController<MainActivity> launchMainActivity() {
        // Capacitor reads the WebView package's versionName, which Robolectric leaves empty.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A plugin call whose answer the test reads instead of the web view. */
    protected static class CapturedCall extends PluginCall {
        JSObject resolved;
        boolean done;

        CapturedCall(String pluginId, String method, JSObject data) {
            super(null, pluginId, "test", method, data);
        }

        @Override
        public void resolve(JSObject data) {
            resolved = data;
            done = true;
        }

        @Override
        public void resolve() {
            done = true;
        }
    }

    /**
     * Calls a plugin method as the web UI does, through the web view's "androidBridge" interface,
     * and returns the JavaScript that the bridge evaluated for that call's callback id, or null if
     * none came within waitMillis.
     */
    protected String callFromWeb(String callbackId, String pluginId, String method, String options, long waitMillis) {
        postFromWeb(callbackId, pluginId, method, options);
        return awaitAnswer(callbackId, waitMillis);
    }

    /** Posts the call without waiting for its answer. */
    protected void postFromWeb(String callbackId, String pluginId, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** The web UI's addListener(eventName); returns once the plugin has taken it. */
    protected void listenFromWeb(String callbackId, String pluginId, String eventName) throws InterruptedException {
        postFromWeb(callbackId, pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        CountDownLatch taken = new CountDownLatch(1);
        activity.getBridge().execute(taken::countDown); // the plugin thread runs calls in order
        taken.await(5, TimeUnit.SECONDS);
    }

    protected String callFromWeb(String callbackId, String pluginId, String method, String options) {
        String js = callFromWeb(callbackId, pluginId, method, options, 5000);
        assertNotNull("no answer for " + pluginId + "." + method, js);
        return js;
    }

    /** Runs the main looper until the web view is given JavaScript for this callback id. */
    protected String awaitAnswer(String callbackId, long waitMillis) {
        WebView webView = activity.getBridge().getWebView();
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return js;
            }
            pause();
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Lets other threads (plugin calls, downloads) run for a moment of real time. */
    protected static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopApp() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        controller.pause().stop().destroy();
    }
}
