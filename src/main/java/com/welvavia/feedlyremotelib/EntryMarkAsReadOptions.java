/*
 * Holds the set of entry ids that EntryReadMarker sends to feedly as read.
 */
package com.welvavia.feedlyremotelib;

import java.util.Set;

public class EntryMarkAsReadOptions extends OptionsBase {
    private Set<String> fEntryIds;

    public Set<String> getEntryIds() {
        return fEntryIds;
    }

    public void setEntryIds(Set<String> entryIds) {
        fEntryIds = entryIds;
    }
}
