/*
 * Blocking Html.ImageGetter. getDrawable hands each download to a Getter run by the Tasker
 * executor and waits on that Getter until it signals completion. A malformed URL or a failed
 * download yields null.
 */
package com.welvavia.feedly.streets;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * blocking synchronous image fetcher
 *
 */
class ImageFetcher implements Html.ImageGetter {
    static final String TAG = ImageFetcher.class.getSimpleName();
    class Getter implements Runnable {

        URL mLocation;
        Drawable mDrawable;
        ImageFetcher mFetcher;
        boolean mDone;

        Getter(ImageFetcher fetcher, URL u) {
            mFetcher = fetcher;
            mLocation = u;
        }

        @Override
        public void run() {
            try {
                try (InputStream in = mLocation.openStream()) {
                    mDrawable = Drawable.createFromStream(in, mLocation.getFile());
                }
            } catch (Throwable t) {
                Log.d(TAG, "problem fetching image: "+mLocation, t);
            }
            // mDone is set and notified under the Getter's lock even after a failure, so the
            // waiting caller always wakes.
            synchronized (this) {
                mDone = true;
                notify();
            }
        }
    }


    @Override
    public Drawable getDrawable(String source) {
        URL u;
        try {
            u = new URL(source);
        } catch(Exception ex) {
            return null;
        }
        // Should run in a worker thread but wait since this is sync by design
        Log.i(TAG, "image fetch: "+source);
        Getter g = new Getter(this, u);
        Tasker.getInstance().execute(g);
        synchronized (g) {
            // Looping on mDone covers a task that finishes before the wait starts, as well as
            // spurious wakeups. An interrupt ends the wait, and mDrawable may then still be null.
            try { while (!g.mDone) g.wait(); } catch (InterruptedException e) {}
        }
        Log.i(TAG, "image fetch success="+(g.mDrawable != null));
        return g.mDrawable;
    }

}
