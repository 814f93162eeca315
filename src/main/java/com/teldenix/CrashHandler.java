/*
 * Uncaught-exception handler that logs the failing thread's name and the app's package name with
 * the stack trace. It then delegates to whichever default handler was set when it was constructed.
 */
package com.teldenix;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception of any thread, then hands it to the handler that was in place before. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        // Read at construction, so this must run before the instance is installed as the default
        // handler.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("CrashHandler", "Uncaught exception in " + thread.getName() + " of "
                + context.getPackageName(), error);
        // When no earlier handler was set, the exception is only logged.
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, error);
        }
    }
}
