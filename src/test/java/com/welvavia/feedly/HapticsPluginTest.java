/*
 * Checks that the web UI's Haptics.impact call, sent through the bridge, resolves with success and
 * performs a keyboard-tap haptic on the window's decor view.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.HapticFeedbackConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HapticsPluginTest extends AppTestBase {

    @Test
    public void impactTapsTheDecorViewAndResolves() {
        String js = callFromWeb("i", "Haptics", "impact", "{}");
        assertTrue(js, js.contains("\"success\":true"));
        // Robolectric records the last constant passed to performHapticFeedback on that view.
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }
}
