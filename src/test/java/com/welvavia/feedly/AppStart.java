package com.welvavia.feedly;

import android.app.Activity;

import com.getcapacitor.Bridge;
import com.welvavia.feedly.widget.WidgetTestBase;

import contentapi.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start command: launches MainActivity under Robolectric and prints what came up;
 * then fills the content API stand-in from stubs/content-data.json, puts a widget on the home
 * screen, configures it with the first category and prints the card it shows. Not a test (its
 * name keeps it out of the default run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends WidgetTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestBase.launchMainActivity().get();
        Bridge bridge = activity.getBridge();
        System.out.println("MainActivity started: " + activity.getTitle());
        for (String name : new String[] {"Theme", "Selection", "ShareTarget", "GoogleAuth", "Haptics"}) {
            System.out.println("plugin registered: " + name + " -> "
                    + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        System.out.println("web view loaded: " + Shadows.shadowOf(bridge.getWebView()).getLastLoadedUrl());

        server = ContentServer.fromFile("stubs/content-data.json");
        server.start();
        // what the web UI stores once the user has logged in
        storeSession("{\"feedlyId\": \"demo-user\", \"feedlyRefreshToken\": \"demo-refresh\", \"feedlyToken\": \"demo-access\"}");
        int widget = addWidget();
        Activity configure = openConfigure(widget);
        System.out.println("widget configure screen lists: " + rows(configure));
        String category = rows(configure).split(", ")[1];
        pick(configure, category);
        System.out.println("widget configured with: " + category);
        System.out.println("widget card: " + shown(widget, R.id.appwidget_article_title)
                + " | " + shown(widget, R.id.appwidget_article_source));
    }
}
