/*
 * Hosts the Capacitor web view, registers the app's plugins and adds native menus to it. A long
 * press on an image offers Save Image. On older Android that first checks the storage permission,
 * and then the image is downloaded and stored on a pool thread, with the result shown as a toast
 * posted back to the main thread. Text selection gets Highlight and Mute actions, which reach the
 * web code as events through the Selection plugin.
 */
package com.welvavia.feedly;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.core.util.Consumer;

import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {

    /**
     * Pairs the permission request made in saveImage with its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 6262;
    /**
     * Keeps downloads off the main thread; up to four saves run at once and the rest queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    /**
     * Save results are posted through this to the main looper, where the toasts are shown.
     */
    private final Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    private SelectionPlugin selectionPlugin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        this.registerPlugin(ThemePlugin.class);
        this.registerPlugin(SelectionPlugin.class);
        this.registerPlugin(ShareTargetPlugin.class);
        this.registerPlugin(GoogleAuth.class);
        this.registerPlugin(HapticsPlugin.class);

        super.onCreate(savedInstanceState);

        // Enables the long-press context menu on the web view
        registerForContextMenu(this.bridge.getWebView());

        // The bridge exists only after super.onCreate. The "Selection" name matches
        // SelectionPlugin's annotation, and the instance is kept for the action-mode buttons.
        selectionPlugin = (SelectionPlugin) bridge.getPlugin("Selection").getInstance();
    }

    @Override
    public void onDestroy() {
        // The pool's threads end once the saves already queued have run.
        executorService.shutdown();
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE) {
            // Only one permission is requested, so its result is the first entry; an empty array
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showToast(getApplicationContext(), "Access granted, saving will work now");
            } else {
                Utils.showToast(getApplicationContext(), "You need to grant access to save images");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes what was under the long press; for both image types its extra is
        // the image URL.
        WebView.HitTestResult result = bridge.getWebView().getHitTestResult();

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());

            // The click handler captures this hit result, so it saves the URL that was pressed.
            MenuItem saveImageMenuItem = menu.add(0, 0, 1, "Save Image");
            saveImageMenuItem.setOnMenuItemClickListener(item -> {
                saveImage(result.getExtra());
                return true;
            });
        }
    }


    /**
     * Before Android 10, saving needs WRITE_EXTERNAL_STORAGE. If it is missing, the method asks
     * for it and returns without saving, so the user must long-press again after granting. From
     * Android 10 on, the check is skipped.
     */
    private void saveImage(final String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //below android 10
            if (ContextCompat.checkSelfPermission(bridge.getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(bridge.getActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Utils.showToast(getApplicationContext(), "One time permission required to save");
                }
                ActivityCompat.requestPermissions(bridge.getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_EXTERNAL_STORAGE);
                return;
            }
        }

        final Consumer<String> callback = message -> Utils.showToast(getApplicationContext(), message);
        // The download and the insert run on the pool; the toast callback runs only through
        // mainThreadHandler.
        executorService.execute(() ->
                SaveImageTask.saveImageAsync(getContentResolver(), url, mainThreadHandler, callback)
        );
    }

    @Override
    public void onActionModeStarted(@NonNull ActionMode mode) {
        final Menu menu = mode.getMenu();
        // Both buttons always show on the bar with their text, and order 1 and 2 keep Highlight
        // before Mute.
        final MenuItem highlight = menu.add(0, 0, 1, "Highlight")
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        highlight.setOnMenuItemClickListener(item -> {
            selectionPlugin.onHighlight();
            return true;
        });
        final MenuItem mute = menu.add(0, 0, 2, "Mute")
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mute.setOnMenuItemClickListener(item -> {
            selectionPlugin.onMute();
            return true;
        });
        // Refreshes the mode so the newly added items appear.
        mode.invalidate();

        super.onActionModeStarted(mode);
    }
}
