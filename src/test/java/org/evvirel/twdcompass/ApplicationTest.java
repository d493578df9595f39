/*
 * Checks the crash handler that Application installs when crash reports are enabled. It is
 * installed only with the setting on, and starting reporting again keeps the same handler. Each
 * crash goes on to the handler that was there before, and a saved report can be taken only once. A
 * recording handler is set as the earlier default, and the real default is restored in finally so
 * other tests keep theirs.
 */
package org.evvirel.twdcompass;

import static org.junit.Assert.*;

import android.content.Context;

import app.ui.Settings;

import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void crashHandlerSavesReportOnceAndHandsOn() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = (thread, error) -> handedOn.add(error);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // With the setting off, onCreate leaves the default handler alone.
            RuntimeEnvironment.getApplication().onCreate();
            assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

            Settings.getPrefs(context).edit().putBoolean(context.getString(R.string.crash_report_pref), true).commit();
            RuntimeEnvironment.getApplication().onCreate();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertNotSame(previous, handler);
            // Calling it again while the handler is in place installs nothing new, so crashes are
            // not wrapped twice.
            Application.startCrashReporting();
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

            IllegalStateException crash = new IllegalStateException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            String report = Application.takeCrashReport(context);
            // The report begins with the exception's toString, followed by its stack frames.
            assertTrue(report, report.startsWith("java.lang.IllegalStateException: boom\n\tat "));
            assertNull(Application.takeCrashReport(context));

            // Turned off in the settings, the handler saves no more crashes but still hands them on
            Settings.getPrefs(context).edit().putBoolean(context.getString(R.string.crash_report_pref), false).commit();
            // The setting is read when the crash happens, so the same installed handler stops
            // saving without being replaced.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash, crash), handedOn);
            assertNull(Application.takeCrashReport(context));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
