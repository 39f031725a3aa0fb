package com.welvavia.feedly.streets;

/**
 * A reply to a remote service call. This encapsulates a reply with an optional 
 * extra context (e.g. the original request, a notification listener etc) and a 
 * payload (the reply data).  The reply has a status which can indicate whether
 * this data is known to be valid or not: -1 means something failed. You can
 * provide additional status text describing this.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class Reply<DATA> {
	
	/** The service-defined status text */
	private String fStatusText;
	
	/** The service-defined status of the payload data */
	private int fStatus = -10;
	
	/** optional notify listener (if the reply should be delivered to a particular listener) */
	private INotify<DATA> fNotify;
	
	/** The received/parsed data */
	private DATA fData;
 	
	/** The received exception data, if any */
	private Throwable fException;
	
	// Caller-supplied context, stored as passed with no copy. A varargs call with no arguments
	// gives an empty array.
	private final Object[] fCtx;

    public Reply(Object... ctx) {
		fCtx = ctx;
	}
	
	// Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment. An index
	// outside the context array throws.
	@SuppressWarnings("unchecked")
	public <T> T get(int i) {
		return (T) fCtx[i];
	}
	
	/**
	 * @return the data placed inside this reply.
	 */
	public DATA getData() {
		return fData;
	}
	
	/**
	 * Set the data for this reply. The status becomes 0 for data, -5 for null.
	 * @param data the data
	 */
	public void setData(DATA data) {
		fData = data;
		// Overwrites any earlier status, including -1 from setThrowable. Status stays -10 until
		// one of the setters runs.
		setStatus(data == null ? -5 : 0);
	}
	
	/**
	 * @return the status for this reply.
	 * @see #setStatus(int)
	 */
	public int getStatus() {
		return fStatus;
	}
	
	/**
	 * Set an integer status code for this reply.  The meaning of a particular
	 * integer value can only be defined within a particular service context.
	 * -1 always indicates a failure.  
	 * @param status the status code.
	 */
	public void setStatus(int status) {
		fStatus = status;
	}
	
	/**
	 * Set a human-readable status text for this reply. 
	 * @param statusText the status text
	 */
	public void setStatusText(String statusText) {
		fStatusText = statusText;
	}
	
	/**
	 * @return status text for this reply.
	 * @see #setStatusText(String)
	 */
	public String getStatusText() {
		return fStatusText;
	}
	
	
	/**
	 * Add the throwable that caused this reply not to be a success. This
	 * also sets the status to -1 (which indicates a failure)
	 * @param t the throwable from the exception
	 */
	public void setThrowable(Throwable t) {
		fException = t;
		// A later setData or setStatus replaces this -1.
		setStatus(-1);
	}
	
	/**
	 * Return the throwable associated with this reply or null if none exists.
	 * @return the throwable or null
	 */
	public Throwable getThrowable() {
		return fException;
	}
	
	public void setNotify(INotify<DATA> notify) {
		fNotify = notify;
	}
	
	public INotify<DATA> getNotify() {
		return fNotify;
	}
	
	// With no listener the reply goes nowhere. Calling this again notifies again.
	public void sendReply() {
		if (fNotify != null) {
			fNotify.notify(this);
		}
	}
	
}
