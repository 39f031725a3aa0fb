/*
 * Keeps a shared list of observer/aspect pairs and calls every observer whose aspect matches when
 * a notification is posted. Registering builds a pair and adds it only if no equal pair is
 * present. Removing builds an equal pair to find the stored one.
 */
package com.welvavia.feedly.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches notifications to observers registered for an aspect.
 */
public class NotificationCenter {

    public static final NotificationCenter sInstance = new NotificationCenter();

    final List<Entry> mListeners = new ArrayList<NotificationCenter.Entry>();

    public void registerObserver(IObserver observer, String aspect) {
        Entry entry = new Entry(observer, aspect);
        // Entry equality compares the observer by identity and the aspect by value, so the same
        // observer registered twice for one aspect is stored once.
        if (!mListeners.contains(entry)) {
            mListeners.add(entry);
        }
    }

    public void removeObserver(IObserver observer, String aspect) {
        Entry entry = new Entry(observer, aspect);
        mListeners.remove(entry);
    }

    static Entry[] EMPTY = new Entry[0];

    public void postNotification(Object sender, String aspect, Object... args) {
        // defensive copy to avoid concurrently changing to list when
        // iterating
        Entry[] tmp = mListeners.toArray(EMPTY);
        for (Entry entry : tmp) {
            // Matching is exact string equality, and args are passed through as the same varargs
            // array to every matching observer.
            if (entry.aspect.equals(aspect)) {
                entry.observer.update(sender, aspect, args);
            }
        }
    }

    class Entry {
        final IObserver observer;
        final String aspect;

        @Override
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                if (o == Entry.this)
                    return true;
                Entry ar = (Entry) o;
                if (observer == ar.observer && aspect.equals(ar.aspect)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return observer.hashCode() ^ aspect.hashCode();
        }

        Entry(IObserver o, String a) {
            observer = o;
            aspect = a;
        }
    }
}
