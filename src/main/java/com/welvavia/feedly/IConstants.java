package com.welvavia.feedly;

public interface IConstants
{
    String HTML_ENCODING = "UTF-8";
    String HTML_MIME_TYPE = "text/html";

    String ASSETS_INDEX_ROOT = "file:///android_asset/www/index.html";

    /**
     * Every extra key below is this prefix plus a suffix, e.g. "com.welvavia.feedly.resource_id".
     * RELOAD keeps its case, giving "com.welvavia.feedly.RELOAD".
     */
    String INTENT_PREFIX = "com.welvavia.feedly.";

    /**
     * The resource id.
     */
    String INTENT_EXTRA_RESOURCE_ID = INTENT_PREFIX + "resource_id";

    /**
     * The stream id.
     */
    String INTENT_EXTRA_STREAM_ID = INTENT_PREFIX + "stream_id";

    /**
     * The source of intent.
     */
    String INTENT_EXTRA_SOURCE = INTENT_PREFIX + "source";

    /**
     * Reload request.
     */
    String INTENT_EXTRA_RELOAD = INTENT_PREFIX + "RELOAD";

    /**
     * Explicit feedly start specification.
     */
    String INTENT_EXTRA_FEEDLY_START = INTENT_PREFIX + "feedly_start";

}
