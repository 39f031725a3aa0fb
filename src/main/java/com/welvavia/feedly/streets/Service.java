package com.welvavia.feedly.streets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for all the services.  Services are objects which provide a
 * service interface (an api) to the objects within this application.  A
 * service is associated with a context (Activity) and can be "online" or
 * "offline" (= active or inactive).  Replies can be queued on the service
 * and collected later for delivery to a listener.
 */
public class Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	// to avoid null checking -- leave as is
	private final static Reply<?>[] EMPTY_REPLIES = new Reply<?>[] {} ;
	
	final Logger LOG = Logger.getLogger(getClass());
	
	/** The context in use for this service */
	private Activity fCtx;
	
	/** The list of queued replies. */
	private List<Reply<?>> mQueuedReplies;
	
	/** true if this service is "online" */
	private boolean mbAvailable;
	
	private int mConfigModCount = 0;
	
	protected Service() {}
	
	/**
	 * Set the context (activity) this service is bound to.
	 * @param act the new context, or null.
	 */
	public void setContext(Activity act) {
		fCtx = act;
	}
	
	/**
	 * Marks the service online, subscribes to preference changes and forgets earlier changes. Pair
	 * it with uninit so the listener is removed.
	 */
	public void init() {
		mbAvailable = true;
		getPrefs().registerListener(this);
		mConfigModCount = 0;
	}
	
	public void uninit() {
		mbAvailable = false;
		getPrefs().unregisterListener(this);
	}
	
	public boolean isAvailable() {
		return mbAvailable;
	}
	
	/**
	 * Called when one of the preferences this service watches is changed.
	 * @param id the preference ID that is different.
	 */
	protected void preferenceDidChange(final String id) {
		// Counts watched changes since the last clear. preferencesMayHaveChanged acts only while
		// this is above 0.
		mConfigModCount++;
		LOG.i("preference ", id, " was changed: ", mConfigModCount);
	}
	
	protected boolean hasChangedPreference() {
		return mConfigModCount > 0;
	}
	
	/**
	 * Convenience method to return the preferences object.
	 * @return the singleton preferences wrapper.
	 */
	public FeedlyPreferences getPrefs() {
		return FeedlyPreferences.INSTANCE;
	}
	
	/**
	 * Returns the bound activity, not the application object. It is null until setContext.
	 */
	public Context getApplicationContext() {
		return fCtx;
	}
	
	/**
	 * Return the context, being the bound activity of this service
	 * @return the bound activity
	 */
	protected Activity getContext() {
		return fCtx;
	}
	
	/**
	 * Queue the given runnable for execution on the worker thread.
	 * @param task the runnable
	 */
	protected void queue(Runnable task) {
		Tasker.getInstance().execute(task);
	}
	
	protected void queue(Reply<?> reply) {
		// Created lazily on the first queued reply.
		if (mQueuedReplies == null) mQueuedReplies = new ArrayList<Reply<?>>(4);
		mQueuedReplies.add(reply);
	}
	
	/**
	 * Drains the queue: returns a snapshot and empties the list. When nothing is queued it returns
	 * the shared zero-length array.
	 */
	protected Reply<?>[] queuedReplies() {
		if (mQueuedReplies == null || mQueuedReplies.size() == 0) {
			return EMPTY_REPLIES;
		} else {
			Reply<?>[] replies = mQueuedReplies.toArray(EMPTY_REPLIES);
			mQueuedReplies.clear();
			return replies;
		}
	}

	/**
	 * Drains the queue and answers every reply in it with the data; null data marks a failure.
	 */
	@SuppressWarnings("unchecked")
	protected <DATA> void replyAll(DATA data) {
		for (Reply<?> queued : queuedReplies()) {
			Reply<DATA> reply = (Reply<DATA>) queued;
			reply.setData(data);
			reply.sendReply();
		}
	}
	
	/**
	 * Default just resets the counter. Subclasses override it to react to the changed preferences.
	 */
	protected void validatePreferenceChange() {
		preferenceChangeClear();
	}
	
	protected void preferenceChangeClear() {
		mConfigModCount = 0;
	}
	
	/**
	 * Does nothing while offline or while no watched preference has changed.
	 */
	public void preferencesMayHaveChanged() {
		if (! isAvailable()) return;
		if (!hasChangedPreference()) {
			return;
		}
		validatePreferenceChange();
	}

	/**
	 * {@inheritDoc}
	 * This implementation calls {@link #preferenceDidChange(String)} when the
	 * key is one of {@link #myPreferenceKeys()}.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The default null means this service watches no keys.
		String[] ids = myPreferenceKeys();
		if (ids == null) return;
		for (String id : ids) {
			if (key.equals(id)) {
				// tell subclasses so they can hook into it, if they have not
				// overriden this method.
				preferenceDidChange(key);
			}
		}
	}

	/**
	 * Return the array of keys of preferences that this object should
	 * be sensitive to.
	 * @return the null or the list of keys that we are interested in.
	 */
	protected String[] myPreferenceKeys() {
		return null;
	}

	/**
	 * Online services may need to subscribe to activity result events, so this
	 * method provides a way to decode incoming activity results and do stuff with it.
	 * The default implementation does nothing.
	 *
	 * @param requestCode result request code
	 * @param responseCode result status code
	 * @param data decoded data
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public void onStart() {}
    public void onStop() {}

	public void clearSession() {}
}
