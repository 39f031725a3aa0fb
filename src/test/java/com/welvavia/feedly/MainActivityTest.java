/*
 * Checks that the launched MainActivity owns a Capacitor bridge with its five plugins. It also
 * checks that the web view loaded the bridge's app URL and that the web view's context-menu
 * listener is the activity.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startsTheBridgeWithItsFivePlugins() {
        Bridge bridge = activity.getBridge();
        assertSame(activity, bridge.getActivity());
        for (String name : new String[] {"Theme", "Selection", "ShareTarget", "GoogleAuth", "Haptics"}) {
            // getInstance on each handle shows that the plugin was instantiated, not just listed.
            assertNotNull(name, bridge.getPlugin(name).getInstance());
        }
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // the web view's long-press menu comes to MainActivity
        assertSame(activity, shadowOf(bridge.getWebView()).getOnCreateContextMenuListener());
    }
}
