package org.evvirel.twdcompass;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.evvirel.twdcompass.fragment.SettingsFragment;

/** Hosts the settings screen. */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
