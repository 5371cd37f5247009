/*
 * Callback contract for received datagram bytes and for receive failures.
 */
package com.galrolia.trackpad.shared;

public interface IInHandler {
    void onReceived(byte[] data);
    void onError(Exception e);
}
