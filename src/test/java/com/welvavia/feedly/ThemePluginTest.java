/*
 * Calls ThemePlugin.setTheme directly with a CapturedCall and checks three things: the theme the
 * call resolves, the AppCompat default night mode it sets, and the window's bar colours and
 * light-bar flags. black selects night mode. white and any other value select day mode with light
 * bars. auto follows the system and resolves to white or black by the configuration in force.
 * AppTestBase resets the night mode after each test.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThemePluginTest extends AppTestBase {

    /**
     * Mask for the two light-bar flags, so assertBars ignores any other appearance bits.
     */
    private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;

    /** Theme.setTheme as the running web UI calls it; returns the theme it resolved. */
    private String setTheme(String theme) {
        JSObject data = new JSObject();
        data.put("theme", theme);
        CapturedCall call = new CapturedCall("Theme", "setTheme", data);
        // The activity is fetched through controller on each call, so after a night-mode change
        // recreates it, the new activity's plugin is used.
        ThemePlugin plugin = (ThemePlugin) controller.get().getBridge().getPlugin("Theme").getInstance();
        plugin.setTheme(call);
        ShadowLooper.idleMainLooper(); // bar colours; a new night mode recreates the activity
        return call.resolved.getString("theme");
    }

    private void assertBars(int colour, int appearance) {
        Window window = controller.get().getWindow();
        assertEquals(colour, window.getStatusBarColor());
        assertEquals(colour, window.getNavigationBarColor());
        assertEquals(appearance, window.getInsetsController().getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test
    public void blackTurnsNightModeOnAndTheReloadedUiGetsDarkBars() {
        assertEquals("black", setTheme("black"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // the recreated activity's web UI sets its theme again, now in night mode
        assertEquals("black", setTheme("black"));
        assertBars(Color.BLACK, 0);
    }

    @Test
    public void whiteAndUnknownValuesSelectDayModeWithLightBars() {
        assertEquals("white", setTheme("white"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertBars(Color.WHITE, LIGHT_BARS);

        // Switching to night first means sepia has to set day mode again rather than find it
        // already set.
        setTheme("black");
        assertEquals("sepia", setTheme("sepia"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void autoFollowsTheSystemAndResolvesTheModeInForce() {
        assertEquals("white", setTheme("auto"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        // Switching the configuration to night and idling applies it, so auto now resolves to
        // black with dark bars.
        RuntimeEnvironment.setQualifiers("+night");
        ShadowLooper.idleMainLooper();
        assertEquals("black", setTheme("auto"));
        assertBars(Color.BLACK, 0);
    }
}
