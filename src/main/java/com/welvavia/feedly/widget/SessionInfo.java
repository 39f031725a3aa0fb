package com.welvavia.feedly.widget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session the web UI stores under RemoteViewUtils.PREF_SESSION. A renewed access token is kept
 * in this object only.
 */
public class SessionInfo {
    private String fFeedlyId;
    private String fRefreshToken;
    private String fAccessToken;
    private String fPlan;

    /**
     * Absent keys read as null. Malformed JSON is rethrown unchecked.
     */
    public static SessionInfo fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            SessionInfo info = new SessionInfo();
            info.fFeedlyId = obj.optString("feedlyId", null);
            info.fRefreshToken = obj.optString("feedlyRefreshToken", null);
            info.fAccessToken = obj.optString("feedlyToken", null);
            info.fPlan = obj.optString("plan", null);
            return info;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getFeedlyId() {
        return fFeedlyId;
    }

    public String getRefreshToken() {
        return fRefreshToken;
    }

    public String getAccessToken() {
        return fAccessToken;
    }

    public void setAccessToken(String accessToken) {
        fAccessToken = accessToken;
    }

    public boolean isBusinessPlan() {
        return "business".equals(fPlan);
    }
}
