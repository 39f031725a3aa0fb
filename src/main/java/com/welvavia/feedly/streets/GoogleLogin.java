/*
 * Drives Google sign-in for the bound activity and passes the chosen account to waiting callers.
 * askConnect builds the client on first use, queues the caller's reply, and then either shows the
 * account picker or connects. onConnected, onConnectionFailed and onActivityResult carry the flow
 * through error resolution and the picker. mLastErrorCode stops a repeating connection error.
 * mHasClearedDefault makes each sign-in clear the default account and reconnect before the picker
 * appears.
 */
package com.welvavia.feedly.streets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.welvavia.feedly.Sign;
import com.welvavia.feedly.utils.ILog;
import com.welvavia.feedly.utils.Logger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in on top of GoogleApiClient. Each askConnect queues a Reply; the RC_SIGN_IN
 * activity result completes every queued Reply, and a failed or cancelled connection completes
 * them with no account.
 */
public class GoogleLogin extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private GoogleApiClient mGoogleClient;
    private ProgressDialog mConnectionProgressDialog;
    private static final int RC_SIGN_IN = 9001;
    private boolean mHasClearedDefault = false;
    private final ILog mLog = Logger.getILog(getClass());
	/**
	 * -1000 marks that no error has been seen since the last askConnect; onConnectionFailed
	 * compares against it to spot a repeat.
	 */
	private int mLastErrorCode = -1000;


    void makeClient() {
        // The client and progress dialog are built once and reused until logout drops the client.
        if (mGoogleClient != null) {
        	mLog.info("client already there defined");
        	return;
        }
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .build();
        mGoogleClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Progress dialog shown while connecting and signing in.
        mConnectionProgressDialog = new ProgressDialog(getContext());
    }


    public void askConnect(INotify<GoogleSignInAccount> fNotify) {
    	mLastErrorCode = -1000;
    	makeClient();
    	
    	Reply<GoogleSignInAccount> reply = new Reply<GoogleSignInAccount>(); 
    	// The reply and its listener are in place before the client is touched, so whichever
    	// callback ends the flow can answer it.
    	queue(reply);
    	reply.setNotify(fNotify);
    	
        if (mGoogleClient.isConnected()) {
            // go select account
            launchSignInIntent();            
        } else if (mGoogleClient.isConnecting()) {
        	// do nothing
        } else { 
        	mConnectionProgressDialog.setMessage("Connecting ...");
            mConnectionProgressDialog.show();
            mGoogleClient.connect();
        }
    }
    
	@Override public void onConnectionFailed(ConnectionResult result) {
		// The same error code twice in a row with no askConnect in between means resolution did
		// not help, so the flow stops and all waiting callers get null.
		if (mLastErrorCode == result.getErrorCode()) {
			mLog.err("we seem to be in a loop: %d", result.getErrorCode());
			Sign.showError("Error loop:" + result.getErrorCode());
			if (mConnectionProgressDialog.isShowing()) {
				mConnectionProgressDialog.dismiss();
			}
			replyAll(null);
			return;
		}
		mLastErrorCode = result.getErrorCode();
        mLog.err("connection failed: %d", result.getErrorCode());
        if (result.hasResolution()) {
            try {
                mLog.info("connection result has resolution,  will startResolution");
                // The outcome comes back through onActivityResult under REQUEST_CODE_RESOLVE_ERR,
                // which Streets forwards to its services.
                result.startResolutionForResult(getContext(), REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
            	String msg = exMsg(e);
            	mLog.err(" SendIntentException: %s", msg, e);
                Sign.showError("Connection failed:" + msg);
                // Try connecting again
                mGoogleClient.connect();
                return;
            }
            mLog.info("connection result had resolution, we had resolved it OK");
        } else {
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }
            mLog.warn("Connection cancelled, hiding progress dialog ...");
            mLog.warn("Error message" + result.getErrorMessage());
            replyAll(null);
        }
    }   

	
     @Override
     public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    	 
    	mLog.info("on activity result: requestCode=%d  responseCode=%d", requestCode, responseCode);
    	 
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }
            // Reconnects only if the user completed the resolution. Otherwise the dialog closes
            // and the queued replies are answered with no account.
            if (responseCode == Activity.RESULT_OK) {
                mGoogleClient.connect();
            } else {
                replyAll(null);
            }
        } else if (requestCode == RC_SIGN_IN) {
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }
            // The account is null when sign-in did not succeed, so replyAll then reports a failure
            // to every caller.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            mLog.info("handleSignInResult:" + result.isSuccess() + " status " + result.getStatus());
            
            replyAll(result.getSignInAccount());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    	// The first call only clears the default account and reconnects; the second onConnected
    	// shows the picker.
    	launchSignInIntent();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mLog.err("Connection suspended: %d", cause);
    }

    private void launchSignInIntent() {
    	// Two-step toggle: the first call sets the flag, clears the default account and returns.
    	// The reconnect's onConnected reaches the intent and resets the flag for the next sign-in.
    	if (!mHasClearedDefault) {
    		mHasClearedDefault = true;
    		mGoogleClient.clearDefaultAccountAndReconnect();
    		return;
    	}
    	mConnectionProgressDialog.setMessage("Signing in...");
    	Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleClient);
    	// Started on the bound activity; the result reaches onActivityResult with RC_SIGN_IN.
    	getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
    	mHasClearedDefault = false;
    }
    
    public void disconnect() {
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
        }
    }

    public void logout() {
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            // The disconnect and the dropping of the client wait for the sign-out result, so the
            // next askConnect builds a fresh client.
            Auth.GoogleSignInApi.signOut(mGoogleClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    mGoogleClient.disconnect();
                    mGoogleClient = null;
                }
            });
        }
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {
    	// Stopping the activity disconnects the client, and the next askConnect connects it again.
    	disconnect();
    }
    
	@Override public void clearSession() {
		super.clearSession();
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
        }
	}
   
    
    /**
     * Prefers the exception message and falls back to toString when the message is null.
     */
    String exMsg(Throwable t) {
    	if (t == null) return "No exception";
    	String err = t.getMessage();    	
    	return err == null ? t.toString() : err;
    }
}
