/*
 * Declares a generic check of whether a given item counts as enabled.
 */
package com.welvavia.feedly.utils;

public interface IEnabled {
    <T> boolean isEnabled(T t);
}
