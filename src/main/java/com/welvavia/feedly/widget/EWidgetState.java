package com.welvavia.feedly.widget;

/**
 * What the widget's last download left behind. Stored by name in widget preferences and read back
 * with valueOf.
 */
public enum EWidgetState {
    ENTRIES_DOWNLOADING,
    DATA_LOADED,
    DOWNLOAD_FAILURE,
    ACCOUNT_MISSING,
    AUTH_TOKEN_FAILURE
}
