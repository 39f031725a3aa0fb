/*
 * Contract for running script in a page and sending native events to it.
 */
package com.welvavia.feedly.bridge;

import org.json.JSONObject;

public interface IBridge {

    void setupBridge();

    Object eval(String statement);

    void exec(String statements);

     void onevent(JSONObject event);

    void onappevent(JSONObject event);

    void exec(String method, Object value);

}
