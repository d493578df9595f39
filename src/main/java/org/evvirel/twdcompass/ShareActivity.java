package org.evvirel.twdcompass;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.ubiris.twdcompass.R;

import app.share.ShareFragment;
import app.share.ShareFragment.ShareMethod;
import app.ui.Settings;

/**
 * Hosts ShareFragment (extras "method" and "location") with the preview sheet and the send button
 * it binds; the options menu switches between SMS and other apps.
 */
public class ShareActivity extends AppCompatActivity {
    private ShareMethod method;
    private ShareFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Screens.keepSheetState(findViewById(R.id.bottom_sheet), Settings.getShareBottomSheetState(this),
                state -> Settings.setShareBottomSheetState(this, state));

        // A new start takes the method it is given; otherwise the remembered one (SMS at first)
        final String saved = Settings.getShareMethod(this);
        method = savedInstanceState == null && getIntent().hasExtra("method")
                ? (ShareMethod) getIntent().getSerializableExtra("method")
                : ShareMethod.valueOf(saved != null ? saved : ShareMethod.SMS.name());
        Settings.setShareMethod(this, method.name());
        if (savedInstanceState == null) {
            fragment = ShareFragment.newInstance(method, getIntent().getParcelableExtra("location"));
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
            // Request code 1 is the one the fragment answers by loading contacts for the recipient
            if (Settings.getPrefs(this).getBoolean(getString(R.string.request_contacts_pref), true)) {
                fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        } else {
            fragment = (ShareFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A recreated fragment reads the method of its first arguments
        fragment.setMethod(method);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        menu.findItem(method == ShareMethod.SMS ? R.id.share_sms : R.id.share_intent).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.share_sms && item.getItemId() != R.id.share_intent) {
            return super.onOptionsItemSelected(item);
        }
        method = item.getItemId() == R.id.share_sms ? ShareMethod.SMS : ShareMethod.INTENT;
        Settings.setShareMethod(this, method.name());
        item.setChecked(true);
        fragment.setMethod(method);
        return true;
    }
}
