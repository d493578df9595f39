/*
 * Checks the about box. It shows the app name with the version as its title, and its credits show
 * a contact address as readable text rather than raw HTML. Its neutral button opens the test
 * signup page in a viewer.
 */
package app.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpDialogFragmentTest {
    @Test
    public void aboutBoxShowsTitleCreditsAndOpensTestPage() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        HelpDialogFragment.show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        // This dialog is cast to the framework AlertDialog class, not the AppCompat one.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("HelpDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        // The title is the app name followed by the version, " 1.0" here.
        assertEquals(activity.getString(R.string.app_name) + " 1.0", shadowOf(dialog).getTitle().toString());
        TextView credits = dialog.findViewById(R.id.credits);
        assertTrue(credits.getText().toString().contains("support@reports.example"));
        // The credits are rendered, so no anchor tag markup is left in the visible text.
        assertFalse(credits.getText().toString().contains("<a"));

        // The neutral button opens the URL held in the join_test_url string.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.join_test_url), intent.getDataString());
    }
}
