/*
 * Formats each message itself and writes it with Log.println at the chosen level; every public
 * method ends in print. The depth forms put "method(File:line): " of a caller in front of the
 * message, taken from a fresh stack trace in caller.
 */
package com.dralelix.sdk.util;

import android.util.Log;

/**
 * Logging through android.util.Log. Messages take slf4j-style "{}" placeholders, filled in order with
 * the arguments; a Throwable left as the last argument is logged with its stack trace.
 * The forms with a leading depth prefix the message with the caller found that many frames up the stack
 * (2 = the code that called the Logger method).
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String fmt, Object... args) {
        // String.valueOf turns a null format into "null", so print does not fail on it.
        print(Log.VERBOSE, tag, String.valueOf(fmt), args);
    }

    public static void debug(String tag, String fmt, Object... args) {
        print(Log.DEBUG, tag, String.valueOf(fmt), args);
    }

    public static void info(String tag, String fmt, Object... args) {
        print(Log.INFO, tag, String.valueOf(fmt), args);
    }

    public static void warn(String tag, String fmt, Object... args) {
        print(Log.WARN, tag, String.valueOf(fmt), args);
    }

    public static void error(String tag, String fmt, Object... args) {
        print(Log.ERROR, tag, String.valueOf(fmt), args);
    }

    public static void debug(int depth, String tag, String fmt, Object... args) {
        print(Log.DEBUG, tag, caller(depth) + fmt, args);
    }

    public static void info(int depth, String tag, String fmt, Object... args) {
        print(Log.INFO, tag, caller(depth) + fmt, args);
    }

    public static void warn(int depth, String tag, String fmt, Object... args) {
        print(Log.WARN, tag, caller(depth) + fmt, args);
    }

    public static void error(int depth, String tag, String fmt, Object... args) {
        print(Log.ERROR, tag, caller(depth) + fmt, args);
    }

    // frame 0 is this method, 1 the Logger method, 2 its caller
    private static String caller(int depth) {
        // A depth beyond the stack throws ArrayIndexOutOfBoundsException; the file name can be
        // null and the line number negative when the frame carries no such information.
        StackTraceElement frame = new Throwable().getStackTrace()[depth];
        return frame.getMethodName() + "(" + frame.getFileName() + ":" + frame.getLineNumber() + "): ";
    }

    private static void print(int level, String tag, String fmt, Object[] args) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Stops when the arguments run out, so extra "{}" stay as they are: "a {} b {}" with the
        // one argument x gives "a x b {}".
        while (used < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
            text.append(fmt, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(fmt, from, fmt.length());
        // The trailing Throwable gets its stack trace only when no placeholder consumed it.
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            text.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        Log.println(level, tag, text.toString());
    }
}
