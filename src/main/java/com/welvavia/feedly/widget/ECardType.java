/*
 * Card kinds a widget can be set to; FeedlyWidgetData saves them by constant name and reads them
 * back with valueOf.
 */
package com.welvavia.feedly.widget;

public enum ECardType {
    SPLASH,
    MESSAGE,
    ARTICLE,
    REFRESH
}
