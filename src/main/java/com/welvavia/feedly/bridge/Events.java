/*
 * Shared JSON event payloads that native code sends to web pages through the bridge's onevent and
 * onappevent. Each object is parsed once, when the interface is initialized, and the same instance
 * is reused on every send.
 */
package com.welvavia.feedly.bridge;

import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

/**
 * JSONObjects that are expected to be used more than once, are defined here
 */
public interface Events {
    JSONObject WM_GESTURE_START = Json.parse("{\"type\": \"wmstartgesture\"}");
    JSONObject WM_GESTURE_END = Json.parse("{\"type\": \"wmendgesture\"}");
    /**
     * This and ON_EVENT_HIDDEN share the type "visibility" and differ only in the "visible" value.
     */
    JSONObject ON_EVENT_SHOWN = Json.parse("{ type:\"visibility\", visible: \"visible\" }");
    JSONObject ON_EVENT_HIDDEN = Json.parse("{ type:\"visibility\", visible: \"hidden\" }");
    JSONObject ON_EVENT_WMBEFOREHIDE = Json.parse("{ type:\"wmbeforehide\"}");
    JSONObject ON_EVENT_WMSHOW = Json.parse("{ type:\"wmshow\"}");
    JSONObject ON_EVENT_WMHIDE = Json.parse("{ type:\"wmhide\"}");
    /**
     * Sent by WebController when the Web view reports a highlight; ON_EVENT_MUTE is sent likewise
     * for a mute.
     */
    JSONObject ON_EVENT_HIGHLIGHT = Json.parse("{ type:\"highlight\"}");
    JSONObject ON_EVENT_MUTE = Json.parse("{ type:\"mute\"}");
    /**
     * Both volume events use type "navigate", and the direction field carries "up" or "down".
     */
    JSONObject ON_VOLUME_UP = Json.parse("{ type: \"navigate\", direction: \"up\" }");
    JSONObject ON_VOLUME_DOWN = Json.parse("{ type: \"navigate\", direction: \"down\" }");
    /**
     * Holds the same payload as WebController's own MEMORY_WARNING constant.
     */
    JSONObject MEMORY_WARNING = Json.parse("{type:\"memoryWarning\"}");
    JSONObject DEHYDRATE = Json.parse("{type:\"dehydrate\"}");
    JSONObject PARK = Json.parse("{type: \"park\"}");
    JSONObject FACEBOOK_OPEN = Json.parse("{type: \"facebook\", session: \"open\"}");
}
