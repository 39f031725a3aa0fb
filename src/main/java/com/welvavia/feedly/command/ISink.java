/*
 * Callback contract through which a sink receives one JSON object message.
 */
package com.welvavia.feedly.command;

import org.json.JSONObject;

public interface ISink {
	
	void onSinkMessage(JSONObject data);
	
}
