/*
 * Checks the crash report dialog. It is shown over the settings activity with a title, a message
 * and error text. Pressing its positive button starts a chooser that wraps a mail intent, and that
 * mail intent carries the title and a report ending in the error text.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.evvirel.twdcompass.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CrashReportDialogFragmentTest {
    @Test
    public void reportButtonMailsReportWithError() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The arguments are the title, the message and the error text that the report must end
        // with.
        CrashReportDialogFragment.show(activity, "Crashed", "Send it?", "the error");
        // Idling the main looper runs the pending fragment transaction, so the dialog exists and
        // is showing.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CrashReportDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The click starts one activity: a chooser, not the mail app directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Crashed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report holds a line naming the Android version and ends with the given error text;
        // the report is used as the failure message.
        assertTrue(report, report.contains("Android ") && report.endsWith("the error"));
    }
}
