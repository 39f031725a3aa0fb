package com.welvavia.feedly.streets;

import android.content.Intent;
import android.net.http.AndroidHttpClient;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.IConstants;
import com.welvavia.feedly.Main;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.widget.RemoteRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class whose job is to provide a set of wrapper/services for 
 * accessing the streets.
 */
public class Streets implements IConstants {

	/** our facebook app id */
	public static String FB_APP_ID = "YOUR_FB_APP_ID";

	final Main fMain;
	
	/** logging */
	private final static Logger sLog = Logger.getLogger("streets");
	
	/** The user's owner Id */
	private String fUser;
	
	/** our authenticated google login */
	GoogleLogin googleLogin;
	
	/** to keep track of initialized services */
	final List<Service> mServices = new ArrayList<Service>();
	
    /** the singleton instance */
    private static Streets instance;
    
    private final FeedlyPreferences prefs;

	/**
	 * Each construction replaces the static instance, so getInstance returns the most recent one.
	 */
	public Streets(Main feedlyMainAct) {
		fMain = feedlyMainAct;
		instance = this;
		
		prefs = FeedlyPreferences.INSTANCE;
		
		// GoogleLogin is the only service registered. Every init, lifecycle and result call below
		// fans out to it.
		mServices.add(getGoogleLogin());
	}
	
    public static Streets getInstance() {
    	return instance;
    }
	
	public void init() {
		for (Service s : mServices) {
			s.init();
		}
	}
	
	public void uninit() {
		for (Service s : mServices) {
			s.uninit();
		}
	}
	
	public void preferencesMayHaveChanged() {
		for (Service s : mServices) {
			s.preferencesMayHaveChanged();
		}
	}

    public void load() {
    }

	public void clearSession() {
		for (Service s : mServices) {
			s.clearSession();
		}
		
	}
	
	
	/**
	 * Create a GET request with short timeouts and string output.
	 * @return the new request
	 */
	public RemoteRequest newHttpRequest() {

		// Timeouts are in milliseconds: 3 s to connect, 5 s to read.
		RemoteRequest hreq = new RemoteRequest();
		hreq.setMethod(RemoteRequest.EMethod.GET);
		hreq.setConnectTimeout(3000);
		hreq.setReadTimeout(5000);
		hreq.setOutputFormat(RemoteRequest.EOutputFormat.STRING);
		
		return hreq;
	}

	/**
	 * Create an HTTP client for a service's own requests; the caller closes it.
	 * @return the new client
	 */
	public AndroidHttpClient newHttpClient() {
		return AndroidHttpClient.newInstance(fMain.getPackageName() + " (Linux; Android)");
	}
	
	/**
	 * @return the singleton google login object
	 */
	public GoogleLogin getGoogleLogin() {
		// Created lazily and bound to the main activity, which starts the sign-in intents and
		// receives their results.
		if (googleLogin == null) {
			googleLogin = new GoogleLogin();
			googleLogin.setContext(fMain);
		}
		return googleLogin;
	}
	

    /**
     * Every service sees every result and filters it by its own request codes.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    	for (Service s : mServices) {
    		s.onActivityResult(requestCode, responseCode, data);
    	}    	
    }

    public void onStart() {
    	for (Service s : mServices) {
    		s.onStart();
    	}
    }
    public void onStop() {
    	for (Service s : mServices) {
    		s.onStop();
    	}
    }

	public void onUserIdentified(String user) {
		fUser = user;
	}

	public String getUser() {
		return fUser;
	}

	public void logout() {
	}

}
