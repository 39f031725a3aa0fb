/*
 * Applies the web app's theme choice to native night mode and to the system bars. setTheme maps
 * the requested name to an AppCompat night mode and works out whether the result is dark. It then
 * restyles the status and navigation bars on the main thread and resolves with the effective theme
 * name. For auto, darkness is read from the activity's current configuration through
 * getCurrentIsDark.
 */
package com.welvavia.feedly;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Theme")
public class ThemePlugin extends Plugin {

    public static final String THEME_NIGHT = "black";
    public static final String THEME_DAY = "white";
    public static final String THEME_AUTO = "auto";

    @PluginMethod()
    public void setTheme(PluginCall call) {
        // Any value other than "auto" or "black", including a missing one, selects day mode.
        final String theme = call.getString("theme");
        if (THEME_AUTO.equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (THEME_NIGHT.equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The requested mode, or for "auto" the activity's current configuration. Applied to the
        // bars on the main thread because it changes the window.
        boolean isDark = THEME_AUTO.equals(theme) ? getCurrentIsDark() : THEME_NIGHT.equals(theme);
        bridge.executeOnMainThread(() -> configureDarkMode(isDark));

        JSObject ret = new JSObject();
        if (THEME_AUTO.equals(theme)) {
            // In auto mode, report the theme resolved from the current configuration
            ret.put("theme", isDark ? THEME_NIGHT : THEME_DAY);
        } else {
            // Echoes the request as given, so an unknown name comes back unchanged rather than as
            // "white".
            ret.put("theme", theme);
        }
        call.resolve(ret);
    }


    private void configureDarkMode(boolean isDark) {
        Window window = getActivity().getWindow();

        // Android 11 and up use the platform controller, and the compat controller covers older
        // versions. Either way a light bar appearance means dark icons, so it is set only for the
        // light theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = window.getInsetsController();
            if (isDark) {
                // If dark mode, clear the light-bar appearance flags
                insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else {
                // If light mode, show dark contents on light background
                insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else {
            // Before Android 11
            WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
            insets.setAppearanceLightNavigationBars(!isDark);
            insets.setAppearanceLightStatusBars(!isDark);
        }

        // Bar backgrounds match the icon choice: black with light icons when dark, white with dark
        // icons otherwise.
        int bgColor = isDark ? Color.BLACK : Color.WHITE;
        window.setStatusBarColor(bgColor);
        window.setNavigationBarColor(bgColor);
    }

    private boolean getCurrentIsDark() {
        return getIsDark(getActivity().getResources().getConfiguration());
    }

    private boolean getIsDark(Configuration config) {
        // Compares only the night bits of uiMode, so night-yes combined with any UI mode type
        // still reads as dark.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

}
