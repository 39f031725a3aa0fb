/*
 * Instapaper account service. When the user or password preference changes, it clears the account
 * if both are blank; otherwise it checks them against the Instapaper authenticate API through the
 * request queue. askCheckAuth queues doCheckAuth, which maps the HTTP outcome to a reply status.
 * The task in validatePreferenceChange turns that status into a signed-in message or a fix-it
 * alert.
 */
package com.welvavia.feedly.streets;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.R;
import com.welvavia.feedly.Sign;
import com.welvavia.feedlyremotelib.HttpException;
import com.welvavia.feedlyremotelib.HttpUtil;
import com.welvavia.feedlyremotelib.RemoteRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class Instapaper extends Service {
    private static final String INSTAPAPER_USER_KEY = "feedly_instapaper_user";
    private static final String INSTAPAPER_PASS_KEY = "feedly_instapaper_password";
    static String[] PREF_KEYS = new String[] {INSTAPAPER_USER_KEY, INSTAPAPER_PASS_KEY};

    @Override
    protected String getServiceName() {
        return "Instapaper";
    }


    @Override
    protected String[] myPreferenceKeys() {
        return PREF_KEYS;
    }

    @Override
    protected void validatePreferenceChange() {
        FeedlyPreferences prefs = getPrefs();

        // Only both values blank counts as logging out. A single filled field still triggers an
        // auth check.
        if ("".equals(prefs.getInstapaperPassword()) &&
            "".equals(prefs.getInstapaperUser())) {

            // blank out the accounts
            preferenceChangeClear();

            Sign.showSign(msg(R.string.message_service_logged_out, getServiceName()));
        } else {
            askCheckAuth(new Task<Integer>() {
                @Override
                public void finished(Reply<Integer> ctx) {
                    LOG.i("instapaper auth check =", ctx.getStatusText());
                    // A non-zero status covers bad credentials and server errors; the status text
                    // explains which.
                    if (ctx.getStatus() != 0) {
                        alertFix(msg(R.string.message_instapaper_error, ctx.getStatusText()));
                    } else {
                        Sign.showSign(msg(R.string.message_service_logged_in, getServiceName()));
                        preferenceChangeClear();
                    }
                }
            });
        }
    }

    protected void askCheckAuth(Task<Integer> task, Object ... args) {
        // The reply is bound to the task before queuing. The queued request refers to doCheckAuth
        // by its name.
        final Reply<Integer> reply = new Reply<Integer>(args);
        task.set(reply);
        queue(new AsyncRequest(task, this, "doCheckAuth", reply));
    }

    public final void doCheckAuth(Reply<Integer> reply) throws Exception {
        FeedlyPreferences prefs = getPrefs();
        StringBuilder url = new StringBuilder("https://www.instapaper.com/api/authenticate");
        url.append("?username=").append(URLEncoder.encode(prefs.getInstapaperUser()));
        url.append("&password=").append(URLEncoder.encode(prefs.getInstapaperPassword()));
        RemoteRequest req = Streets.getInstance().newHttpRequest();
        req.setUrl(url.toString());
        // Reply status: 0 for success, 1 for bad credentials (401 or 403), 2 for any other HTTP
        // error, and -1 for a network failure. Example: an HttpException with code 403 gives
        // status 1 and data 403.
        int code = 0;
        try {
            HttpUtil.doRequest(req);
            // A request that throws nothing is treated as HTTP 200.
            code = 200;
        } catch(IOException t) {
            // A network failure sets status -1 and is rethrown, so reply data is not set in that
            // case.
            reply.setStatus(-1);
            reply.setStatusText(t.getLocalizedMessage());
            throw t;
        } catch(HttpException t) {
            code = t.getStatusCode();
        }
        reply.setData(code);
        if (code == 200) {
            reply.setStatus(0);
            reply.setStatusText(msg(R.string.message_service_logged_in, getServiceName()));
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
            // bad credentials, ask again
            reply.setStatusText(msg(R.string.message_service_credentials, getServiceName()));
            reply.setStatus(1);
        } else {
            reply.setStatus(2);
            reply.setStatusText(msg(R.string.message_service_error, getServiceName()));
        }
    }

}
