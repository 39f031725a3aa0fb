/*
 * Downloads an image from a URL, decodes it and writes it to the shared image collection as a
 * JPEG, reporting the outcome as a message. saveImageAsync blocks on the network, so it must run
 * off the main thread. It derives a title from the URL path, and each result message is posted to
 * the given handler rather than delivered directly. insertImage creates the MediaStore row first,
 * then streams the compressed bitmap into it, and deletes the row if writing fails.
 */
package com.welvavia.feedly;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.WorkerThread;
import androidx.core.util.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

public class SaveImageTask {

    @WorkerThread
    public static void saveImageAsync(ContentResolver contentResolver, String url, Handler mainThreadHandler, Consumer<String> callback) {
        try {
            URL urlObj = new URL(url);
            String filename = urlObj.getPath();
            // The last path segment becomes the name only when it has at least two characters:
            // "/img/photo.jpg" gives "photo.jpg", while "/a/b" keeps the whole path.
            int lastSlashIndex = filename.lastIndexOf("/");
            if (lastSlashIndex >= 0 && lastSlashIndex < filename.length() - 2) {
                filename = filename.substring(lastSlashIndex + 1);
            }
            if (filename.equals("resize")) {
                // No usable name in the path, use a timestamp-based one instead
                filename = "image-" + new Date().getTime();
            }
            Log.i(">>> FEEDLY SaveImageClass", filename);
            Log.i(">>> FEEDLY SaveImageClass", url);
            InputStream is = urlObj.openConnection().getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();

            if (!insertImage(contentResolver, bitmap, filename, url)) {
                mainThreadHandler.post(() -> callback.accept("Failed to save image to gallery"));
            } else {
                mainThreadHandler.post(() -> callback.accept("Image saved to gallery"));
            }
        } catch (Exception e) {
            // Any failure above, including a failed download, ends here with this same message.
            mainThreadHandler.post(() -> callback.accept("Invalid URL"));
        }
    }

    private static boolean insertImage(ContentResolver cr, Bitmap source, String title, String desc) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, desc);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Add the date metadata
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        if (source != null) {
            Uri url = null;

            try {
                url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                try (OutputStream imageOut = cr.openOutputStream(url)) {
                    // Compresses as JPEG at quality 50. A false return is turned into an exception
                    // so that the cleanup below runs.
                    if (!source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut)) {
                        throw new IOException("image not written");
                    }
                }
            } catch (Exception e) {
                if (url != null) {
                    // Don't leave an orphan entry in the MediaStore database.
                    cr.delete(url, null, null);
                }
                return false;
            }
        } else {
            // The download could not be decoded, so nothing was saved
            return false;
        }

        return true;
    }


}
