/*
 * Callback contract for reporting a failure on the sending side.
 */
package com.galrolia.trackpad.shared;

public interface IOutHandler {
    void onError(Exception e);
}
