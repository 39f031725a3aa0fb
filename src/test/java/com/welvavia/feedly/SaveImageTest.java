/*
 * Exercises the web view's long-press Save Image path end to end. A local HttpServer serves a
 * 40x30 red PNG for paths ending in .png and text otherwise. MediaStoreProvider is registered
 * under MediaStore's authority, so the gallery inserts and queries reach it. longPressAndSave
 * drives the context menu and waits for the resulting toast. The tests check that a PNG is stored
 * as a JPEG row named after the URL's last segment, that undecodable bytes and a URL without a
 * scheme give error toasts, and that the permission callback toasts its outcome.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import media.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageTest extends AppTestBase {

    private HttpServer server;
    private String base;

    @Before
    public void startImageServer() throws Exception {
        // Registered under MediaStore.AUTHORITY, so resolver calls on EXTERNAL_CONTENT_URI, from
        // the activity and from savedImages, reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the OS choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/", exchange -> {
            // Any path ending in .png gets the PNG bytes. Every other path gets text that no image
            // decoder accepts, which undecodableDataIsNotSaved relies on.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png")
                    ? png.toByteArray() : "no image here".getBytes();
            // The body length is sent up front, so the response ends once the body is written and
            // the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/";
    }

    @After
    public void stopImageServer() {
        server.stop(0);
    }

    /** Long-presses an image of the web view and taps "Save Image"; returns the toast it shows. */
    private String longPressAndSave(String url) {
        WebView webView = activity.getBridge().getWebView();
        // Sets what getHitTestResult returns, so the context menu sees an image at this URL as the
        // long-pressed target.
        shadowOf(webView).setHitTestResult(
                shadowOf(webView).createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        webView.showContextMenu(); // what the web view's long-press does
        // The activity shows the menu as an AlertDialog titled with the URL, with Save Image as
        // its first item.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, shadowOf(menu).getTitle().toString());
        assertEquals("Save Image", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
        shadowOf(menu).clickOnItem(0);
        // The download runs on another thread. The loop idles the main looper so that the toast it
        // posts gets shown, and returns null if no toast appears within 5 seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            pause();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private Cursor savedImages() {
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE},
                null, null, null);
    }

    @Test
    public void savesTheLongPressedImageAsJpegInTheGallery() throws Exception {
        assertEquals("Image saved to gallery", longPressAndSave(base + "photo.png"));
        try (Cursor rows = savedImages()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The display name is the URL's last path segment, kept as photo.png even though the
            // stored data is JPEG.
            assertEquals("photo.png", rows.getString(1));
            assertEquals("image/jpeg", rows.getString(2));
            ContentResolver resolver = activity.getContentResolver();
            Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getString(0));
            try (InputStream in = resolver.openInputStream(saved)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // outMimeType reports the actual encoding of the stored bytes. The width of 40
                // shows that the picture was re-encoded at its full size.
                Bitmap image = BitmapFactory.decodeStream(in, null, options);
                assertEquals("image/jpeg", options.outMimeType);
                assertEquals(40, image.getWidth());
            }
        }
    }

    @Test
    public void undecodableDataIsNotSaved() {
        assertEquals("Failed to save image to gallery", longPressAndSave(base + "junk.bin"));
        try (Cursor rows = savedImages()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aBadUrlIsReported() {
        assertEquals("Invalid URL", longPressAndSave("no-scheme/picture.png"));
    }

    @Test
    public void thePermissionAnswerIsShown() {
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Calls the callback directly with request code 6262, the code the activity answers for
        // storage access. Granted and denied each show their own toast.
        activity.onRequestPermissionsResult(6262, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Access granted, saving will work now", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(6262, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You need to grant access to save images", ShadowToast.getTextOfLatestToast());
    }
}
