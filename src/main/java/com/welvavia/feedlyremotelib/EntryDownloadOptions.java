/*
 * Carries the inputs EntryDownloader reads on top of the inherited session, SSL and category
 * settings: the stream to load, the page size, the mixes-or-streams choice, the unread filter, and
 * an optional payload returned with the result broadcast.
 */
package com.welvavia.feedlyremotelib;

import java.io.Serializable;

public class EntryDownloadOptions extends OptionsBase {
    private String fStreamId;
    private int fCount;
    /**
     * True selects the "mixes" endpoint instead of "streams"; both this and fUnreadOnly start out
     * true.
     */
    private boolean fMix = true;
    private boolean fUnreadOnly = true;
    private Serializable fExtra;

    public int getCount() {
        return fCount;
    }

    public void setCount(int count) {
        fCount = count;
    }

    public String getStreamId() {
        return fStreamId;
    }

    public void setStreamId(String streamId) {
        fStreamId = streamId;
    }

    public boolean getMix() {
        return fMix;
    }

    public void setMix(boolean mix) {
        fMix = mix;
    }

    public boolean getUnreadOnly() {
        return fUnreadOnly;
    }

    public void setUnreadOnly(boolean unreadOnly) {
        fUnreadOnly = unreadOnly;
    }

    public Serializable getExtra() {
        return fExtra;
    }

    public void setExtra(Serializable extra) {
        fExtra = extra;
    }
}
