/*
 * Shows a VideoView that it is given, full size inside the video layout, and plays it. init must
 * be called before buildView, because buildView attaches the view, registers listeners and starts
 * playback. It also shows a cancelable "Loading..." dialog, which is dismissed once the player is
 * prepared. finish dismisses that dialog, stops playback, detaches the view, runs the callback and
 * then passes null to the parent.
 */
package com.welvavia.feedly;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONObject;

public class VideoController extends Controller implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private FinishCallback fCallback;
    private VideoView fView;
    private ProgressDialog fProgressDialog;

    public VideoController() {
        fLog.i("video init");    	
    }

    public void init(VideoView view, FinishCallback callback) {
        fView=view;
        fCallback=callback;
    }

    public void buildView() {
        super.buildView();
        fLog.i("video build view");
        setContentView(R.layout.video);
        
        FrameLayout fl=(FrameLayout)getView().findViewById(R.id.videoMain);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT,Gravity.CENTER);
        fl.addView(fView, lp);
                
        // The completion listener registered further down replaces this one, so the class's own
        // onCompletion is not called for this view.
        fView.setOnCompletionListener(this);
        fView.setOnErrorListener(this);
        MediaController mediaController = new MediaController(getMain());
        fView.setMediaController(mediaController);
        // Returning true consumes every touch on the screen's root view so nothing behind it
        // reacts.
        getView().setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        fView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            public void onPrepared(MediaPlayer mp) {
                fProgressDialog.dismiss();
                mp.start();
            }
        });
        fView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            public void onCompletion(MediaPlayer mp) {
                // Finishing 100 ms after playback ends closes the screen and fires the callback.
                fHandler.postDelayed(new Runnable(){
                    public void run() {
                        finish(null);
                    }
                },100);
            }
        });
        fView.start();
        // The last argument makes the dialog cancelable; cancelling it (for example with back)
        // closes the whole video screen.
        fProgressDialog=ProgressDialog.show(getMain(),"","Loading...",true,true,new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {              
                finish(null);
            }
        });	
    }
    public void finish(JSONObject extras) {
        fLog.i("video finishing");
        // Dereferences fProgressDialog and fView, so it relies on buildView having run.
        if(fProgressDialog.isShowing()){
            fProgressDialog.dismiss();
        }
        if(fView.isPlaying()){
            fView.stopPlayback();
        }
        FrameLayout fl=(FrameLayout)getView().findViewById(R.id.videoMain);
        fl.removeView(fView);     
        if(fCallback!=null){
            fCallback.onFinished();
        }
        super.finish(null);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        fLog.i("video error "+what);
        Sign.showError("Unable to play video.");
        finish(null);
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not invoked as well.
        return true;
    }

    public void onCompletion(MediaPlayer mp) {
        fLog.i("video done");
    }
    
    public void onPause() {
        if(fView.isPlaying()) {
        	fView.pause();
        }
    }

    /**
     * Returns true, so this controller claims back-button handling for itself.
     */
    protected boolean handlesBack() {
        return true;
    }

    public interface FinishCallback {
        public void onFinished();
    }
}
