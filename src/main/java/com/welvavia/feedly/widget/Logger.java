package com.welvavia.feedly.widget;

import android.util.Log;

/**
 * Tagged logger over android.util.Log. Each call joins its arguments into one message; a trailing
 * Throwable is logged as the exception of that message. Nothing is logged while sEnabled is false.
 */
public class Logger {
    public static boolean sEnabled = true;

    private final String fTag;

    private Logger(String tag) {
        fTag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void v(Object... args) {
        log(Log.VERBOSE, args);
    }

    public void d(Object... args) {
        log(Log.DEBUG, args);
    }

    public void i(Object... args) {
        log(Log.INFO, args);
    }

    public void w(Object... args) {
        log(Log.WARN, args);
    }

    public void e(Object... args) {
        log(Log.ERROR, args);
    }

    private void log(int priority, Object... args) {
        if (!sEnabled) {
            return;
        }
        int count = args.length;
        Throwable error = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            error = (Throwable) args[--count];
        }
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < count; i++) {
            msg.append(args[i]);
        }
        if (error != null) {
            msg.append('\n').append(Log.getStackTraceString(error));
        }
        Log.println(priority, fTag, msg.toString());
    }
}
