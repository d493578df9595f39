/*
 * Shows the chosen entry of each list preference as its summary. updatePreferenceSummaries walks a
 * preference group tree once. The listener registered between onResume and onPause then refreshes
 * one list preference whenever its stored value changes.
 */
package app.share;

import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

/**
 * Preference screen whose list preferences show their chosen entry as summary, kept current while
 * the screen is shown.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the screen is resumed and is matched by the unregister in
        // onPause, so no change callback reaches a paused fragment.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key not on this screen gives null from findPreference, which fails the instanceof
        // check, so it is ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            updateSummary((ListPreference) preference);
        }
    }

    protected Preference findPreferenceById(int keyRes) {
        return findPreference(getString(keyRes));
    }

    protected void updateSummary(ListPreference preference) {
        // getEntry is the visible label for the stored value, not the value itself, and is null
        // when the value matches no entry.
        preference.setSummary(preference.getEntry());
    }

    protected void updatePreferenceSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Groups are tested before the list check, so nested categories and screens are walked
            // recursively to any depth.
            if (preference instanceof PreferenceGroup) {
                updatePreferenceSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                updateSummary((ListPreference) preference);
            }
        }
    }
}
