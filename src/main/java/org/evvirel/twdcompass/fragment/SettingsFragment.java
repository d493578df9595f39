package org.evvirel.twdcompass.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.share.BasePreferenceFragment;

import app.audio.LocaleHelper;
import app.audio.TtsSpeaker;

import com.ubiris.twdcompass.R;

import java.util.List;

import org.evvirel.twdcompass.Application;

import app.ui.Settings;

import services.PlayServicesHelper;

/**
 * The TTS engine list is read once, when the preference screen is built; it is not refreshed while
 * the screen stays open.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends BasePreferenceFragment {
    private TextToSpeech tts;
    private Preference voiceTestPreference;

    /**
     * Speaks the configured test token; onVoiceTestError is the only path shown here that calls
     * enableVoiceTest again.
     */
    private boolean testVoice(Preference preference) {
        TtsSpeaker.speak(u(), this::onVoiceTestError, c0(R.string.voice_test_token));
        voiceTestPreference.m0(false);
        return true;
    }
    private void onTtsInitialized(ListPreference enginePreference, int status) {
        // The finally block shuts the TextToSpeech instance down whether or not init succeeded,
        // because it is only needed to list engines.
        try {
            if (status == TextToSpeech.SUCCESS) {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                // Entries hold display labels and values hold engine names, paired by index; with
                // no engines installed both arrays are empty.
                CharSequence[] enginePrefEntries = new CharSequence[engines.size()];
                CharSequence[] enginePrefValues = new CharSequence[engines.size()];
                for (int i = 0; i < engines.size(); i++) {
                    TextToSpeech.EngineInfo engineInfo = engines.get(i);
                    Log.w("Setting", "TTS engine: " + engineInfo.label + " (" + engineInfo.name + ")");
                    enginePrefEntries[i] = engineInfo.label;
                    enginePrefValues[i] = engineInfo.name;
                }
                enginePreference.R0(enginePrefEntries);
                enginePreference.T0(enginePrefValues);
                enginePreference.m0(true);
                voiceTestPreference.m0(true);
                // Falls back to the preset engine only when no value is stored yet.
                if (enginePreference.O0() == null) {
                    enginePreference.U0(c0(R.string.voice_engine_preset));
                }
                updateSummary(enginePreference);
            } else {
                Log.e("Setting", "Failed to initialize TTS engine.");
            }
        } finally {
            // G0 may already have shut tts down and set it to null, so the null check avoids a
            // second shutdown.
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }
    }

    private void enableVoiceTest() {
        voiceTestPreference.m0(true);
    }

    /**
     * The error may be reported off the UI thread, so the reset is posted to the UI thread, and
     * dropped if the activity is gone.
     */
    private void onVoiceTestError(Throwable throwable) {
        Activity activity = u();
        if (activity != null) {
            activity.runOnUiThread(this::enableVoiceTest);
        }
    }

    @Override
    public void G0() {
        super.G0();
        // Releases a TextToSpeech instance whose init callback has not yet run.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        FragmentActivity activity = u();
        // Without an activity there is nothing to inflate or query, so the screen stays empty.
        if (activity == null) {
            return;
        }
        a2(R.xml.preference);
        PreferenceGroup preferenceGroup = e2();
        updatePreferenceSummaries(preferenceGroup);
        if (!LocaleHelper.isCoordLocalizable()) {
            preferenceGroup.N0(f(c0(R.string.compass_coord_localize_pref)));
        }
        ListPreference locationStrategyPref = (ListPreference)preferenceGroup.G0(c0(R.string.location_strategy_pref));
        // 0 means Play services are available
        boolean playServiceAvailable = PlayServicesHelper.getInstance().checkAvailability(activity) == 0;
        if (!playServiceAvailable) {
            locationStrategyPref.Q0(R.array.location_strategy_entries_without_play_service);
            locationStrategyPref.S0(R.array.location_strategy_entry_values_without_play_service);
            locationStrategyPref.l0(c0(R.string.location_strategy_preset_without_play_service));
        }
        ListPreference enginePreference = (ListPreference) findPreferenceById(R.string.voice_engine_pref);
        enginePreference.m0(false);
        voiceTestPreference = findPreferenceById(R.string.voice_test_pref);
        voiceTestPreference.m0(false);
        voiceTestPreference.v0(d0(R.string.voice_test_summary, c0(R.string.voice_test_token)));
        voiceTestPreference.t0(this::testVoice);
        // Created last so that voiceTestPreference and enginePreference are set before the init
        // callback can use them.
        tts = new TextToSpeech(u(), status -> onTtsInitialized(enginePreference, status));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Context context = B();
        // Without a context the Settings helpers cannot be queried, so the change is ignored.
        if (context == null) {
            return;
        }
        // Crash reporting is turned on here when the setting is enabled, but switching it off
        // calls nothing.
        if (c0(R.string.crash_report_pref).equals(key) && Settings.isCrashReportEnabled(context)) {
            Application.enableCrashReporting();
        } else if (c0(R.string.location_strategy_pref).equals(key)) {
            // Clears the stored last location whenever the location strategy changes.
            Settings.setLastLocation(context, null);
        }
    }
}
