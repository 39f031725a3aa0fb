package com.welvavia.feedly.streets;

import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * returns no image for any source
 *
 */
public class NullImageFetcher implements Html.ImageGetter {


    /**
     * Always returns null, so text rendered with this getter shows no images.
     */
    @Override
    public Drawable getDrawable(String source) {
        return null;
    }
}
