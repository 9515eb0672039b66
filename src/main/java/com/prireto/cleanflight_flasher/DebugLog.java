/*
 * Gives the code one fixed set of logging calls, one per level, each taking a tag and a message.
 */
package com.prireto.cleanflight_flasher;

// All logging methods are no-ops.
public class DebugLog {
    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void warning(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

    public static void verbose(String tag, String msg) {
    }
}
