/*
 * Handles the reply of a video metadata request and decides how the media gets played. A "youtube"
 * source goes to the player's YouTube handling even without a stream URL. Audio-only streams go to
 * the audio service when there is one, with title and originTitle from the document map; other
 * streams get a new VideoView with a media controller. Every reply, successful or not, releases
 * the lock keyed by the video URL 3 seconds later.
 */
package com.welvavia.feedly;

import android.net.Uri;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.streets.Task;
import com.welvavia.feedly.utils.Locker;
import com.welvavia.feedly.utils.Logger;

import java.util.Map;

class VideoPlayerTask extends Task<VideoMeta> {
	final Locker locker = Locker.sInstance;
	final Logger fLog = Logger.getLogger(getClass().getSimpleName());
	final String fVideoURL;
	final Map<String,String> fDocumentInfo;
	final VideoPlayers fPlayer;

	VideoPlayerTask(String videoURL, Map<String, String> doc, VideoPlayers p) {
		fVideoURL=videoURL;
		fDocumentInfo=doc;
		fPlayer=p;
	};

	// returned from the video meta fetcher
	public void finished(Reply<VideoMeta> ctx) {
		// The data is read before the status is checked, but it is only dereferenced on the
		// success path.
		VideoMeta meta=ctx.getData();

		if (ctx.getStatus() == 0) {
			boolean bHaveStreamURL=(meta.getVideoURL() != null);
			fLog.i("Setting stream URL: " + meta.getVideoURL());
			if("youtube".equals(meta.getSource())){
				fPlayer.handleYoutubeStream(meta,true);
			}
			else if(bHaveStreamURL) {
				VideoView video=null;				
				Uri uri=Uri.parse(meta.getVideoURL());

				AudioService service=Streets.getInstance().getAudioService();
				// If the audio service is null, audio-only streams fall through to the VideoView
				// path.
				if(meta.isAudioOnly()&&service!=null){
					fLog.i("Playing an audio only stream from: "+meta.getVideoURL());
					service.setLocation(uri);
					service.setTitle(fDocumentInfo.get("title"));
					service.setSource(fDocumentInfo.get("originTitle"));
					service.startPlaying();
				}
				else {
					video = new VideoView(fPlayer.getContext());
					video.setVideoURI(uri);
					MediaController mediaController = new MediaController(fPlayer.getContext());
					video.setMediaController(mediaController);			
					fPlayer.playVideo(video, null);
				}
			} 
			else {
				Sign.showError("Cannot play video - no stream.");
			}
		}
		else {
			Sign.showError("Cannot play the video " + fVideoURL);
		}
		// release the lock on this video URL after a short delay
		new Handler().postDelayed(new Runnable(){
			public void run(){
				locker.unlock(fVideoURL);
			}
		},3000);
	}
}
