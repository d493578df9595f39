/*
 * Compass and position screen. OrientationSensor and LocationMonitor are started in onResume and
 * stopped in onPause, and their heading, tilt, fix and satellite callbacks update the compass
 * view, coordinate line, status line and bottom sheet. Each fix is saved as the last location,
 * sets the compass's magnetic declination and replaces the conversion fragment in the sheet. It is
 * also broadcast to the map together with the padding the sheet leaves free. Display choices such
 * as coordinate system, geo format, pager page and sheet state are read from Settings and written
 * back to it.
 */
package org.evvirel.twdcompass;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.audio.Coordinate;
import app.audio.CoordinateConverter;
import app.audio.TtsSpeaker;
import app.dialogs.CalibrationDialogFragment;
import app.dialogs.CalibrationPromptDialogFragment;
import app.dialogs.CrashReportDialogFragment;
import app.dialogs.HelpDialogFragment;
import app.dialogs.PromptDialogFragment;
import app.dialogs.WarningDialogFragment;
import app.geo.CoordinateSystem;
import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.location.LocationMonitor;
import app.location.OrientationSensor;
import app.share.ConvertResultFragment;
import app.share.MapFragment;
import app.share.ShareFragment;
import app.ui.DonateActivity;
import app.ui.Settings;

import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.view.CompassView;

/**
 * The compass screen: heading, position and map of the current fix.
 */
public class CompassActivity extends DonateActivity implements LocationMonitor.LocationListener,
        OrientationSensor.OrientationListener, PromptDialogFragment.ResultListener {

    /**
     * One code for the location permission request, and one sent with the crash report prompt so
     * its answer can be recognised in onResult.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_CRASH_REPORT = 2;

    private LocationMonitor locationMonitor;
    private OrientationSensor orientationSensor;
    private Location location;
    /**
     * NaN until the first orientation callback, so a tap before then passes NaN to
     * getDirectionName.
     */
    private float azimuth = Float.NaN;

    private CompassView compassView;
    private TextView coordinateView;
    private TextView statusView;
    private View bottomSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        Screens.setUpDrawer(this);

        compassView = findViewById(R.id.compass);
        compassView.setOnClickListener(v -> {
            if (Settings.isVoiceHintEnabled(this)) {
                // Speaks the name of the current heading, using the last value stored by
                // onAzimuth.
                TtsSpeaker.speak(this, null, compassView.getDirectionName(azimuth));
            }
        });
        coordinateView = findViewById(R.id.coordinate);
        // Tapping the coordinate line switches to the next coordinate system
        coordinateView.setOnClickListener(v -> {
            CoordinateSystem[] systems = CoordinateSystem.values();
            // Cycles through every CoordinateSystem in declaration order and wraps with the
            // modulo: with n systems, the one at ordinal n - 1 goes back to (n - 1 + 1) % n = 0.
            Settings.setCompassCoord(this, systems[(Settings.getCompassCoord(this).ordinal() + 1) % systems.length]);
            showCoordinate();
        });
        statusView = findViewById(R.id.status);

        // The pages are the pager's own children: the compass and the map container
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Exactly two pages, the compass and the map, both already present in the layout.
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is the view itself, so pages are matched by identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Nothing is inflated or added here: the existing child view is returned as the
                // page.
                return container.findViewById(position == 0 ? R.id.compass : R.id.map);
            }

            // Left empty because the views were never added by the adapter, so they must stay in
            // the layout when a page goes off screen.
            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            }
        });
        // The last page is restored before the listener is attached, so this restore is not
        // written back to Settings.
        pager.setCurrentItem(Settings.getViewPagerPosition(this));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Settings.setViewPagerPosition(CompassActivity.this, position);
            }
        });

        bottomSheet = findViewById(R.id.bottom_sheet);
        // At rest the sheet's state is kept, and the map's padding follows its height
        Screens.keepSheetState(bottomSheet, Settings.getCompassBottomSheetState(this), state -> {
            Settings.setCompassBottomSheetState(this, state);
            // The sheet's resting height may have changed, so the map is sent the new padding.
            sendMapPadding();
        });

        orientationSensor = new OrientationSensor(this);
        orientationSensor.addListener(this);
        locationMonitor = new LocationMonitor(this);
        locationMonitor.addListener(this);

        // The saved last fix is shown at once, before any new fix arrives; it is null when none
        // has been saved.
        location = Settings.getLastLocation(this);
        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the fragment manager restores the map
            // fragment, and the prompts are not shown again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.map, MapFragment.newInstance(location)).commit();
            showPrompts();
        }
        if (location != null) {
            showLocation();
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    private void showPrompts() {
        // Taking the report removes it, so each saved crash is offered only once.
        String report = Application.takeCrashReport(this);
        if (report != null) {
            CrashReportDialogFragment.show(this, getString(R.string.compass_crash_title),
                    getString(R.string.compass_crash_message), report);
        }
        if (Settings.shouldShowCrashReportPrompt(this)) {
            // Asked with REQUEST_CRASH_REPORT so that onResult can turn reporting on if the user
            // accepts.
            PromptDialogFragment.showForResult(this, null, REQUEST_CRASH_REPORT,
                    getString(R.string.compass_crash_report_prompt_title),
                    getString(R.string.compass_crash_report_prompt_message),
                    getString(R.string.compass_never_show),
                    getString(R.string.crash_report_prompt_disable), Activity.RESULT_CANCELED);
        }
        if (!orientationSensor.isAvailable() && Settings.shouldShowCompassNotSupportedPrompt(this)) {
            PromptDialogFragment.show(this, null, getString(R.string.compass_not_supported),
                    getString(R.string.compass_never_show),
                    getString(R.string.compass_not_supported_prompt_disable));
        }
        // The sticky battery broadcast tells whether a charger is plugged in
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and non-zero for any charger type. The default of 0 treats
        // a missing extra as unplugged.
        if (battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                && Settings.shouldShowPowerChargingPrompt(this)) {
            PromptDialogFragment.show(this, null, getString(R.string.compass_power_charging),
                    getString(R.string.compass_never_show),
                    getString(R.string.power_charging_prompt_disable));
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CRASH_REPORT && resultCode == Activity.RESULT_OK) {
            // Only an accepted crash report prompt enables reporting; other answers and other
            // request codes are ignored.
            Settings.enableCrashReport(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because only one permission was requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Restart, so the providers are registered now that the permission is there
            locationMonitor.stop();
            locationMonitor.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a change made in the settings screen takes effect on return.
        findViewById(R.id.drawer_layout).setKeepScreenOn(Settings.isKeepScreenOn(this));
        showCoordinate();
        // Both sources are started here and stopped in onPause, which ties updates to the visible
        // screen.
        orientationSensor.start();
        locationMonitor.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationSensor.stop();
        locationMonitor.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compass, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share_sms) {
            share(ShareFragment.ShareMethod.SMS);
        } else if (id == R.id.share_intent) {
            share(ShareFragment.ShareMethod.INTENT);
        } else if (id == R.id.agps_update) {
            locationMonitor.injectAgpsUpdate();
        } else if (id == R.id.agps_reset) {
            locationMonitor.resetAgps();
        } else if (id == R.id.calibrate) {
            CalibrationDialogFragment.show(getSupportFragmentManager());
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.about) {
            HelpDialogFragment.show(getSupportFragmentManager());
        } else {
            // Unhandled items go to the superclass; every handled item returns true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void share(ShareFragment.ShareMethod method) {
        // Sharing needs a fix, either a live one or the last location saved in Settings.
        if (location == null) {
            WarningDialogFragment.show(this, null, getString(R.string.compass_no_location));
        } else {
            // ShareActivity reads these two extras under the same keys.
            startActivity(new Intent(this, ShareActivity.class)
                    .putExtra("method", method).putExtra("location", location));
        }
    }

    private void showLocation() {
        // Declination is computed for the fix's latitude, longitude, altitude and time, then
        // handed to the compass view.
        compassView.setMagneticDeclination(new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(),
                location.getTime()).getDeclination());
        showCoordinate();
        // The map picker answers the sheet's fragment, so that stays while the picker is showing
        if (getSupportFragmentManager().findFragmentByTag("ItemPickerDialogFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.bottom_sheet, ConvertResultFragment.newInstance(location)).commit();
        }
    }

    private void showCoordinate() {
        if (location != null) {
            coordinateView.setText(formatCoordinate());
        }
    }

    private String formatCoordinate() {
        // All datums are converted from the WGS84 fix in one call; the chosen system only picks
        // which result is printed.
        CoordinateConverter.ConversionResult conv = CoordinateConverter.convertToDatum(Datum.WGS84,
                new GeoCoordinate(location.getLatitude(), location.getLongitude()));
        CoordinateSystem system = Settings.getCompassCoord(this);
        switch (system) {
            case TWD97_TM2:
                // Grid values are rounded to whole numbers, for example an easting of 250123.6
                // prints as 250124.
                return getString(R.string.compass_tm2_coord, "TWD97",
                        Math.round(conv.twd97Tm2.easting), Math.round(conv.twd97Tm2.northing));
            case TWD67_TM2:
                return getString(R.string.compass_tm2_coord, "TWD67",
                        Math.round(conv.twd67Tm2.easting), Math.round(conv.twd67Tm2.northing));
        }
        // Any other system falls through to geographic output: TWD67 for TWD67_GEO, WGS84
        // otherwise.
        boolean twd67 = system == CoordinateSystem.TWD67_GEO;
        GeoCoordinate geo = twd67 ? conv.twd67 : conv.wgs84;
        Coordinate c = new Coordinate(geo.latitude, geo.longitude);
        String datum = twd67 ? "TWD67" : "WGS84";
        boolean localized = Settings.isCompassCoordLocalized(this);
        String lat;
        String lon;
        switch (Settings.getGeoFormat(this)) {
            case DEC:
                // Decimal degrees return at once, so no hemisphere name is prefixed in this
                // format, whether localized or not.
                return getString(R.string.compass_geo_coord, datum, c.getLatitudeDecimal(), c.getLongitudeDecimal());
            case DM_DEC:
                lat = localized ? c.getLatitudeDegreesMinutes(this) : c.getLatitudeDegreesMinutesHemisphere(true);
                lon = localized ? c.getLongitudeDegreesMinutes(this) : c.getLongitudeDegreesMinutesHemisphere(true);
                break;
            case DMS_DEC:
                lat = localized ? c.getLatitudeDmsFraction(this) : c.getLatitudeDmsFractionHemisphere(true);
                lon = localized ? c.getLongitudeDmsFraction(this) : c.getLongitudeDmsFractionHemisphere(true);
                break;
            // Any other geo format is printed with the Dms methods.
            default:
                lat = localized ? c.getLatitudeDms(this) : c.getLatitudeDmsHemisphere(true);
                lon = localized ? c.getLongitudeDms(this) : c.getLongitudeDmsHemisphere(true);
        }
        // In localized form the hemisphere name is prefixed here; the other form uses the
        // Hemisphere variants above.
        if (localized) {
            lat = c.getLatitudeHemisphereName(this) + lat;
            lon = c.getLongitudeHemisphereName(this) + lon;
        }
        return getString(R.string.compass_geo_coord, datum, lat, lon);
    }

    /** The map keeps its content above the visible part of the bottom sheet. */
    private void sendMapPadding() {
        // Padding is the part of the parent covered by the sheet. With a parent 800 px tall and
        // the sheet's top at 600, the map gets 200.
        getBroadcastManager().sendBroadcast(new Intent("org.evvirel.BROADCAST_ADJUST_MAP_PADDING")
                .putExtra("org.evvirel.EXTRA_PADDING",
                        ((View) bottomSheet.getParent()).getHeight() - bottomSheet.getTop()));
    }

    @Override
    public void onLocation(Location location) {
        this.location = location;
        // Saved so that onCreate can show this fix again at the next start.
        Settings.setLastLocation(this, location);
        showLocation();
        // The map lives in its own fragment and gets each fix through this local broadcast.
        getBroadcastManager().sendBroadcast(new Intent("org.evvirel.BROADCAST_LOCATION_RECEIVED")
                .putExtra("org.evvirel.EXTRA_LOCATION", location));
        // Padding is sent with each fix, as well as whenever the sheet comes to rest.
        sendMapPadding();
    }

    @Override
    public void onAidingReady() {
    }

    @Override
    public void onFirstFix() {
        statusView.setText(R.string.compass_first_fix);
    }

    @Override
    public void onSignalLost() {
        statusView.setText(R.string.compass_signal_lost);
    }

    @Override
    public void onSatelliteCount(int total, int used) {
        // The string receives the used count first, then the total.
        statusView.setText(getString(R.string.compass_satellites, used, total));
    }

    @Override
    public void onTimeUpdate(long timestamp) {
    }

    @Override
    public void onCalibrated() {
        // Shown after calibration unless the setting has turned the prompt off.
        if (Settings.shouldShowCalibrationPrompt(this)) {
            CalibrationPromptDialogFragment.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onAzimuth(double azimuth) {
        // Kept as a float, both for the view and for the voice hint on tap.
        this.azimuth = (float) azimuth;
        compassView.setAzimuth(this.azimuth);
    }

    @Override
    public void onOrientation(double pitch, double roll) {
        // The view takes roll first, then pitch.
        compassView.setTiltAngles(roll, pitch);
    }
}
