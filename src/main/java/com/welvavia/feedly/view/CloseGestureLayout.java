package com.welvavia.feedly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.welvavia.feedly.utils.IEnabled;
import com.welvavia.feedly.utils.Logger;

/**
 * Layout that lets the user drag its content toward a closing edge. When the
 * drag is released with forward momentum, the CloseHandler decides whether to
 * close; otherwise the content is animated back to its starting position.
 */
public class CloseGestureLayout extends FrameLayout {
    // minimum travel in the closing direction before the gesture starts;
    // to ignore diagonal inputs, we also add a direction restriction
    // when moving inside edge zone
    private static final int BUFFER_SIZE = 30;

    /**
     * Interface definition for a callback to be invoked when the close gesture
     * is either triggered or released
     */
    public interface CloseHandler {
        /**
         * Called right as gesture first detected
         */
        public void onBeginGesture();
        /**
         * Called after the restore animation ends, if close was not triggered.
         */
        public void onEndGesture();
        /**
         * Callback for the close gesture. Called with the pixel toss of the
         * gesture when the user lets go, after checking momentum. Note if the
         * momentum was backward, method won't be called.
         * If listener returns true, the view stays translated until
         * resetCloseState() is called.
         * @return true if the gesture closed the view, false if we should bounce back.
         */
        public boolean close(float tossMagnitude);
    }

    /**
     * Edge the content is dragged toward; only that axis moves, e.g. LEFT allows only negative x
     * offsets.
     */
    public enum CloseDirection {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Usual flow: NORMAL, then DOWN or AT_EDGE, GESTURE_ACTIVE, UP, then either HANDLER_RUNNING
     * until resetCloseState, or ANIMATING, ANIMATION_COMPLETE and back to NORMAL.
     */
    private enum CloseState {
        NORMAL, // bounds not set, normal draw
            DOWN, // user has touched the screen, but not a real gesture
            AT_EDGE, // we hit the edge and are waiting for diagonal drift (else gesture is ignored)
            GESTURE_ACTIVE, // user has dragged past the edge and the content follows the touch
            UP, // user has finished an up, and we are either closing or restoring based on momentum
            ANIMATING, // we are in restore mode animating to starting position
            HANDLER_RUNNING, // gesture completed. we are waiting on handler to see if they are closing us
            ANIMATION_COMPLETE // state seen by animation complete handler before switching back to NORMAL
    }

    private String fGivenName = "anon";
    private Logger fLog;

    private Web fChild;
    private boolean fChildEdgeMode = true;
    private CloseDirection fCloseDirection = CloseDirection.LEFT;

    private CloseHandler fListener;
    private CloseState fState = CloseState.NORMAL;
    private IEnabled fEnabled;
    /*
     * Position tracking for moving touch.
     */
    private float fPosX = 0, fPosY = 0;
    private float fStartX = 0, fStartY  = 0;
    private float fPrevPosX = 0, fPrevPosY = 0;
    private int fDuration = 300;
    /**
     * Last x and y offsets applied by drawTranslated; the restore animation starts from them.
     */
    private float [] fDelta = new float[2];

    public CloseGestureLayout(Context context) {
        super(context);
        init(context);
    }

    public CloseGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CloseGestureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Whether the closing edge is taken from the child Web view's scroll position.
     * @param flag true to ask the child Web view, false to treat every touch as at the edge
     */
    public void setUseChildEdgeDetection(boolean flag) {
        fChildEdgeMode = flag;
    }

    public void setCloseHandler(CloseHandler handler) {
        fListener = handler;
    }
    
    public void setEnabled(IEnabled enabled) {
        fEnabled = enabled;
    }

    public void setGivenName(String name) {
        // fLog is assigned only here, and touch events and resets log through it, so this must be
        // called before either happens.
        fGivenName = name + ".cg";
        fLog = Logger.getLogger(fGivenName);
    }

    /**
     * Only leaves HANDLER_RUNNING, the state a successful close leaves behind; otherwise it only
     * logs. Zeroed positions make translate() return 0, so the next draw is unshifted.
     */
    public void resetCloseState() {
        if(fState == CloseState.HANDLER_RUNNING) {
            fPosX = fPosY = 0;
            fStartX = fStartY = 0;
            fPrevPosX = fPrevPosY = 0;
            fState = CloseState.NORMAL;
            fLog.i("reset processed");
        } else {
            fLog.w("can't reset, state is ", fState);
        }
    }

    public void setCloseDirection(CloseDirection closeDir) {
        fCloseDirection = closeDir;
    }

    /**
     * Sets the duration to restore on failed gesture
     */
    public void setRestoreDuration(int ms) {
        fDuration = ms;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only a Web child added while edge mode is on is tracked; in edge mode atClosingEdge
        // reads it on the first touch, so it must be added before then.
        if(fChildEdgeMode && child instanceof Web) {
            fChild = (Web)child;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        // if this is set, we will only start gesture if close action requested
        if(fEnabled != null && !fEnabled.isEnabled(null)) {
            return false;
        }
        // Any extra finger cancels detection; the gesture needs exactly one pointer.
        if(ev.getPointerCount() != 1) {
            fState = CloseState.NORMAL;
        } else if(ev.getAction() == MotionEvent.ACTION_DOWN && 
                fState == CloseState.NORMAL) {
            // off to down state requires action down
            capturePos(ev, true);
            // The start point recorded here is what offsets and the BUFFER_SIZE check are measured
            // from.
            fState = atClosingEdge() ? CloseState.AT_EDGE : CloseState.DOWN; 
        } else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(fState == CloseState.DOWN) {
                // treat this a a "new" down action, just in case we moved around and changed
                // directions
                fLog.d("p:", fPosY, " c:", ev.getY());
                // Restarting on every move while away from the edge means the buffer counts only
                // from where the edge was reached.
                capturePos(ev, true);
                fState = atClosingEdge() ? CloseState.AT_EDGE : CloseState.DOWN;
            } else if(fState == CloseState.AT_EDGE) {
                // if we have went far enough to close, go ahead and start here
                capturePos(ev, false);
                // Returning true takes the touch stream from the children; later events arrive in
                // onTouchEvent.
                if(pastClosingEdge()) {
                        fState = CloseState.GESTURE_ACTIVE;
                        if(fListener != null) {
                            fListener.onBeginGesture();
                        }
                        return true;
                }
            }
        } else if(ev.getAction() == MotionEvent.ACTION_UP) {
            // any up ends the gesture
            fState = CloseState.NORMAL;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        logEvent("onTouchEvent", ev);
        // A second finger is handled like a release, so onDraw then decides close or restore.
        if(ev.getPointerCount() != 1) {
            if(fState != CloseState.UP) {
                fState = CloseState.UP;
                invalidate();
            }
        } else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(fState == CloseState.GESTURE_ACTIVE) {
                // update position
                capturePos(ev, false);
                // force draw invalidation
                invalidate();
            }
        } else if(ev.getAction() == MotionEvent.ACTION_UP) {
            if(fState == CloseState.GESTURE_ACTIVE) {
                // flag up pos
                fState = CloseState.UP;
                // force a new draw call to deliver 
                invalidate();
            }
        } 
        return true; // we absorb the event after grabbing the touch, no reason for children
                     // to process touch events
    }

    /**
     * The previous sample is kept for checkMomentum; reset also moves the start point.
     */
    private void capturePos(MotionEvent ev, boolean reset) {
        fPrevPosX = fPosX;
        fPrevPosY = fPosY;
        fPosX = ev.getX();
        fPosY = ev.getY();
        if(reset) {
            fStartX = fPosX;
            fStartY = fPosY;
        }
    }

    /**
     * Offsets come from translate(), so only the closing axis moves and never past the start.
     * fDelta keeps them for the restore animation.
     */
    private void drawTranslated(Canvas c) {
        float dx = translate(false);
        float dy = translate(true);
        c.translate(dx, dy);
        // shift the clipping bounds along with the translation
        Rect clipBounds = new Rect();
        c.getClipBounds(clipBounds);
        clipBounds.top += dy;
        clipBounds.bottom += dy;
        clipBounds.left += dx;
        clipBounds.right += dx;
        c.clipRect(clipBounds);
        fDelta[0] = dx;
        fDelta[1] = dy;
    }

    /**
     * Translates the canvas by the current drag offset and drives the close or restore step.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        // Touch handlers only set state and invalidate; the close or restore decision is made
        // here, on the next draw.
        if(fState == CloseState.GESTURE_ACTIVE) {
            drawTranslated(c);
        } else if(fState == CloseState.UP) {
            
            boolean close = false;
            if(checkMomentum()) {
                if(fListener != null) {
                    // Magnitude is the pixel offset on the closing axis only.
                    close = fListener.close(
                            Math.abs(translate(
                                    fCloseDirection == CloseDirection.TOP || 
                                    fCloseDirection == CloseDirection.BOTTOM)));
                }
                fLog.i("listener result " + close);
            } else {
                fLog.i("bad momentum, restoring view...");
            }
            // restore animation
            if(!close) {
                fState = CloseState.ANIMATING;

                // Draws this frame at the current offset; the animation then runs from there to
                // zero.
                drawTranslated(c);
                
                TranslateAnimation restore = new TranslateAnimation(
                        fDelta[0], 0, fDelta[1], 0
                        );
                // Fill before and after hold the content at the animation's endpoints outside its
                // run, avoiding a jump at either end.
                restore.setFillBefore(true);
                restore.setFillAfter(true);
                restore.setFillEnabled(true);
                // scale the duration by the distance left to restore
                int duration = Math.max(50, (int)((fDelta[0] != 0 ?
                        Math.abs(fDelta[0]) / getWidth() : Math.abs(fDelta[1]) / getHeight()) * fDuration));
                restore.setDuration(duration);
                fLog.d("restore animation duration: ", duration);
                restore.setInterpolator(new AccelerateInterpolator(1.5f));
                restore.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The draw triggered by this invalidation turns ANIMATION_COMPLETE into
                        // NORMAL.
                        fState = CloseState.ANIMATION_COMPLETE;
                        invalidate();
                        // signal ended and gesture aborted
                        if(fListener != null) { 
                            fListener.onEndGesture();
                        }

                    }
                });
                startAnimation(restore);
            } else {
                drawTranslated(c);
                // The content stays at the drag offset on every draw until resetCloseState is
                // called.
                fState = CloseState.HANDLER_RUNNING;                
            }
        } else if(fState == CloseState.HANDLER_RUNNING) {
            drawTranslated(c);
        } else if(fState == CloseState.ANIMATION_COMPLETE) {
            fLog.d("complete, switching back to normal");
            fState = CloseState.NORMAL;
        } else {
            // not in an active state; while hidden, clip everything away
            if(getVisibility() != View.VISIBLE) {
                fLog.w("trying to draw full view during hide animation! ");
                // A rect with zero width and height clips away all drawing.
                Rect r = new Rect();
                r.left = 0;
                r.right = 0;
                c.clipRect(r);
            }
        }
    }

    /**
     * Only the last two samples count, so a final backward flick restores even after a long
     * forward drag; no movement counts as forward.
     */
    private boolean checkMomentum() {
        float momentum = 0;
        switch(fCloseDirection) {
        case LEFT:
            // if our last delta is positive, we are good
            momentum = fPrevPosX - fPosX;
            break;
        case RIGHT:
            momentum = fPosX - fPrevPosX;
            break;
        case TOP:
            momentum = fPrevPosY - fPosY;
            break;
        case BOTTOM:
            momentum = fPosY - fPrevPosY;
            break;
        }
        return (momentum >= 0);
    }

    /**
     * Offset for one axis, clamped so content never moves away from the closing edge; the other
     * axis always gets 0. E.g. RIGHT with start x 100: current 60 gives 0, 180 gives 80.
     */
    private float translate(boolean y) {
        float dist = 0;
        switch(fCloseDirection) {
        case BOTTOM:
            // trying to close to bottom, only move on Y, and only more than fStartY
            if(y) {
                dist = (float)Math.max(0, fPosY - fStartY);
            }
            break;
        case TOP:
            if(y) {
                dist = (float)Math.min(fPosY - fStartY, 0);
            }
            break;
        case RIGHT:
            if(!y) {
                dist = (float)Math.max(fPosX - fStartX, 0);
            }
            break;
        case LEFT:
            if(!y) {
                dist = (float)Math.min(fPosX - fStartX, 0);
            }
            break;
        }
        return dist;
    }

    /**
     * Needs at least BUFFER_SIZE px along the closing axis, of either sign since the absolute
     * value is used, and sideways drift under half of that. E.g. 40 px along with 19 px sideways
     * passes; 20 px sideways fails.
     */
    private boolean pastClosingEdge() {
        float deltaP = 0, deltaQ = 0; // p is primary direction (closing gesture), q is secondary 
        switch(fCloseDirection) {
        case BOTTOM:
            deltaP = fPosY - fStartY;
            deltaQ = fPosX - fStartX;
            break;
        case TOP:
            deltaP = fStartY - fPosY;
            deltaQ = fPosX - fStartX;
            break;
        case RIGHT:
            deltaP = fPosX - fStartX;
            deltaQ = fPosY - fStartY;
            break;
        case LEFT:
            deltaP = fStartX - fPosX;
            deltaQ = fPosY - fStartY;
            break;
        }
        return (Math.abs(deltaP) >= BUFFER_SIZE && 2 * Math.abs(deltaQ) < Math.abs(deltaP));
    }
    
    /**
     * Without edge mode, every touch is at the edge. With it, the child must be at the opposite
     * scroll edge: closing to BOTTOM needs the Web child at its top.
     */
    private boolean atClosingEdge() {
        boolean atEdge = true;
        if(fChildEdgeMode) {
            switch(fCloseDirection) {
            case BOTTOM:
                atEdge = fChild.atTopEdge();
                break;
            case TOP:
                atEdge = fChild.atBottomEdge();
                break;
            case RIGHT:
                atEdge = fChild.atLeftEdge();
                break;
            case LEFT:
                atEdge = fChild.atRightEdge();
                break;
            }
        }
        return atEdge;
    }


    private void logEvent(String prefix, MotionEvent event) {
        String name = "[unknown]";
        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            name = "ACTION_DOWN";
            break;
        case MotionEvent.ACTION_UP:
            name = "ACTION_UP";
            break;
        case MotionEvent.ACTION_POINTER_1_DOWN:
            name = "ACTION_POINTER_1_DOWN";
            break;
        case MotionEvent.ACTION_POINTER_1_UP:
            name = "ACTION_POINTER_1_UP";
            break;
        case MotionEvent.ACTION_POINTER_2_DOWN:
            name = "ACTION_POINTER_2_DOWN";
            break;
        case MotionEvent.ACTION_POINTER_2_UP:
            name = "ACTION_POINTER_2_UP";
            break;
        case MotionEvent.ACTION_POINTER_3_DOWN:
            name = "ACTION_POINTER_3_DOWN";
            break;
        case MotionEvent.ACTION_POINTER_3_UP:
            name = "ACTION_POINTER_3_UP";
            break;                
        case MotionEvent.ACTION_OUTSIDE:
            name = "ACTION_MOVE";
            break;
        case MotionEvent.ACTION_MOVE:
            name = "ACTION_MOVE";
            break;
        } 
        fLog.d("*Event: [", prefix, " ", fState, "] ", name, " (", event.getX(), ",", event.getY(), "): ", event.getPointerCount());
    }


    private void init(Context context) {
    }
}
