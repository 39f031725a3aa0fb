/*
 * Forwards audio playback requests to the AudioService held by Streets and reports the service's
 * state back to the bridge as a JSON "audio" event. queue loads a new stream and starts it, and
 * the other commands act on whatever the service currently holds.
 */
package com.welvavia.feedly.command;

import android.net.Uri;

import com.welvavia.feedly.AudioService;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class Audio extends Command {


    public void askUpdateAudioStream(Object[] args) {
        String entryId = argAt(args, 0, (String) null);
        String refID = argAt(args, 1, (String) null);
        AudioService audio = Streets.getInstance().getAudioService();
        JSONObject obj = new JSONObject();

        Json.put(obj, "type", "audio");
        // refid is echoed back so the requester can match this event to its request. A null
        // entryId is sent as an empty string.
        Json.put(obj, "refid", refID);
        Json.put(obj, "entryId", (entryId == null) ? "" : entryId);

        // The service adds its own playback fields to the same object before it is sent.
        audio.toJSON(obj);
        getBridge().onevent(obj);
    }

    public void queue(Object[] args) {
        String url = argAt(args, 0, (String) null);
        String entryId = argAt(args, 1, (String) null);
        String title = argAt(args, 2, (String) null);
        String source = argAt(args, 3, (String) null);
        String text = argAt(args, 4, (String) null);
        // Nothing happens without a URL. The metadata is set before startPlaying so it is in place
        // when playback begins.
        if (url != null) {
            AudioService audio = Streets.getInstance().getAudioService();
            audio.setLocation(Uri.parse(url));
            audio.setEntryId(entryId);
            audio.setSource(source);
            audio.setText(text);
            audio.setTitle(title);
            audio.startPlaying();
        }
    }

    public void play(Object[] args) {
        AudioService audio = Streets.getInstance().getAudioService();
        audio.play();
    }

    public void stop(Object[] args) {
        AudioService audio = Streets.getInstance().getAudioService();
        audio.stop();
    }

    public void pause(Object[] args) {
        AudioService audio = Streets.getInstance().getAudioService();
        audio.pause();
    }

    public void forward(Object[] args) {
        // Seconds to skip, with 30 given to argAt as the default; back uses the same default.
        int sec = argAt(args, 0, 30);
        AudioService audio = Streets.getInstance().getAudioService();
        audio.forward(sec);
    }

    public void back(Object[] args) {
        int sec = argAt(args, 0, 30);
        AudioService audio = Streets.getInstance().getAudioService();
        audio.back(sec);
    }
}
