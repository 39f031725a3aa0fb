/*
 * Turns direct http or https links to .mp4 or .m4v files into video metadata. The name "video"
 * selects the formatter's template.
 */
package com.welvavia.feedly.streets;

import android.net.Uri;

import com.welvavia.feedly.Utils;
import com.welvavia.feedly.model.VideoMeta;

/**
 * videos that are just from a URL
 *
 */
class AVResolver extends Service implements IVideoStreamResolver {

    public AVResolver() {}

    @Override
    public String getName() {
        return "video";
    }

    @Override
    public boolean canFindVideoMeta() {
        return false;
    }

    @Override
    public VideoMeta getVideoMeta(String uri) {
        try {
            Uri u = Uri.parse(uri);
            // The scheme must contain "http". If the URI has no scheme, getScheme() returns null,
            // and the catch below turns the resulting exception into null.
            if (u.getScheme().indexOf("http") < 0) {
                // cannot be local or rtsp or anything
                return null;
            }
            VideoMeta vm = new VideoMeta();
            String path = u.getPath();
            // The URL serves as both stream URL and id. Width and height come from optional query
            // parameters, e.g. ?width=640 gives width 640.
            if (path.endsWith(".mp4") || path.endsWith(".m4v")) {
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
        // Completes synchronously: the reply is attached to the task, filled with status 0 and the
        // id as URL, then delivered before returning.
        Reply<VideoMeta> reply = new Reply<VideoMeta>(ctx);
        task.set(reply);

        VideoMeta vm = new VideoMeta();
        vm.setVideoURL(videoID);
        reply.setStatus(0);
        reply.setData(vm);
        task.finished(reply);
    }
}
