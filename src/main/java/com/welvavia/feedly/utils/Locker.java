/*
 * Keeps one shared, synchronized table of named command flags; a name counts as locked only after
 * lock and before the next unlock.
 */
package com.welvavia.feedly.utils;

import java.util.HashMap;
import java.util.Map;

public class Locker {

    public static final Locker sInstance = new Locker();

    final Map<String, Boolean> fLocks = new HashMap<>(8, 0.85f);

    public synchronized boolean isLocked(String cmd) {
        Boolean locked = fLocks.get(cmd);
        // Names never passed to lock count as unlocked.
        return locked != null && locked.booleanValue();
    }

    public synchronized void lock(String cmd) {
        fLocks.put(cmd, Boolean.TRUE);
    }

    public synchronized void unlock(String cmd) {
        fLocks.put(cmd, Boolean.FALSE);
    }

}
