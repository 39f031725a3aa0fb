/*
 * Serializable holder that carries a widget ID, a previous last-refreshed time and an
 * auto-transition flag together as one object, with a plain getter and setter for each field.
 */
package com.welvavia.feedly.widget;

import java.io.Serializable;

public class EntriesDownloadExtra implements Serializable {

    private int fWidgetId;
    private long fPrevLastRefreshed;
    private boolean fAutoTransition;

    public int getWidgetId() {
        return fWidgetId;
    }

    public void setWidgetId(int widgetId) {
        fWidgetId = widgetId;
    }

    public long getPrevLastRefreshed() {
        return fPrevLastRefreshed;
    }

    public void setPrevLastRefreshed(long prevLastRefreshed) {
        fPrevLastRefreshed = prevLastRefreshed;
    }

    public boolean getAutoTransition() {
        return fAutoTransition;
    }

    public void setAutoTransition(boolean autoTransition) {
        fAutoTransition = autoTransition;
    }

}
