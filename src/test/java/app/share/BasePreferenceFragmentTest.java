/*
 * Checks that the settings fragment keeps list summaries in step with the chosen entry, even for a
 * list added later inside a nested category, and that it stops doing so once the screen is paused.
 * The category and list are built by hand on the live screen, so no settings layout entry is
 * needed.
 */
package app.share;

import static org.junit.Assert.*;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import org.evvirel.twdcompass.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BasePreferenceFragmentTest {
    @Test
    public void summariesFollowChosenEntryInNestedGroupsWhileShown() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        BasePreferenceFragment fragment = (BasePreferenceFragment) controller.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        PreferenceCategory category = new PreferenceCategory(controller.get());
        screen.addPreference(category);
        ListPreference nested = new ListPreference(controller.get());
        nested.setKey("nested_list");
        nested.setEntries(new CharSequence[]{"One", "Two"});
        nested.setEntryValues(new CharSequence[]{"1", "2"});
        category.addPreference(nested);

        // No update call comes before this check, so the fragment must already be following a list
        // that was added after the screen was shown.
        nested.setValue("2");
        assertEquals("Two", nested.getSummary());
        nested.setSummary("stale");
        fragment.updatePreferenceSummaries(screen);
        assertEquals("Two", nested.getSummary());
        // 3 matches no entry value, so the summary clears instead of keeping Two.
        nested.setValue("3");
        assertNull(nested.getSummary());

        // After the pause the summary stays null instead of turning into One, which shows the
        // fragment no longer follows changes.
        controller.pause();
        nested.setValue("1");
        assertNull(nested.getSummary());
    }
}
