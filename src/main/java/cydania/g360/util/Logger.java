/*
 * Sends application log entries both to the app's Controller log and to Android logcat. Error and
 * warning entries go through logWithStackTrace, which attaches a stack trace taken from the given
 * throwable or from the current thread. Info entries go straight to log with an empty trace, and
 * debug entries reach only logcat. log builds the text as "category DETAIL: message". It forwards
 * that text to Controller once Controller reports it is initialized, then writes it to logcat
 * under one tag.
 */
package cydania.g360.util;

import android.text.TextUtils;
import android.util.Log;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;

public class Logger {

    public static final String CLEAN_LOGOUT = "clean_logout";
    private static final String TAG = "MomentAndroid";

    public static void error(String resName) {
        error(resName, null, null);
    }

    public static void error(String resName, String msg) {
        error(resName, msg, null);
    }

    public static void error(String resName, Throwable e) {
        error(resName, null, e);
    }

    public static void error(String resName, String msg, Throwable e) {
        // The throwable's message is appended to msg, e.g. "Save failed: " plus "disk full" gives
        // "Save failed: disk full"; a null getMessage() appends the text "null".
        if (msg == null) {
            msg = "";
        }

        if (e != null) {
            msg += e.getMessage();
        }

        //extract stacktrace
        logWithStackTrace(ApplicationLog.LogLevel.Error, resName, msg, e);
    }

    /**
     * Warning without additional information
     */
    public static void warning(String resName) {
        warning(resName, null, null);
    }

    /**
     * Warning with transmitted exception
     */
    public static void warning(String resName, Throwable e) {
        warning(resName, null, e);
    }

    /**
     * Warning with given additional message
     */
    public static void warning(String resName, String msg) {
        warning(resName, msg, null);
    }

    /**
     * Warning with additional message and transmitted exception
     */
    public static void warning(String resName, String msg, Throwable e) {
        // Unlike error, the exception message is used only when no msg is given; a given msg is
        // kept unchanged.
        if (e != null && msg == null) {
            msg = e.getMessage();
        }

        //extract stacktrace
        logWithStackTrace(ApplicationLog.LogLevel.Warn, resName, msg, e);
    }

    public static void info(String resName) {
        info(resName, false);
    }

    public static void info(String logCategory, String description, boolean isEnabled) {
        // Logs only when isEnabled is true, so the overloads that pass false write nothing at all.
        if (isEnabled) {
            log(ApplicationLog.LogLevel.Info, logCategory, description);
        }
    }

    public static void info(String resName, boolean forceLogging) {
        info(resName, null, forceLogging);
    }

    public static void info(String resName, String msg) {
        info(resName, msg, false);
    }

    public static void debug(String resName, String msg) {

        // Debug output skips the Controller and the stack trace entirely and goes only to logcat.
        if (!TextUtils.isEmpty(msg)) {
            resName += " DETAIL: " + msg;
        }

        Log.d(TAG, resName);
    }

    public static void debug(String category) {
        debug(category, null);
    }


    private static void logWithStackTrace(ApplicationLog.LogLevel level, String category, String msg, Throwable e) {

        //extract stacktrace
        StackTraceElement[] stackTraceElements;
        if (e != null) {
            stackTraceElements = e.getStackTrace();
        } else {
            // Without a throwable the current thread's trace is used; its top entries belong to
            // the trace call and to Logger itself.
            stackTraceElements = Thread.currentThread().getStackTrace();
        }

        String stacktrace = "";

        // A trace of three or fewer frames yields an empty string, even when it comes from a
        // throwable.
        if(stackTraceElements != null && stackTraceElements.length > 3) {
            // Thread traces start at index 3 to skip the frames of the trace call; frames of class
            // Logger are then dropped too. A throwable's trace starts at 0, and each kept frame
            // ends in CRLF.
            for (int i = e != null ? 0 : 3; i < stackTraceElements.length; i++) {
                if (!stackTraceElements[i].getClassName().equals(Logger.class.getName())) {
                    stacktrace += stackTraceElements[i].toString() + "\r\n";
                }
            }
        }

        log(level, category, msg, stacktrace);
    }

    private static void log(ApplicationLog.LogLevel level, String logCategory, String description) {
        log(level, logCategory, description, "");
    }

    private static void log(ApplicationLog.LogLevel level, String logCategory, String message, String stacktrace) {

        String text = logCategory;
        // TextUtils.isEmpty already covers both null and "", so a null message leaves just the
        // category.
        if (!TextUtils.isEmpty(message) && !message.equals("")) {
            text += " DETAIL: " + message;
        }

        try {
            // The initialization check lets logging work before the Controller exists. A failure
            // inside it is printed and does not stop the logcat write below.
            if (Controller.isInitialized()) {
                Controller.get().appLog_LogMessage(level, TAG, text, stacktrace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logInternal(level, TAG, text);
    }

    private static void logInternal(ApplicationLog.LogLevel level, String logCategory, String description) {
        // Fatal maps to Log.e like Error; any level without a case goes to verbose.
        switch (level) {
            case Info:
                Log.i(logCategory, description);
                break;
            case Warn:
                Log.w(logCategory, description);
                break;
            case Error:
                Log.e(logCategory, description);
                break;
            case Fatal:
                Log.e(logCategory, description);
                break;
            case Debug:
                Log.d(logCategory, description);
                break;
            default:
                Log.v(logCategory, description);
                break;

        }
    }
}
