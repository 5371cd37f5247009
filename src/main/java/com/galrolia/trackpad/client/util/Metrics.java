/*
 * Each method has an empty body, so calls that record events, mark a dry run or track activity
 * start and stop compile and run but record nothing.
 */
package com.galrolia.trackpad.client.util;

import android.app.Activity;

/**
 * No-op metrics stubs.
 */
public class Metrics {

    public static void setDryRunTrue() {
    }

    public static void event(String category, String action, String label, Long value) {
    }

    public static void event(String category, String action, String label) {
    }

    public static void event(String category, String action) {
    }

    public static void activityStart(Activity activity) {
    }

    public static void activityStop(Activity activity) {
    }
}
