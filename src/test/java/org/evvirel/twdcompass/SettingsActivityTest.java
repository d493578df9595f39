/*
 * Robolectric tests for the settings screen. The open helper builds SettingsActivity and fetches
 * the SettingsFragment placed in android.R.id.content. The tests find preferences by their key
 * strings, change them as a user would, and check both the summaries shown and the values read
 * back through Settings. The second test registers a fake speech engine and fires the TextToSpeech
 * init callbacks by hand, so the test fixes the order of listing engines, enabling them and
 * speaking.
 */
package org.evvirel.twdcompass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.speech.tts.TextToSpeech;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.geo.UnitSystem;
import app.ui.Settings;

import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.fragment.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cast only works if the activity adds its fragment to the content container.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void listsValuesAndAppliesChanges() {
        Context context = RuntimeEnvironment.getApplication();
        Location location = new Location("gps");
        // A last location is stored before the screen opens, so a later strategy change can be
        // seen to clear it.
        location.setTime(System.currentTimeMillis());
        Settings.setLastLocation(context, location);
        SettingsFragment fragment = open();

        ListPreference unit = fragment.findPreference(context.getString(R.string.unit_pref));
        ListPreference geo = fragment.findPreference(context.getString(R.string.geo_format_pref));
        ListPreference agps = fragment.findPreference(context.getString(R.string.agps_auto_update_pref));
        // Summaries show the entry labels, not the stored values; for example, the stored value
        // "IMPERIAL" is shown as "Imperial".
        assertEquals("Metric", unit.getSummary());
        assertEquals(context.getResources().getStringArray(R.array.geo_format_entries)[0], geo.getSummary());
        assertEquals("Never", agps.getSummary());

        unit.setValue("IMPERIAL");
        assertEquals("Imperial", unit.getSummary());
        assertEquals(UnitSystem.IMPERIAL, Settings.getDistanceUnit(context));

        CheckBoxPreference keepOn = fragment.findPreference(context.getString(R.string.keep_screen_on_pref));
        // The preference starts checked, and one click both unchecks it and writes the change to
        // Settings.
        assertTrue(keepOn.isChecked());
        keepOn.performClick();
        assertFalse(Settings.isKeepScreenOn(context));

        // No Play services here: the strategies without them; a change drops the last location.
        ListPreference strategy = fragment.findPreference(context.getString(R.string.location_strategy_pref));
        // Only two entry values are offered under Robolectric.
        assertArrayEquals(new CharSequence[]{"best", "gps"}, strategy.getEntryValues());
        assertEquals("best", Settings.getLocationStrategy(context));
        strategy.setValue("gps");
        assertEquals("GPS only", strategy.getSummary());
        assertEquals("gps", Settings.getLocationStrategy(context));
        // A null last location shows that the change listener dropped the stored fix.
        assertNull(Settings.getLastLocation(context));

        // Enabling crash reports installs a new default handler; the finally block puts the old
        // one back so that later tests are not affected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            ((CheckBoxPreference) fragment.findPreference(context.getString(R.string.crash_report_pref))).performClick();
            assertTrue(Settings.isCrashReportEnabled(context));
            assertNotSame(original, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void voiceEngineListFillsAndTestSpeaks() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        // The label becomes the engine's list entry.
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.nonLocalizedLabel = "Example TTS";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        SettingsFragment fragment = open();
        ListPreference engines = fragment.findPreference(context.getString(R.string.voice_engine_pref));
        Preference voiceTest = fragment.findPreference(context.getString(R.string.voice_test_pref));
        // Both preferences stay disabled until the engine listing has finished.
        assertFalse(engines.isEnabled());
        assertFalse(voiceTest.isEnabled());

        // The fragment created this TextToSpeech only to list engines; a successful init fills the
        // entries, enables the list and then shuts the instance down.
        TextToSpeech listing = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(listing).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertArrayEquals(new CharSequence[]{"Example TTS"}, engines.getEntries());
        assertTrue(engines.isEnabled());
        assertTrue(shadowOf(listing).isShutdown());

        voiceTest.performClick();
        // The test button stays disabled while a second TextToSpeech instance is set up; once
        // initialised, that instance speaks the test token.
        assertFalse(voiceTest.isEnabled());
        TextToSpeech speaker = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(speaker).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(context.getString(R.string.voice_test_token), shadowOf(speaker).getLastSpokenText());
    }
}
