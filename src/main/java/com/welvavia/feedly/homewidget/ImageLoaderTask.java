/*
 * Loads one thumbnail for an ItemInfo in the background and stores it on that item. It requests a
 * 72×72 resized image from the feedly image service, passing the entry id and the item's first
 * image URLs. The returned bytes are decoded into a Bitmap on the worker thread, and the item is
 * updated on the UI thread. Any failure leaves the item's image unchanged.
 */
package com.welvavia.feedly.homewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap>
{
    private final ItemInfo fInfo;
    private final Context fContext;
    private static final String TAG = ".feedly.ImageLoaderTask";
    
    public ImageLoaderTask(ItemInfo info, Context context)
    {
        fInfo = info;
        fContext = context;
    }

    @Override
    protected Bitmap doInBackground(Void... items)
    {
        HttpUtil.init(fContext);
        // Items whose body had no img tags get no request at all.
        if (fInfo.getImageUrls().isEmpty())
        {
            return null;
        }

        StringBuilder url = new StringBuilder(
                "http://www.feedly.com/images.v1/image!resize?width=72&height=72");
        url.append("&entryId=").append(URLEncoder.encode(fInfo.getEntryId()));
        // At most four source URLs are sent, so an entry with six images contributes only its
        // first four.
        int numUrls = Math.min(4, fInfo.getImageUrls().size());
        for (int i = 0; i < numUrls; i++)
        {
            url.append("&url=").append(URLEncoder.encode(fInfo.getImageUrls().get(i)));
        }

        try
        {
            byte[] bytes = HttpUtil.getUrlContent(url.toString());

            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            // Decodes to full 32-bit colour, with dithering enabled.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0,
                    bytes.length, opt);
            return bm;
        }
        catch (Exception ex)
        {
            // Any error, including ApiException or a null byte array from an undecodable body, is
            // logged at verbose level and ends in a null result.
            Log.v(TAG, "image exception", ex);
        }
        
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        // Bitmaps one pixel wide or narrower are not stored, so the item keeps whatever image it
        // had.
        if (result != null && result.getWidth() > 1)
        {
            fInfo.setImage(result);
        }
    }
}
