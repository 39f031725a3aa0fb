/*
 * Holds a widget id and an entry id together as one Serializable value. The fields are set through
 * plain setters and default to 0 and null.
 */
package com.welvavia.feedly.widget;

import java.io.Serializable;

public class ImageDownloadExtra implements Serializable {
    private int fWidgetId;
    private String fEntryId;

    public int getWidgetId() {
        return fWidgetId;
    }
    
    public void setWidgetId(int widgetId) {
        fWidgetId = widgetId;
    }
    
    public String getEntryId() {
        return fEntryId;
    }
    
    public void setEntryId(String entryId) {
        fEntryId = entryId;
    }
}
