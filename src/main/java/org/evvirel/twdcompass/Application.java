package org.evvirel.twdcompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.ui.Settings;

/** The app's Application: turns crash reporting on at start when the setting asks for it. */
public class Application extends android.app.Application {
    private static final String CRASH_PREFS = "crash_report";
    private static final String CRASH_REPORT = "report";

    private static Application instance;
    private static Thread.UncaughtExceptionHandler crashHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Settings.isCrashReportEnabled(this)) {
            startCrashReporting();
        }
    }

    /**
     * Installs a handler that, while reports are on, saves the crash's stack trace for the next
     * start, where it is offered as a report (CrashReportDialogFragment adds the app, device and
     * OS), then hands the crash on to the handler that was there before. Turning it on again while
     * it is installed does nothing.
     */
    public static void startCrashReporting() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous == crashHandler) {
            return;
        }
        crashHandler = (thread, error) -> {
            try {
                // Only while reports are on; commit, not apply: the process is about to end.
                if (Settings.isCrashReportEnabled(instance)) {
                    instance.getSharedPreferences(CRASH_PREFS, Context.MODE_PRIVATE).edit()
                            .putString(CRASH_REPORT, Log.getStackTraceString(error))
                            .commit();
                }
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    /** Returns the stack trace saved at the last crash, or null; it is removed once taken. */
    public static String takeCrashReport(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CRASH_PREFS, Context.MODE_PRIVATE);
        String report = prefs.getString(CRASH_REPORT, null);
        if (report != null) {
            prefs.edit().remove(CRASH_REPORT).commit();
        }
        return report;
    }
}
