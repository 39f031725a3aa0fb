/*
 * Declares the callback that receives a sender, an aspect name and optional extra arguments.
 */
package com.welvavia.feedly.utils;

public interface IObserver {
    public void update(Object sender, String aspect, Object ...args);
}
