/*
 * Callback for a background request that holds the Reply it will be finished with. invoke wraps a
 * callback name in a Runnable, so started, progress or finished can be run on another thread, for
 * example through Service.ui. Names other than these three do nothing, and "progress" expects an
 * Integer as its first value.
 */
package com.welvavia.feedly.streets;

public abstract class Task<OBJECT> {
    Reply<OBJECT> fData;

    public void started() {};
    public void progress(int progress) {};
    abstract public void finished(Reply<OBJECT> ctx);

    public Reply<OBJECT> get() {
        return fData;
    }

    public void set(Reply<OBJECT> data) {
        fData = data;
    }

    public Runnable invoke(String method, Object... params) {
        return new Invocation(method, params);
    }

    class Invocation implements Runnable {
        final String method;
        final Object[] params;
        Invocation(String method, Object... params) {
            this.method = method;
            this.params = params;
        }
        public void run() {
            if ("started".equals(method)) {
                started();
            } else if ("finished".equals(method)) {
                // finished receives the Reply given to set(), or null if set was never called.
                finished(get());
            } else if ("progress".equals(method)) {
                progress((Integer) params[0]);
            }
        }
    }
}
