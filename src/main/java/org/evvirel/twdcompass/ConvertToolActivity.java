/*
 * Hosts the conversion input fragment and shows its result in a bottom sheet. The format spinner
 * picks the input format, saves it and passes it to the fragment. The fragment reports each
 * conversion through onConversionChanged. With no result, that hides the sheet and the button;
 * otherwise it replaces the result fragment with one built from the WGS84 position and reopens the
 * sheet in its saved state.
 */
package org.evvirel.twdcompass;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ubiris.twdcompass.R;

import app.audio.CoordinateConverter.ConversionResult;
import app.geo.CoordinateFormat;
import app.share.ConvertResultFragment;
import app.share.ConvertToolFragment;
import app.ui.Settings;

/**
 * Converts the position typed in the chosen input format; the result shows in a bottom sheet.
 */
public class ConvertToolActivity extends AppCompatActivity implements ConvertToolFragment.ConversionListener {
    private ConvertToolFragment fragment;
    private BottomSheetBehavior<View> sheet;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_tool);
        Screens.setUpDrawer(this);

        fab = findViewById(R.id.fab);
        // Hiding follows the input, so only the user's collapse or expand is kept
        sheet = Screens.keepSheetState(findViewById(R.id.bottom_sheet), BottomSheetBehavior.STATE_HIDDEN,
                state -> Settings.setConvertBottomSheetState(this, state));

        CoordinateFormat format = Settings.getCoordInputFormat(this);
        // A fresh start adds a new fragment. After recreation the manager has restored it, so it
        // is fetched from the container instead of adding a second one.
        if (savedInstanceState == null) {
            fragment = ConvertToolFragment.newInstance(format);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = (ConvertToolFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Set on both paths, so the fragment reports to this activity instance after recreation
        // too.
        fragment.setListener(this);

        Spinner formats = findViewById(R.id.format_spinner);
        // Spinner positions and CoordinateFormat ordinals are used interchangeably, so the
        // spinner's items must follow the constants' order.
        formats.setSelection(format.ordinal());
        formats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CoordinateFormat format = CoordinateFormat.values()[position];
                Settings.setCoordInputFormat(ConvertToolActivity.this, format);
                fragment.setFormat(format);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onConversionChanged(CoordinateFormat format, ConversionResult conversionResult) {
        if (conversionResult == null) {
            sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            fab.hide();
            return;
        }
        // Only latitude and longitude are set, so the result fragment gets a position without
        // altitude, accuracy or time.
        Location location = new Location("convert");
        location.setLatitude(conversionResult.wgs84.latitude);
        location.setLongitude(conversionResult.wgs84.longitude);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.result_container, ConvertResultFragment.newInstance(location)).commit();
        int state = Settings.getConvertBottomSheetState(this);
        // A stored hidden state would keep the result out of sight, so it opens collapsed; an
        // expanded or collapsed state is reused as stored.
        sheet.setState(state == BottomSheetBehavior.STATE_HIDDEN ? BottomSheetBehavior.STATE_COLLAPSED : state);
        fab.show();
    }
}
