/*
 * Drives Google sign-in through a GoogleApiClient and answers queued replies with the signed-in
 * account. askConnect builds the client once and queues a reply. It then either launches the
 * sign-in activity at once or connects first, and onConnected launches it after connecting.
 * Results come back through onActivityResult: RC_SIGN_IN answers every queued reply with the
 * account, while REQUEST_CODE_RESOLVE_ERR follows a resolution started in onConnectionFailed. A
 * failure repeating the previous error code ends the attempt with a null account.
 */
package com.welvavia.feedly.streets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;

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
 * Google sign-in through the Play services API client.
 */
public class GooglePlus extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private    static final int RC_SIGN_IN = 9001;

    private    final static int REQUEST_CODE_RESOLVE_ERR = 9000;

    private    ProgressDialog mConnectionProgressDialog;
    private    GoogleApiClient mGoogleClient;
    /**
     * Previous connection error code. askConnect resets it to this value, so loop detection starts
     * afresh for each request.
     */
    private    int mLastErrorCode = -1000;
    private    final ILog mLog = Logger.getILog(getClass());

    /**
     * Builds the client and progress dialog only once; later calls keep them. logout drops the
     * client, so a new one is built afterwards.
     */
    void makeClient() {
        if (mGoogleClient != null) {
            mLog.info("client already there defined");
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();


        mGoogleClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mConnectionProgressDialog = new ProgressDialog(getContext());
        mConnectionProgressDialog.setMessage("Signing in...");
    }

    /**
     * ask to do a connect to the backend - this will either cause a sign in launch
     * or nothing if already done
     *
     */
    public void askConnect(INotify<GoogleSignInAccount> notify) {
        mLastErrorCode = -1000;
        makeClient();

        // The reply is queued before connecting, so whichever callback ends the flow can answer it
        // with replyAll.
        Reply<GoogleSignInAccount> r = new Reply<GoogleSignInAccount>();
        queue(r);

        r.setNotify(notify);

        // If already connected, the sign-in activity opens straight away. While a connection is in
        // progress nothing new is started, and the queued reply waits for that attempt.
        if (mGoogleClient.isConnected()) {
            mConnectionProgressDialog.setMessage("Getting access token ...");
            launchSignInIntent();
        }
        else if (!mGoogleClient.isConnecting()) {
            mConnectionProgressDialog.setMessage("Connecting ...");
            mConnectionProgressDialog.show();
            mGoogleClient.connect();
        }

    }

    @Override public void
    onConnectionFailed(@NonNull ConnectionResult result) {
        // The same error twice in a row means the last resolution did not help. The attempt stops,
        // and every queued reply gets null.
        if (mLastErrorCode == result.getErrorCode()) {
            mLog.err("we seem to be in a loop: %d", result.getErrorCode());
            Sign.showError("Error loop:"+result.getErrorCode());
            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }
            replyAll(null);
        } else {

            mLastErrorCode = result.getErrorCode();
            mLog.err("connection failed: %d", result.getErrorCode());
            if (result.hasResolution()) {
                mLog.info("connection result has resolution,  will startResolution");
                try {
                        // The resolution activity reports back through onActivityResult with
                        // REQUEST_CODE_RESOLVE_ERR.
                        result.startResolutionForResult(getContext(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    String msg = exMsg(e);
                    mLog.err(" SendIntentException: %s", msg, e);
                    Sign.showError("Connection failed:" + msg);
                    // Unable to resolve, try connecting again
                    mGoogleClient.connect();
                    return;
                }
                mLog.info("connection result had resolution, we had resolved it OK");
            } else {
                // With no resolution available, the attempt ends with null for all queued replies.
                if (mConnectionProgressDialog.isShowing()) {
                    mConnectionProgressDialog.dismiss();
                }

                mLog.warn("Connection cancelled, hiding progress dialog ...");
                mLog.warn("Error message"+result.getErrorMessage());
                replyAll(null);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        mLog.info("on activity result: requestCode=%d  responseCode=%d", requestCode, responseCode);
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            if (mConnectionProgressDialog.isShowing())
                mConnectionProgressDialog.dismiss();

            // The client reconnects only if the user completed the resolution. Otherwise the
            // queued replies are answered with no account.
            if (responseCode == Activity.RESULT_OK)
                mGoogleClient.connect();
            else
                replyAll(null);
        } else if (requestCode == RC_SIGN_IN) {

            if (mConnectionProgressDialog.isShowing()) {
                mConnectionProgressDialog.dismiss();
            }

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            mLog.info("handleSignInResult:" + result.isSuccess()+" status "+result.getStatus());

            // Every queued reply is answered. On a failed sign-in the account, and so the reply
            // data, is null.
            replyAll(result.getSignInAccount());
        }
    }

    @Override public void onConnected(Bundle connectionHint) {
        mLog.info("Google client connected, lauching sign in intent");
        mConnectionProgressDialog.setMessage("Signing in...");
        launchSignInIntent();
    }

    @Override public void onConnectionSuspended(int cause) {
        mLog.err("Connection suspended: %d", cause);
    }


    private void launchSignInIntent() {
        // The sign-in activity's result arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleClient);
        getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onDisconnected() {
        mLog.warn("G+ disconnected ...");
    }


    public void disconnect() {
        // Disconnects but keeps the client, so a later connect reuses it. onStop and clearSession
        // do the same.
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
        }
    }

    public void logout() {
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            // Sign-out is asynchronous. Only its callback disconnects and drops the client, so
            // makeClient builds a fresh one next time.
            Auth.GoogleSignInApi.signOut(mGoogleClient).setResultCallback(
                    new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        mGoogleClient.disconnect();
                        mGoogleClient = null;
                    }
                });
        }
    }

    protected void connect() {
        makeClient();
        mGoogleClient.connect();
    }

    @Override
    public void onStart() {
    }

    @Override public void onStop() {
        disconnect();
    }

    /**
     * Resets the session state and disconnects the Google client if connected.
     */
    @Override
    public void clearSession() {
        super.clearSession();
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
        }
    }


    /**
     * Text for logs and error signs: the exception message, else its toString(), or "No exception"
     * for null.
     */
    String exMsg(Throwable t) {
        String msg;
        if (t == null) {
            msg = "No exception";
        } else {
            msg = t.getMessage();
            if (msg == null) {
                msg = t.toString();
            }
        }
        return msg;
    }
}
