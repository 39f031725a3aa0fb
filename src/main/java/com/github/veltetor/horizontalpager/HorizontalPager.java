package com.github.veltetor.horizontalpager;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Utils;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.view.Web;

import java.util.Arrays;

public final class HorizontalPager extends ViewGroup {

    private final Logger fLog = Logger.getLogger("pager");
    
    private static boolean DEBUG = false;

    private static final int INVALID_SCREEN = -1;

    private static final int UNKNOWN_MODE = 0;

    private static final int SWIPE_MODE = 1;

    private static final int CHILD_MODE = 2;
    

    /**
     * Scroller used to interpolate our movement based on the gestures below.
     */
    private Scroller mScroller;

    private GestureDetector mGestureDetector;
    
    /**
     * Current screen that is being displayed. Changed when a new screen
     * is centered under the user's focus.
     */
    private int mCurrentScreen;

    /**
     * New screen index after the current animation finishes.
     */
    private int mNextScreen = INVALID_SCREEN;

    /**
     * Interface calls for when screens are changed.
     */
    private OnScreenSwitchListener mOnScreenSwitchListener;
    
    /**
     * Used to indicate that the tracked layout width from last layout pass.
     */
    private int mLastSeenLayoutWidth = -1;
    
    /**
     * Optional view laid out in the second slot instead of the regular child while visible.
     */
    View mAnchorView;
    
    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	/**
     * Last seen touch position.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Sensitivity factor (how many pixels movement must we see) to start animating.
     */
    private int mMinXMovementToEvenArmPageScroller = 25;
    
    private int mDisplayWidth = 400;
    private int mAnimationSpeed = 750;

    /**
     * This is whatever view is current being displayed. 
     */
    private View mView;
    
    /**
     * Saved touch positions in DOWN/UP across MOVEs.
     */
    private float mStartX = 0.0f, mStartY = 0.0f, mMinX = 0.0f, mMaxX=0.0f;
	private String mGestureId;
	private int mMode = UNKNOWN_MODE;

    public HorizontalPager(Context context) {
        super(context);
        init();
    }

    /**
     * Listener for the event that the HorizontalPager switches to a new view.
     */
    public static interface OnScreenSwitchListener {
        /**
         * Notifies listeners about the new screen. Runs after the animation completed.
         *
         * @param screen The new screen index.
         */
        void onScreenSwitched(int screen);

		boolean onDoubleTap();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        updateDisplayWidth();
        
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mMinXMovementToEvenArmPageScroller = mTouchSlop;
        
        mGestureDetector = new GestureDetector(
        		getContext(), new GestureDetector.SimpleOnGestureListener());
        
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// if user tapped on the edge of the screen, then we should move
				// the page in that direction
				if(!FeedlyPreferences.INSTANCE.isTapEdgeNextPrevEnabled()) return false;

				final float x = e.getX();
				final int xOffsetThreshold = 35;
				final int duration = 300;
				// Taps within 35 px of an edge go to absolute screens 0 or 2, not to the neighbour
				// of the current one.
				if(x < xOffsetThreshold) {
					snapToScreen(0, duration);
					return true;
				}
				int width = getWidth();
				if(width - x < xOffsetThreshold) {
					snapToScreen(2, duration);
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A listener must be set before a double tap arrives.
				return mOnScreenSwitchListener.onDoubleTap();
			}
		});
        if(DEBUG) fLog.i("scaled touch slop = " + mTouchSlop);
    }
    
    @Override
    public void requestLayout() {
    	// Off the UI thread, layout is requested later on the UI thread. super is used so the
    	// posted call does not re-enter this check.
    	if(Utils.isUIThread()) {
    		super.requestLayout();
    	}
    	else {
    		post(new Runnable() {
				@Override public void run() { HorizontalPager.super.requestLayout(); }
			});
    	}
    }

    public void setAnchorView(View view) {
    	mAnchorView = view;
    }
    
    public boolean showAnchorView(int screenIndex) {
    	if(mAnchorView != null && mAnchorView.getVisibility() != View.VISIBLE) {
    		mAnchorView.setVisibility(View.VISIBLE);
    		// viewCount()/2 + screenIndex selects a page relative to the middle page. With three
    		// pages plus an anchor (four children), 3/2 = 1, so screenIndex 0 hides slot 1, which
    		// is the slot getChildInLayoutOrder hands to the anchor.
    		getChildAt(viewCount()/2 + screenIndex).setVisibility(View.INVISIBLE);
    		requestLayout();
    		return true;
    	}
    	return false;
    }
    
    public boolean hideAnchorView(int screenIndex) {
    	if(mAnchorView != null && mAnchorView.getVisibility() != View.GONE) {
    		mAnchorView.setVisibility(View.GONE);
    		getChildAt(viewCount()/2 + screenIndex).setVisibility(View.VISIBLE);
    		requestLayout();
    		return true;
    	}
    	return false;
    }

    public void setMagicCloseGesture(String id) {
    	mGestureId = id;
    }

	public int viewCount() {
		// The anchor is a child but not a page, so it is excluded from the page count.
		int viewCount = (mAnchorView != null) ? super.getChildCount() - 1 : super.getChildCount();
		return viewCount;
	}

	public void updateLayoutOrder(View[] views) {
		if(fLayoutOrder.length != views.length) {
			fLayoutOrder = new int[views.length];
		}
		for(int i = 0; i < views.length; i++) {
			View targetView = views[i];
			int count = super.getChildCount();
			for(int j = 0; j < count; j++) {
				View innerView = super.getChildAt(j);
				// This also matches when the given view is wrapped directly inside a child of this
				// pager. A view with no matching child leaves its slot at its previous value, or 0
				// in a new array.
				if(innerView == targetView || targetView.getParent() == innerView) {
					fLayoutOrder[i] = j;
					break;
				}
			}
		}
	}

    private int updateDisplayWidth() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;

        // Milliseconds spent scrolling one full page width in snapToScreen.
        mAnimationSpeed = mDisplayWidth > 600 ? 680 : 500;
        return mDisplayWidth;
    }


    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // Pages are sized to exactly the pager's size, so both dimensions must be exact.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != View.MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as the workspace
        final int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
        	final View childAt = super.getChildAt(i);
        	childAt.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // The first pass jumps straight to the current screen without animation.
        if (mFirstLayout) {
        	scrollTo(mCurrentScreen * width, 0);
        	mFirstLayout = false;
        }
        else if(width != mLastSeenLayoutWidth) {
        	// The width changed since the last pass, for example on rotation. A zero-duration
        	// scroll moves the offset to the same page at the new width. Setting mNextScreen makes
        	// computeScroll report that screen once the scroll settles.
        	mNextScreen = Math.max(0, Math.min(getCurrentScreen(), viewCount() - 1));
        	final int newX = mNextScreen * updateDisplayWidth();
        	final int delta = newX - getScrollX();
        	mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
        }
        mLastSeenLayoutWidth = width;
    }

    private boolean mFirstLayout = true;

    View getChildInLayoutOrder(int index) {
    	// Slot 1 is taken by the anchor while it is visible. The child it replaces is hidden by
    	// showAnchorView.
    	if(index == 1 && mAnchorView != null && mAnchorView.getVisibility() == View.VISIBLE) {
    		return mAnchorView;
    	}
    	return getChildAt(index);
    }
    
    public View getChildAt(int index) {
    	// Indices covered by fLayoutOrder are remapped through it; larger ones fall through to the
    	// raw child index. The initial empty order means identity.
    	return index < fLayoutOrder.length ?
    				super.getChildAt(fLayoutOrder[index]) :
    					super.getChildAt(index);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int w, int h) {
        int childLeft = 0;
        int count = viewCount();

        // Recomputed on every layout; onTouchEvent uses it to bound dragging.
        mOverallWidth = 0;
        fLog.i("doing layout : " + Arrays.toString(fLayoutOrder) + " count=" + count + "; changed=" + changed);
        for (int i = 0; i < count; i++) {
        	final View child = getChildInLayoutOrder(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            child.layout(childLeft, 0, childLeft + childWidth, childHeight);
            if(Build.VERSION.SDK_INT >= 12) // honeycomb - ics(14)
            child.buildLayer();
            childLeft += childWidth;
            mOverallWidth += childWidth;
        }

        // This is a one-shot request from setCurrentScreenOnLayout, applied once the layout width is
        // known.
        if(this.fbScrollToCurrentOnLayout) {
        	scrollTo(mCurrentScreen * getWidth(), 0);
        	fbScrollToCurrentOnLayout = false;
        }
    }

	boolean fbScrollToCurrentOnLayout = false;
	int mOverallWidth = 0;

	private int mTouchSlop;
    
	int[] fLayoutOrder = new int[0];
	/**
	 * Return whether this ViewGroup should intercept touch events from its children.
	 */
	public boolean onInterceptTouchEvent (MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        int xDiff = 0;
        boolean rc = false;

        if (!isEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        if(DEBUG) fLog.i("onInterceptTouchEvent ... pager is enabled.");
        
        // Multi-touch events are never intercepted.
        if(ev.getPointerCount() >= 2) {
            if(Log.isLoggable("pager", Log.DEBUG)) {
            	dumpEvent(ev);
            }
            return false;
        }

        // The detector sees every event first; a true result takes the gesture away from the
        // children.
        if(mGestureDetector.onTouchEvent(ev))
        	return true;
        
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
        	mLastMotionY = ev.getY();
            mLastMotionX = x;
            mMinX = mMaxX = mStartX = mLastMotionX;
            mStartY = mLastMotionY;
            mMode = UNKNOWN_MODE;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
        	// Once the child owns a gesture, nothing is intercepted until the next ACTION_DOWN
        	// resets the mode.
        	if(mMode == CHILD_MODE) {
        		return false;
        	}
        	
            xDiff = (int)(x - mStartX);
            final int absXDiff = Math.abs(xDiff);
            final int absYDiff = (int) Math.abs(ev.getY() - mStartY);
            // Combined travel below the touch slop leaves the gesture undecided.
            if(absXDiff + absYDiff < mMinXMovementToEvenArmPageScroller) {
            	return false;
            }
            	
            if(absYDiff > absXDiff) {
            	rc = false;
            	// we detected a vertical scroll so we will
            	// just ignore the rest of this swipe
        		if(DEBUG) fLog.i("vertical scrolling detected y > x ==> " + absYDiff + " > " + absXDiff + " -- MODE:" + mMode);
        		mMode = CHILD_MODE;
        	} 
            // only intercept if we are on the right or left edge
            // and we are scrolling right or left respectively
            else {
            	if(DEBUG) fLog.i("horinzotal scrolling detected x > y ==> " + absYDiff + " < " + absXDiff + " -- MODE:" + mMode);
            	
            	// A leftward swipe is taken from the centre view only when that view is at its
            	// right edge, so horizontally scrollable content scrolls first.
            	if (xDiff < -mMinXMovementToEvenArmPageScroller && atRightEdge()) {
            		if(DEBUG) fLog.i("swipe to LEFT [intercepting]");
            		mMode = SWIPE_MODE;
            		rc = true;
            	}
            	
                if (xDiff > mMinXMovementToEvenArmPageScroller && atLeftEdge()) {
                	if(DEBUG) fLog.i("swipe to RIGHT [intercepting]");
                	mMode = SWIPE_MODE;
                	rc = true;
                	// The break skips the child-mode switch below, so this gesture stays a page
                	// swipe.
                	break;
                }
                mLastMotionX = x;

                // A horizontal move past the slop that no edge claimed is left to the child for
                // the rest of the gesture.
                if (absXDiff > mMinXMovementToEvenArmPageScroller) {
                	mMode = CHILD_MODE;
                	if(DEBUG) fLog.i("switching to child scrolling mode " + absXDiff + " > " + mMinXMovementToEvenArmPageScroller + " -- MODE:" + mMode);
                }
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mMode = UNKNOWN_MODE;
        }
        if(DEBUG) fLog.d(
            "xDiff=" + xDiff + "; intercept = " + rc + "; mode=" + mMode);
        return rc;
    }
    
	Web centerView() {
		// While the anchor is visible it is the centre; a non-Web anchor yields null, and then
		// neither edge counts as reached.
		if(mAnchorView != null && 
				mAnchorView.getVisibility() == View.VISIBLE) {
			if(mAnchorView instanceof Web) {
				fLog.i("using anchorView as the centerView");
				return (Web) mAnchorView;
			}
			return null;
		}
		if(mView instanceof Web) {
			return (Web) mView;
		}
		else {
			return null;
		}
	}

	boolean atLeftEdge() {
		final Web web = this.centerView();
		return web != null ? web.atLeftEdge() : false;
	}

	boolean atRightEdge() {
		final Web web = this.centerView();
		return web != null ? web.atRightEdge() : false;
	}
	
	/**
	 * Simple summary of MotionEvent for console display. Ignores history.
	 */
	private void dumpEvent(MotionEvent event) {
		String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
				"POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		// ACTION_MASK strips the pointer index. The names table covers codes 0 to 9.
		int actionCode = action & MotionEvent.ACTION_MASK;
		sb.append("event ACTION_" ).append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN
				|| actionCode == MotionEvent.ACTION_POINTER_UP) {
			sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
			sb.append(")" );
		}
		sb.append("[" );
		for (int i = 0; i < event.getPointerCount(); i++) {
			sb.append("#" ).append(i);
			sb.append("(pid " ).append(event.getPointerId(i));
			sb.append(")=" ).append((int) event.getX(i));
			sb.append("," ).append((int) event.getY(i));
			if (i + 1 < event.getPointerCount())
				sb.append(";" );
		}
		sb.append("]" );
		fLog.w(sb.toString());
	}

	/**
     * The user is dragging using his finger, we either change screens immediately  
     * or after the user finishes with the current screen.
     *
     * @param ev The motion event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if(ev.getPointerCount() >= 2) {
        	fLog.i("PAGER: onTouchEvent - multitouch");
        	return false;
        }

        float x = ev.getX();

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	if (!mScroller.isFinished()) {
        		mScroller.abortAnimation();
        	}
        	mLastMotionX = x;
        	mMinX = mMaxX = mStartX = mLastMotionX;
            mStartY = mLastMotionY;
        	break;
        case MotionEvent.ACTION_MOVE:
        	mMaxX = Math.max(mMaxX, x);
        	mMinX = Math.min(mMinX, x);
            int x2 = (int)(ev.getX() - mLastMotionX);
            if(DEBUG) fLog.i("onTouchEvent.ACTION_MOVE, x=" + x2);
        	final int deltaX = (int) (mLastMotionX - x);
        	mLastMotionX = x;

        	int scrollX = getScrollX();
        	if(DEBUG) fLog.i("onTouchEvent.scrollX, scrollX=" + scrollX + " deltaX=" + deltaX);
        	// The drag is clamped to the range from 0 to mOverallWidth - getWidth(). With three
        	// 1080 px pages the offset stays within 0..2160.
        	if (deltaX < 0) {
        		if (scrollX > 0) {
        			scrollBy(Math.max(-scrollX, deltaX), 0);
        		}
        	} 
        	else if (deltaX > 0) {
        		int availableToScroll = mOverallWidth - scrollX - getWidth();
        		if(DEBUG) fLog.i("onTouchEvent.availableToScroll=" + availableToScroll + "; width=" + mOverallWidth);

        		if (availableToScroll > 0) {
        			scrollBy(Math.min(availableToScroll, deltaX), 0);
        		}
        	}
        	break;
        case MotionEvent.ACTION_UP:
        	final float scrollThresholdPx = 10.0f;
        	// This counts as a page flip only if the finger ended within 10 px of its furthest
        	// point in either direction and moved more than 80 px from the start. Start 500, min
        	// 300, end 305: 305 < 310 and |500-305| = 195 > 80, so it flips.
        	final boolean inside = (x > mMaxX - scrollThresholdPx || x < mMinX + scrollThresholdPx) 
        				&& Math.abs(mStartX - x) > 80;
        	if(DEBUG) fLog.i(
        			"range:" + mMinX + " < " + x + " < " + mMaxX + " ==> " +
        					"inside = " + inside + " -- Delta M:" + Math.abs(mStartX - x));
        	if (inside) {
        		// A rightward drag reveals the previous screen.
        		if (x > mStartX) {
        			snapToScreen(mCurrentScreen - 1);
        		} 
        		else {
        			snapToScreen(mCurrentScreen + 1);
        		}
        	} 
        	else {
        		snapToScreen(mCurrentScreen);
        	}
        	break;
        case MotionEvent.ACTION_CANCEL:
        	// a cancelled drag goes back to the page it started on
        	snapToScreen(mCurrentScreen);
        	break;
        }
        return true;
    }

    protected void updateCurrentView(int screen) {
    	// This reads mCurrentScreen rather than the parameter; callers set mCurrentScreen first.
    	mView = getChildAt(mCurrentScreen);
    }
    
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
        	// The index is clamped again because the page count may change while the scroll runs.
        	mCurrentScreen = Math.max(0, Math.min(mNextScreen, viewCount() - 1));
            updateCurrentView(mCurrentScreen);
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
            // Resetting here makes the listener fire once per snap.
            mNextScreen = INVALID_SCREEN;
        }
    }

    /**
     * Returns the index of the currently displayed screen.
     *
     * @return The index of the currently displayed screen.
     */
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Sets the current screen.
     *
     * @param currentScreen The new screen.
     * @param animate True to smoothly scroll to the screen, false to snap instantly
     * @param force True to apply even if the screen does not change
     */
	public void setCurrentScreen(int currentScreen, boolean animate, boolean force) {
        final int newPos = Math.max(0, Math.min(currentScreen, viewCount() - 1)); 
		// Without force, a request for the already current clamped screen does nothing.
		if(!force) {
			if(this.mCurrentScreen == newPos) {
				return;
			}
		}
		this.mCurrentScreen = newPos;

		mCurrentScreen = Math.max(0, Math.min(currentScreen, viewCount() - 1));
		updateCurrentView(mCurrentScreen);
		if(animate) {
	        // The unclamped index is passed on; snapToScreen clamps it.
	        snapToScreen(currentScreen, mAnimationSpeed);
        }
        else {
        	this.scrollTo(mCurrentScreen * getWidth(), 0);
        }
        this.postInvalidate();
    }
	
	public void setCurrentScreenOnLayout(int currentScreen) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, viewCount() - 1));
		updateCurrentView(mCurrentScreen);
		// The scroll is deferred to the next onLayout, when getWidth() is valid.
		fbScrollToCurrentOnLayout = true;
		requestLayout();
	}
	
    /**
     * Sets the current screen.
     *
     * @param currentScreen The new screen.
     * @param animate True to smoothly scroll to the screen, false to snap instantly
     */
    public void setCurrentScreen(int currentScreen, boolean animate) {
    	this.setCurrentScreen(currentScreen, animate, false);
    }

    /**
     * Sets the {@link OnScreenSwitchListener}.
     *
     * @param onScreenSwitchListener The listener for switch events.
     */
    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }

    /**
     * Snap to a specific screen, animating automatically for a duration proportional to the
     * distance left to scroll.
     *
     * @param whichScreen Screen to snap to
     */
    private void snapToScreen(int whichScreen) {
    	snapToScreen(whichScreen, -1);
    }

    /**
     * Snap to a specific screen.
     *
     * @param whichScreen Screen to snap to
     * @param duration    Scroll duration in milliseconds;
	 * a negative value derives it from the distance and the animation speed
     */
    private void snapToScreen(int whichScreen, int duration) {
        //get the valid layout page
        mNextScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1)); 
        final int newX = mNextScreen * getWidth();
        final int delta = newX - getScrollX();

		// Any negative duration is derived from the distance.
		if(duration <= -1) {
			// Duration is mAnimationSpeed per full page width. With width 1080, delta 540 and
			// speed 680: 540/1080*680 = 340 ms. A zero delta gives a zero duration.
			duration = (int) (Math.abs(delta) / (float) getWidth() * mAnimationSpeed);
		}
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        postInvalidate();
    }

    private boolean isPinchToClose() {
		return true;
	}

	private boolean isDoubleTapToClose() {
		return true;
	}

}
