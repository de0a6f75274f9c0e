package com.parse;

/**
 * Robolectric makes a new Application, which starts Parse again, for every test in one JVM:
 * this undoes the last start.
 */
public class ParseReset {
    public static void reset() {
        if (Parse.eventuallyQueue != null) {
            Parse.eventuallyQueue.pause();
            Parse.eventuallyQueue = null;
        }
        Parse.destroy();
    }
}
