/*
 * Shows a full-size overlay that fades in over a target view's parent, blocks touches to the views
 * beneath it, and turns a tap into a hide or close request to WM for the named window. fadeIn must
 * come first, because it attaches the overlay. When dimming applies, fadeIn also swaps the
 * overlay's translucent background for a colour filter on each visible sibling once the fade ends.
 * fadeOut removes those filters, restores the background for its own fade and then detaches the
 * overlay. fTouchEnabled links the two, so only one tap is acted on after each fadeIn.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.welvavia.feedly.DefAnimListener;
import com.welvavia.feedly.HackPredicates;
import com.welvavia.feedly.ViewAccelerationOptions;
import com.welvavia.feedly.command.WM;
import com.welvavia.feedly.style.WindowStyle;
import com.welvavia.feedly.utils.Json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModalView extends View implements View.OnTouchListener {

    final Handler fHandler = new Handler();
    /**
     * Siblings that dimView gave a filtered software layer, kept so undoDim can restore each one;
     * cleared at every fadeIn and undoDim.
     */
    final Map<View, ViewAccelerationOptions> fAccel = new HashMap<View, ViewAccelerationOptions>();
    final String fName;
    final WindowStyle fWindowStyle;
    /**
     * Fixed at construction from HackPredicates.isAtLeastJellyBean; when false, fadeIn installs no
     * sibling filters and fadeOut skips undoing them.
     */
    final boolean fDim;
    /**
     * Set only once the overlay is fully shown; cleared by the first handled touch or by fadeOut.
     */
    private boolean fTouchEnabled;

    public ModalView(Context context, WindowStyle style, String name) {
        super(context);
        fName = name;
        fWindowStyle = style;
        fDim = HackPredicates.INSTANCE.isAtLeastJellyBean();
        setClickable(true);
        setOnTouchListener(this);
    }

    public void fadeIn(long duration, final View view) {
        float tempAlpha = (float) fWindowStyle.getModalAlpha();
        // A detach still pending from the last fadeOut would remove the overlay shown now.
        fHandler.removeCallbacksAndMessages(null);
        // The overlay joins view's parent only when it is not already attached, so repeated fadeIn
        // calls reuse it.
        if (getParent() == null) {
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.addView(this);
        }

        setVisibility(View.VISIBLE);

        final float alpha = tempAlpha;
        AlphaAnimation fadein = new AlphaAnimation(0f, 1f);
        fadein.setDuration(duration);
        if (fDim && alpha > 0f) {
            // have to make sure each view has a lighting filter
            fAccel.clear();

            final Paint paint = new Paint();
            // The filter maps each channel p to p*mul/255 + add, which blends siblings toward the
            // modal colour. With alpha 0.4 the multiplier is floor(255*0.6)=153, and a modal red
            // of 200 adds 80. A red of 100 therefore becomes 60+80=140, the same as drawing the
            // colour at 40% over it.
            int color = (int) Math.floor(255 * (1 - alpha));
            // A null modal colour is treated as 0 for the filter's add term.
            final int modalColor = (fWindowStyle.getModalBackgroundColor() != null ? fWindowStyle.getModalBackgroundColor().intValue() : 0);
            int bgColor = Color.rgb((int) (Color.red(modalColor) * alpha), (int) (Color.green(modalColor) * alpha), (int) (Color.blue(modalColor) * alpha));
            final LightingColorFilter filter = new LightingColorFilter(Color.rgb(color, color, color), bgColor);
            paint.setColorFilter(filter);

            fadein.setAnimationListener(new DefAnimListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // During the fade the overlay itself shows the modal colour at alpha, which is
                    // the same blend the filter produces later.
                    setBackgroundColor(modalColor);
                    setAlpha(alpha);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After 20 ms the solid background is dropped and alpha reset to 1. The now
                    // transparent overlay only catches touches, while each visible sibling other
                    // than the overlay and view is drawn through the filter. Taps are accepted
                    // only after this step.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setBackground(null);
                            setAlpha(1f);
                            ViewGroup vg = (ViewGroup) view.getParent();
                            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                                View v = vg.getChildAt(i);
                                if (v != ModalView.this && v != view && v.getVisibility() == View.VISIBLE) {
                                    dimView(v, paint);
                                }
                            }
                            fTouchEnabled = true;
                        }
                    }, 20);
                }
            });
        } else {
            // Without dimming, taps are accepted as soon as the fade starts.
            fTouchEnabled = true;
        }
        startAnimation(fadein);
    }

    /**
     * Keys the options object by view so undoDim can return the view to its default layer; a view
     * dimmed twice keeps only the last entry.
     */
    private void dimView(View v, final Paint p) {
        ViewAccelerationOptions vao = new ViewAccelerationOptions("modal", true, false);
        vao.init(v);
        vao.forceSoftwareLayer(p);
        fAccel.put(v, vao);
    }

    private void undoDim() {
        for (ViewAccelerationOptions vao : fAccel.values()) {
            vao.restoreDefault();
        }
        fAccel.clear();
    }

    public void fadeOut(long duration) {
        // Touch is disabled first, so no tap during the fade-out sends another request.
        fTouchEnabled = false;
        AlphaAnimation fadeout = new AlphaAnimation((float) fWindowStyle.getModalAlpha(), 0f);
        fadeout.setDuration(duration);
        fadeout.setAnimationListener(new DefAnimListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Filters are removed and the solid background restored at the start, so the fade
                // from modal alpha to 0 animates the colour instead of leaving siblings darkened.
                if (fDim && fWindowStyle.getModalAlpha() > 0.0) {
                    undoDim();
                    // a null modal colour is drawn as 0, as in fadeIn
                    setBackgroundColor(fWindowStyle.getModalBackgroundColor() != null ? fWindowStyle.getModalBackgroundColor().intValue() : 0);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                if (fDim) {
                    setBackground(null);
                }

                // Detaches the overlay 250 ms after the fade unless fadeIn comes first; the null
                // check covers an overlay that is already detached, and fadeIn reattaches one
                // whose parent is null.
                fHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(getClass().getSimpleName(), "removing modal view");
                        ViewGroup vg = (ViewGroup) getParent();
                        if (vg != null) {
                            vg.removeView(ModalView.this);
                        }
                    }
                }, 250);
            }
        });
        startAnimation(fadeout);
    }

    @Override
    public void draw(Canvas canvas) {
        Log.i("MODAL", "draw");
        super.draw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so every touch event on the overlay is consumed and never reaches
        // the views under it. A "hide" setting calls WM hide and "close" calls WM close, each with
        // the window name and a gesture object naming it. Any other value does nothing, yet still uses up
        // the single enabled tap.
        String tap = fWindowStyle.getModalTap();

        if (fTouchEnabled) {
            if ("hide".equals(tap)) {

                JSONObject gesture = new JSONObject();
                Json.put(gesture, "gesture", "hide");

                WM.getInstance().hide(new Object[]{fName, gesture});
            } else if ("close".equals(tap)) {

                JSONObject gesture = new JSONObject();
                Json.put(gesture, "gesture", "close");

                WM.getInstance().close(new Object[]{fName, gesture});
            }

            // prevent repetitive touch events
            fTouchEnabled = false;
        }


        return true;
    }
}
