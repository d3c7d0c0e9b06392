/*
 * Declares four log levels ordered debug, warn, info, crit, and a shared static current level that
 * starts at warn.
 */
package com.dalvetec.mobileapp.utils;

public class L {
    public enum LogLevel {
        debug, warn , info , crit
    };
    public static LogLevel level = LogLevel.warn;

    private static void write(LogLevel level, String message) {
        L.level.compareTo(level);
    }

    static int d(String tag, String message, Throwable t) {
        return 0;
    }
}
