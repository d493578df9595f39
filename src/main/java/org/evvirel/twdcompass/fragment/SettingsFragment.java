/*
 * Builds the settings screen from a preference XML and adapts it at runtime. It drops the
 * coordinate-localization entry when LocaleHelper reports it cannot apply, and swaps the location
 * strategy choices when Play services is unavailable. It fills the voice engine list from a
 * short-lived TextToSpeech instance. The engine and voice test preferences stay disabled until
 * that instance reports its status, and it is then shut down. Preference changes can start crash
 * reporting or reset the stored last location.
 */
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

import com.google.android.gms.common.ConnectionResult;
import com.ubiris.twdcompass.R;

import java.util.List;

import org.evvirel.twdcompass.Application;

import app.ui.Settings;

import playservices.PlayServicesHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends BasePreferenceFragment {
    /**
     * Lives only from onCreatePreferences until the init callback or onDestroy shuts it down,
     * whichever comes first, and is null afterwards.
     */
    private TextToSpeech tts;
    /**
     * Held so callbacks can toggle it: it is disabled until the engines are listed and while a
     * test is being spoken.
     */
    private Preference voiceTestPreference;

    /**
     * Click handler for the voice test; returning true marks the click as handled. The button is
     * disabled here, and in this class only the error callback turns it back on.
     */
    private boolean testVoice(Preference preference) {
        TtsSpeaker.speak(getActivity(), this::onVoiceTestError, getString(R.string.voice_test_token));
        voiceTestPreference.setEnabled(false);
        return true;
    }
    private void onTtsInitialized(ListPreference enginePreference, int status) {
        try {
            // Entries are the engine labels shown to the user and values are the engine names that
            // get stored. Index i of both arrays refers to the same engine, so with two engines
            // both arrays have length 2.
            if (status == TextToSpeech.SUCCESS) {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                CharSequence[] enginePrefEntries = new CharSequence[engines.size()];
                CharSequence[] enginePrefValues = new CharSequence[engines.size()];
                for (int i = 0; i < engines.size(); i++) {
                    TextToSpeech.EngineInfo engineInfo = engines.get(i);
                    Log.w("Setting", "TTS engine: " + engineInfo.label + " (" + engineInfo.name + ")");
                    enginePrefEntries[i] = engineInfo.label;
                    enginePrefValues[i] = engineInfo.name;
                }
                enginePreference.setEntries(enginePrefEntries);
                enginePreference.setEntryValues(enginePrefValues);
                // Both preferences become usable only on success; on failure they stay disabled as
                // set in onCreatePreferences.
                enginePreference.setEnabled(true);
                voiceTestPreference.setEnabled(true);
                // The preset is filled in only when nothing is stored, so an earlier choice is
                // kept.
                if (enginePreference.getValue() == null) {
                    enginePreference.setValue(getString(R.string.voice_engine_preset));
                }
                updateSummary(enginePreference);
            } else {
                Log.e("Setting", "Failed to initialize TTS engine.");
            }
        } finally {
            // onDestroy may already have shut tts down and set it to null, so the null check avoids a
            // second shutdown.
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }
    }

    /**
     * Kept as a method so it can be posted to the UI thread as a Runnable.
     */
    private void enableVoiceTest() {
        voiceTestPreference.setEnabled(true);
    }

    /**
     * Goes through runOnUiThread so the preference is changed on the UI thread. If the fragment is
     * no longer attached there is no activity, and the button is left as it is.
     */
    private void onVoiceTestError(Throwable throwable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::enableVoiceTest);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the screen is destroyed before the TTS init callback has run.
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        FragmentActivity activity = getActivity();
        // Without an activity nothing is loaded and tts is never created.
        if (activity == null) {
            return;
        }
        addPreferencesFromResource(R.xml.preference);
        PreferenceGroup preferenceGroup = getPreferenceScreen();
        updatePreferenceSummaries(preferenceGroup);
        // The coordinate-localization switch is removed from the screen rather than disabled.
        if (!LocaleHelper.isCoordLocalizable()) {
            preferenceGroup.removePreference(findPreference(getString(R.string.compass_coord_localize_pref)));
        }
        ListPreference locationStrategyPref = (ListPreference)preferenceGroup.findPreference(getString(R.string.location_strategy_pref));
        boolean playServiceAvailable = PlayServicesHelper.getInstance().checkAvailability(activity) == ConnectionResult.SUCCESS;
        // Without Play services the strategy list takes the _without_play_service arrays and a
        // matching default; setDefaultValue only matters when no value is stored yet.
        if (!playServiceAvailable) {
            locationStrategyPref.setEntries(R.array.location_strategy_entries_without_play_service);
            locationStrategyPref.setEntryValues(R.array.location_strategy_entry_values_without_play_service);
            locationStrategyPref.setDefaultValue(getString(R.string.location_strategy_preset_without_play_service));
        }
        ListPreference enginePreference = (ListPreference) findPreferenceById(R.string.voice_engine_pref);
        // Disabled until onTtsInitialized has filled in the engine list.
        enginePreference.setEnabled(false);
        voiceTestPreference = findPreferenceById(R.string.voice_test_pref);
        voiceTestPreference.setEnabled(false);
        // The summary embeds the same token string that testVoice speaks.
        voiceTestPreference.setSummary(getString(R.string.voice_test_summary, getString(R.string.voice_test_token)));
        voiceTestPreference.setOnPreferenceClickListener(this::testVoice);
        // Must come last: the callback reads voiceTestPreference and captures enginePreference,
        // and both are set above.
        tts = new TextToSpeech(getActivity(), status -> onTtsInitialized(enginePreference, status));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Crash reporting is started only when the flag is on after the change; turning it off
        // does nothing here.
        if (getString(R.string.crash_report_pref).equals(key) && Settings.isCrashReportEnabled(context)) {
            Application.startCrashReporting();
        } else if (getString(R.string.location_strategy_pref).equals(key)) {
            // Any change of location strategy hands Settings a null last location.
            Settings.setLastLocation(context, null);
        }
    }
}
