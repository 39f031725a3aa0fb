package com.welvavia.feedly;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric and prints what came up.
 * Not a test (its name keeps it out of the default run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Bridge bridge = activity.getBridge();
        System.out.println("MainActivity started: " + activity.getTitle());
        for (String name : new String[] {"Theme", "Selection", "ShareTarget", "GoogleAuth", "Haptics"}) {
            System.out.println("plugin registered: " + name + " -> "
                    + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        System.out.println("web view loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
