/*
 * Wraps a webview and shrinks itself with a chain of short scale animations when the user pinches
 * inward while the webview is at its minimum scale. Touches feed a ScaleGestureDetector whose
 * callbacks set the shared flags fPinching and fResizing and start the chain. Each animation's end
 * handler either continues the chain or, once resizing stops, notifies the listener or animates
 * back to full size. The touch handlers read the same flags to decide whether events go to the
 * webview or are swallowed. setWebView must be called before touches arrive, and setScaleBoundary
 * should be called too, since the boundary stays 0 until then.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvavia.feedly.widget.Logger;

/**
 * A container around a webview that shrinks itself when the webview is pinched
 * while already zoomed out, and notifies a listener.
 * 
 * @see {@link OnUnzoomedPinchListener}
 * 
 */
public class PinchableWebContainer extends RelativeLayout {

    /**
     * Tolerance added to fScaleBoundary so a scale slightly above it still counts as fully zoomed
     * out; with a boundary of 1.0, scales up to 1.01 qualify.
     */
    private static final float WEBVIEW_SCALE_DELTA = 0.01f;

    /**
     * Listener for when the user pinched the webview in unzoomed mode.
     * 
     * 
     */
    public interface OnUnzoomedPinchListener {
        /**
         * Returning true leaves the container at its shrunk scale; returning false makes it
         * animate back to full size.
         */
        boolean onUnzoomedPinch();
    }

    private static final Logger sLog = Logger.getLogger("pwc");

    private ScaleGestureDetector fPinchDetector;
    private OnUnzoomedPinchListener fListener;
    private WebView fWebView;

    /**
     * Webview scale at or below which, plus the delta, an inward pinch shrinks the container.
     */
    private float fScaleBoundary;
    /**
     * True while onScale sees an inward pinch at minimum webview scale; clearing it ends the
     * animation chain at its next end.
     */
    private boolean fResizing = false;
    /**
     * True from the first shrink animation until the chain or the final resize finishes; while
     * set, onScaleBegin refuses new pinches.
     */
    private boolean fAnimRunning = false;
    /**
     * True between an accepted onScaleBegin and onScaleEnd.
     */
    private boolean fPinching = false;

    /**
     * Set once a synthetic second-pointer-down has been sent to the webview, so it is not resent
     * until a pointer lifts.
     */
    private boolean fPinchRestarted = false;

    /**
     * Read by both touch handlers; when false they fall back to plain RelativeLayout behaviour and
     * the detector is not fed.
     */
    private boolean fEnabled = true;

    public PinchableWebContainer(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public PinchableWebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PinchableWebContainer(Context context) {
        super(context);

        init();
    }

    public void setScaleBoundary(float scaleBoundary) {
        fScaleBoundary = scaleBoundary;
    }

    public void setUnzoomedPinchListener(
            OnUnzoomedPinchListener unzoomedListener) {
        fListener = unzoomedListener;
    }

    /**
     * onScale and onTouchEvent call into this webview directly.
     */
    public void setWebView(WebView webview) {
        fWebView = webview;
    }

    private void init() {
        fPinchDetector = new ScaleGestureDetector(getContext(),
                new PinchListener());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only records the flag used by the touch handlers; the View's own enabled state is not
        // changed here.
        this.fEnabled = enabled;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Clearing the animation drops any held shrink, so the view is not left scaled down while
        // hidden.
        if (visibility == View.INVISIBLE) {
            this.clearAnimation();
        }
    }

    /**
     * Turns detector callbacks into a chain of scale animations that follow the pinch.
     */
    private class PinchListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Pinch factor at the first shrinking onScale of a resize, used as the divisor for every
         * animation scale; reset to null when a pinch starts.
         */
        private Float mBasePinchFactor = null;
        /**
         * Factor the last animation ended at, and so the start of the next.
         */
        private float mPreviousPinchFactor;
        /**
         * Newest factor from the detector, the target of the next animation.
         */
        private float mCurrentPinchFactor;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Returning false makes the detector skip onScale and onScaleEnd for this gesture, so
            // no new pinch runs over an unfinished chain.
            if (!fPinching && !fAnimRunning) {
                fPinching = true;
                mBasePinchFactor = null;
                sLog.i("********************* SCALE STARTING *********************");
                return true;
            } else {
                sLog.i("ignoring scale start, previous scale animation not yet complete");
                return false;
            }

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only an inward pinch, with a factor below 1, while the webview is at its minimum
            // scale shrinks the container; anything else clears fResizing so the chain stops at
            // its next end.
            if (fWebView.getScale() <= fScaleBoundary + WEBVIEW_SCALE_DELTA
                    && detector.getScaleFactor() < 1) {
                // The first factor of a resize becomes both base and previous, so the first
                // animation starts from scale 1.
                if (!fResizing) {
                    mPreviousPinchFactor = detector.getScaleFactor();
                    mBasePinchFactor = mPreviousPinchFactor;
                }

                fResizing = true;
                mCurrentPinchFactor = detector.getScaleFactor();
                // A running chain picks up mCurrentPinchFactor in its end handler, so a new
                // animation is started only when none runs and the factor has changed.
                if (!fAnimRunning && mCurrentPinchFactor != mPreviousPinchFactor) {
                    fAnimRunning = true;
                    startAnimation(buildScale(fWebView));
                }
            } else {
                fResizing = false;
            }

            // Returning false tells the detector the event wasn't handled, so it keeps measuring
            // from the gesture start and getScaleFactor stays cumulative over the whole pinch.
            return false;
        }

        /**
         * Scales run from previous/base to current/base, capped at 1 so the view never grows; with
         * base 0.9, previous 0.9 and current 0.72 the animation goes from 1 to 0.8 around the view
         * centre.
         */
        private ScaleAnimation buildScale(final WebView wv) {
            float beforeX, beforeY, afterX, afterY;

            beforeX = Math.min(1, mPreviousPinchFactor / mBasePinchFactor);
            beforeY = Math.min(1, mPreviousPinchFactor / mBasePinchFactor);
            afterX = Math.min(1, mCurrentPinchFactor / mBasePinchFactor);
            afterY = Math.min(1, mCurrentPinchFactor / mBasePinchFactor);

            ScaleAnimation sa = new ScaleAnimation(beforeX, afterX, beforeY,
                    afterY, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            // Filling before and after holds each end scale, so the view does not jump back to
            // full size between chained animations.
            sa.setFillBefore(true);
            sa.setFillAfter(true);
            sa.setFillEnabled(true);
            sa.setDuration(10);
            // Captured so the end handler uses the factor this animation targeted, even if
            // mCurrentPinchFactor has since moved on.
            final float currentPinchFactor = mCurrentPinchFactor;
            sa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // While still resizing, the next animation starts where this one ended and
                    // heads for the newest factor.
                    if (fResizing) {
                        mPreviousPinchFactor = currentPinchFactor;
                        startAnimation(buildScale(wv));
                    } else {

                        boolean fullSize = false;

                        sLog.i("animation loop ending, and no longer resizing, pinching? ",
                                fPinching,
                                " w=",
                                getWidth(),
                                " h=",
                                getHeight(),
                                "cpf=",
                                currentPinchFactor,
                                "bpf=",
                                mBasePinchFactor);

                        // Only a factor below base leaves the view shrunk; otherwise the capped
                        // scales kept it at full size and the chain just ends.
                        if (currentPinchFactor < mBasePinchFactor) {

                            // if we're not currently pinching and all the way
                            // zoomed
                            // out, notify the listener
                            if (!fPinching
                                    && fWebView.getScale() <= fScaleBoundary
                                            + WEBVIEW_SCALE_DELTA
                                    && mCurrentPinchFactor / mBasePinchFactor < .8) {

                                // Notifying needs the fingers lifted, the webview still at minimum
                                // scale and the newest factor under 80% of base; base 0.9 with
                                // current 0.7 gives 0.78, which notifies.
                                sLog.i("notifying pinch listener");
                                fullSize = !onUnzoomedPinch();
                            } else {
                                fullSize = true;
                            }

                            if (fullSize) {
                                // lastly, scale the view back to its normal size
                                sLog.i("animation ending, setting view to full dimensions");
                                // Animates from the held shrink, currentPinchFactor/base, back to
                                // 1; instantly if a new pinch has already begun, otherwise over
                                // 100 ms. Only its end clears fAnimRunning.
                                ScaleAnimation sa = new ScaleAnimation(
                                        currentPinchFactor / mBasePinchFactor,
                                        1,
                                        currentPinchFactor / mBasePinchFactor,
                                        1, Animation.RELATIVE_TO_SELF, .5f,
                                        Animation.RELATIVE_TO_SELF, .5f);
                                sa.setFillBefore(true);
                                sa.setFillAfter(true);
                                sa.setFillEnabled(true);
                                sa.setDuration(fPinching ? 0 : 100);
                                sa.setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation) {
                                        fAnimRunning = false;
                                        sLog.i("anim = false (final resize)");
                                    }

                                });
                                startAnimation(sa);
                            } else {
                                // The listener kept the shrink, so every gesture flag is cleared
                                // and the view stays at its held scale until its animation is
                                // cleared.
                                fResizing = false;
                                fPinching = false;
                                fPinchRestarted = false;
                                fAnimRunning = false;
                            }
                        } else {
                            fAnimRunning = false;
                            sLog.i("anim = false (no end animation necessary)");
                        }

                    }

                }
            });
            return sa;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing fResizing makes the chain's next end handler choose between notifying and
            // restoring.
            fPinching = false;
            fResizing = false;

            sLog.i("********************* SCALE ENDING ********************* ");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!fEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // An ArrayIndexOutOfBoundsException from the detector is dropped so the rest of the
        // handling still runs.
        try {
            fPinchDetector.onTouchEvent(event); // allow scale to watch events
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }
        int action = event.getAction();
        boolean intercept = false;

        // Intercepting two-finger moves during a resize or chain sends them to this view's
        // onTouchEvent instead of the webview; other events reach children as usual.
        if ((fResizing || fAnimRunning) && event.getPointerCount() == 2) {
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                intercept = true;
                break;
            }
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fEnabled) {
            return super.onTouchEvent(event);
        }

        try {
            // The detector is fed here too, because intercepted events arrive here instead of at
            // onInterceptTouchEvent.
            fPinchDetector.onTouchEvent(event); // allow scale to watch events
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }
        int action = event.getAction();

        // If we're still animating the pinch-out event, disallow
        // any touches to move along to the webview or one of its
        // children.
        if (!(fAnimRunning || fResizing)
                || !(event.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE)) {

            // Events reach this branch unless they are two-finger moves during a resize or
            // animation, which are consumed below.
            if (action == MotionEvent.ACTION_MOVE) {
                // re-send a "pinch-start" to the web view itself
                // in order to re-enable the pinch-scale.
                if (!fPinchRestarted && event.getPointerCount() == 2) {
                    // On the first forwarded two-finger move, a copy marked as pointer 1 going
                    // down is sent so the webview's own pinch zoom starts again.
                    fPinchRestarted = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    fWebView.dispatchTouchEvent(cancel);
                    sLog.i("restarted PINCH (enable webview scaling)");
                    // The copy came from MotionEvent.obtain and is returned to the pool once
                    // dispatched.
                    cancel.recycle();
                }
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP
                    || action == (MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    || event.getPointerCount() != 2) {
                // A lift of pointer 0 or 1, or any pointer count other than two, re-arms the
                // synthetic pointer-down.
                sLog.i("resetting webview scaling PINCH");
                fPinchRestarted = false;
            }

            // Forwarded events go straight to the webview, and false is returned so this view does
            // not claim the gesture.
            fWebView.dispatchTouchEvent(event);
            return false;
        }

        // stop the event from being dispatched to the webview

        return true;
    }

    public void reset() {
        sLog.i("reset");
        // Removing the animation drops any held shrink, returning the view to full size.
        clearAnimation();
    }

    private boolean onUnzoomedPinch() {
        sLog.i("onUnzoomedPinch");
        if (fListener != null) {
            return fListener.onUnzoomedPinch();
        }
        // Without a listener the result is false, so the view animates back to full size.
        return false;
    }

    /**
     * Maps actions to labels for logging; pointer index 1 down and up get their own labels, and
     * any other value is returned as its number.
     */
    private String toActionString(int action) {
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            return "ACTION_DOWN";
        case MotionEvent.ACTION_UP:
            return "ACTION_UP";
        case MotionEvent.ACTION_POINTER_UP:
            return "ACTION_POINTER_1_UP";
        case MotionEvent.ACTION_POINTER_DOWN:
            return "ACTION_POINTER_1_DOWN";
        case MotionEvent.ACTION_MOVE:
            return "ACTION_MOVE";
        case MotionEvent.ACTION_CANCEL:
            return "ACTION_CANCEL";
        case MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT:
            return "ACTION_POINTER_2_DOWN";
        case MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT:
            return "ACTION_POINTER_2_UP";
        default:
            return String.valueOf(action);
        }
    }
}
