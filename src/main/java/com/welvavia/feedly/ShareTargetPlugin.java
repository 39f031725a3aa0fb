/*
 * Forwards content shared into the app to the web layer. When a new intent with the send action
 * arrives, every extra is copied into a JSON object and emitted as an appContentShare event under
 * "extras".
 */
package com.welvavia.feedly;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

    private static final String EVENT_CONTENT_SHARE = "appContentShare";

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);

        // Intents with other actions get only the base handling.
        if (!Intent.ACTION_SEND.equals(intent.getAction()))
            return;

        Bundle extras = intent.getExtras();
        JSObject extrasObj = new JSObject();
        for (String key : extras.keySet()) {
            extrasObj.put(key, extras.get(key));
        }

        JSObject ret = new JSObject();
        ret.put("extras", extrasObj);
        // Retained so listeners registered later still receive the share
        notifyListeners(EVENT_CONTENT_SHARE, ret, true);
    }
}
