/*
 * Turns direct http or https links to .mp3 files into metadata marked audio-only. The name "audio"
 * selects the formatter's template.
 */
package com.welvavia.feedly.streets;

import android.net.Uri;

import com.welvavia.feedly.Utils;
import com.welvavia.feedly.model.VideoMeta;

/**
 * audio that is just from a URL
 *
 */
class AudioResolver extends Service implements IVideoStreamResolver {

    public AudioResolver() {}

    @Override
    public String getName() {
        return "audio";
    }

    @Override
    public boolean canFindVideoMeta() {
        return false;
    }

    @Override
    public VideoMeta getVideoMeta(String uri) {
        try {
            Uri u = Uri.parse(uri);
            // The scheme must contain "http". A URI without a scheme makes getScheme() return
            // null, and the catch below turns that exception into null.
            if (u.getScheme().indexOf("http") < 0) {
                // cannot be local or rtsp or anything
                return null;
            }
            VideoMeta vm = new VideoMeta();
            String path = u.getPath();
            // Only paths ending in .mp3 are accepted. The URL is both stream URL and id, and
            // optional width and height query parameters are copied.
            if (path.endsWith(".mp3")) {
                vm.setIsAudioOnly(true);
                vm.setVideoURL(uri);
                vm.setVideoId(uri);
                vm.setWidth(Utils.parseInt(u.getQueryParameter("width"), 10, -1));
                vm.setHeight(Utils.parseInt(u.getQueryParameter("height"), 10, -1));
            } else {
                return null;
            }


            return vm;
        } catch (Throwable t) {
                return null;
        }
    }

    @Override
    public void askVideoMeta(String videoID, Task<VideoMeta> task, Object ... ctx) {
        // Completes synchronously with status 0, the id as URL and the audio-only flag set.
        Reply<VideoMeta> reply = new Reply<VideoMeta>(ctx);
        task.set(reply);

        VideoMeta vm = new VideoMeta();
        vm.setVideoURL(videoID);
        vm.setIsAudioOnly(true);
        reply.setStatus(0);
        reply.setData(vm);
        task.finished(reply);
    }
}
