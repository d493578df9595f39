/*
 * Checks the warning dialog in two cases. A plain warning hides the report button. A warning built
 * from an exception shows that button, and pressing it mails the stack trace through a chooser and
 * finishes the host activity.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.evvirel.twdcompass.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WarningDialogFragmentTest {
    @Test
    public void reportButtonOnlyWithErrorAndMailsStackTrace() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Shown without an exception, the dialog has nothing to report.
        WarningDialogFragment.show(activity, "Title", "Message");
        ShadowLooper.idleMainLooper();
        AlertDialog plain = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WarningDialogFragment")).getDialog();
        // The neutral report button is GONE, not merely disabled.
        assertEquals(View.GONE, plain.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The first dialog is closed before the second one is shown under the same fragment tag.
        plain.dismiss();

        // Given an exception, the dialog offers the report button.
        WarningDialogFragment.showWithException(activity, "Failed", "Message", new IllegalStateException("bad"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("WarningDialogFragment")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The started activity is a chooser, and the mail intent is its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto URI limits the send to mail apps.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Failed", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body contains the exception's class name and message from its stack trace.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: bad"));
        // Reporting also finishes the activity that hosted the dialog.
        assertTrue(activity.isFinishing());
    }
}
