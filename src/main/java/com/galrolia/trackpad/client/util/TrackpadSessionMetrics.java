/*
 * Keeps counters for one trackpad session in static fields shared across the process, which
 * callers increment directly. start resets them and the clock, and makeInfoString joins them into
 * one summary line.
 */
package com.galrolia.trackpad.client.util;

public class TrackpadSessionMetrics {

    public static int numMoveStarts;
    public static int numDragStarts;
    public static int numClicks;
    public static int numRightClicks;
    public static int numScrollStarts;
    public static int numHostNotResponding;
    public static int numLostConn;

    private static long _startTime;

    /**
     * Call this before reading elapsed time. Until then _startTime is 0, so secondsElapsed counts
     * from the epoch.
     */
    public static void start() {
        numMoveStarts = 0;
        numDragStarts = 0;
        numClicks = 0;
        numRightClicks = 0;
        numScrollStarts = 0;
        numHostNotResponding = 0;
        numLostConn = 0;
        _startTime = System.currentTimeMillis();
    }

    public static long secondsElapsed() {
        // Integer division truncates, so 1999 ms elapsed gives 1 second.
        return (System.currentTimeMillis() - _startTime) / 1000;
    }

    public static String makeInfoString() {
       String s = "numMoveStarts: " + numMoveStarts;
       s += " | numDragStarts: " + numDragStarts;
       s+= " | numClicks: "+ numClicks;
       s += " | numRightClicks: " + numRightClicks;
       s += " | numScrollStarts: " + numScrollStarts;
       s += " | numHostNotResponding: " + numHostNotResponding;
       s += " | numLostConn: " + numLostConn;
       s += " | elapsedSeconds: " + secondsElapsed();
       return s;
    }
}
