/*
 * Shows a video view taken from a WebView full-screen inside the video layout, consuming every
 * touch, and tears it down only once. init must run before buildView, because buildView adds the
 * view that init stored. finish also runs on pause; it clears the WebView cache, detaches the view
 * and notifies the callback.
 */
package com.welvavia.feedly;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import org.json.JSONObject;

public class HTML5VideoController extends Controller {

	private WebView fWebview;
	private View fView;
	private FinishCallback fCallback;
	private boolean fInProgress;
	
	public HTML5VideoController() {
		fLog.i("video init");
	}
	
	public void init(WebView wv, View view, FinishCallback callback) {
		fWebview = wv;
		fView = view;
		fCallback = callback;
		// This flag guards finish, so a pause followed by an explicit finish runs the teardown
		// only once.
		fInProgress = true;
	}
	
	@Override
	public void buildView() {
		super.buildView();
		fLog.i("video build view");
		setContentView(R.layout.video);
		FrameLayout fl = (FrameLayout) this.getView().findViewById(R.id.videoMain);
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		fl.addView(fView, lp);
		getView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so none reach the views underneath.
				return true;
			}
		});
	}

	@Override
	public void finish(JSONObject event) {
		if (fInProgress) {
			fInProgress = false;
			fLog.i("video finishing");
			// Any exception from clearing the cache is ignored, so the view is still detached and
			// the callback still runs.
			try { fWebview.clearCache(false); } catch(Exception e) {}
			FrameLayout fl = (FrameLayout) this.getView().findViewById(R.id.videoMain);
			fl.removeView(fView);
			if (fCallback != null) fCallback.onFinished();
			// Passes null up whatever event was given.
			super.finish(null);
		} else {
			fLog.w("redundant finish call!");
		}
	}
	
	@Override
	public void onPause() {
		finish(null);
	}

	public interface FinishCallback {
		void onFinished();
	}
}
