/*
 * Passes each message straight to the Android log at the matching priority, all under the one
 * shared tag, so the app's output can be filtered together in logcat.
 */
package com.galrolia.trackpad.client.util;

import android.util.Log;

import com.galrolia.trackpad.shared.ILogger;

/**
 * Android implementation of ILogger
 */
public class AndroidLogger implements ILogger {
    private static final String TAG = "xx";

    @Override
    public void verbose(String message) {
        Log.v(TAG, message);
    }

    @Override
    public void debug(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void info(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void warning(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, message);
    }
}
