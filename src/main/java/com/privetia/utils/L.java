/*
 * Wraps android.util.Log so that each message is tagged with the caller's class, method and line
 * number, found from the stack. Each level method passes its message straight through with that
 * tag and returns Log's result.
 */
package com.privetia.utils;

import android.util.Log;

/**
 * This class will be used for logging.
 */
public class L {

    private static String getTag(){
        // Index 0 is getTag, index 1 is the L method that called it, and index 2 is that method's
        // caller, so getTag must be called directly from a public L method for the tag to name the
        // right caller.
        StackTraceElement[] trace= new Throwable().getStackTrace();
        if (trace.length > 2)
            return trace[2].getClassName() + "."
                    +trace[2].getMethodName() + "():" +
                    trace[2].getLineNumber();
        else
            return "Log";
    }

    public static int v(String message) {
        return Log.v(getTag(), message);
    }

    public static int v(String message, Throwable throwable) {
        return Log.v(getTag(), message, throwable);
    }

    public static int d(String message) {
        return Log.d(getTag(), message);
    }

    public static int d(String message, Throwable throwable) {
        return Log.d(getTag(), message, throwable);
    }

    public static int i(String message) {
        return Log.i(getTag(), message);
    }

    public static int i(String message, Throwable throwable) {
        return Log.i(getTag(), message, throwable);
    }

    public static int w(String message) {
        return Log.w(getTag(), message);
    }

    public static int w(String message, Throwable throwable) {
        return Log.w(getTag(), message, throwable);
    }

    public static int e(String message) {
        return Log.e(getTag(), message);
    }

    public static int e(String message, Throwable throwable) {
        return Log.e(getTag(), message, throwable);
    }

    public static int wtf(String message) {
        return Log.wtf(getTag(), message);
    }

    public static int wtf(String message, Throwable throwable) {
        return Log.wtf(getTag(), message, throwable);
    }
}
