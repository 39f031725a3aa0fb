/*
 * A Service subclass that exposes askLikeArticle, which takes a URL, a Task and context values.
 */
package com.welvavia.feedly.streets;

import org.json.JSONObject;

public class Reader extends Service {
    public Reader() {}

    public void askLikeArticle(String url, Task<JSONObject> task, Object... ctx) {
    }
}
