/*
 * Holds the tag id and the entry ids that EntryTagger applies it to; the tag id may use the
 * "user/-/" shorthand, which EntryTagger expands.
 */
package com.welvavia.feedlyremotelib;

import java.util.Set;

public class EntryTagOptions extends OptionsBase {
    private String fTagId;
    private Set<String> fEntryIds;

    public String getTagId() {
        return fTagId;
    }

    public void setTagId(String tagId) {
        fTagId = tagId;
    }

    public Set<String> getEntryIds() {
        return fEntryIds;
    }

    public void setEntryIds(Set<String> entryIds) {
        fEntryIds = entryIds;
    }
}
