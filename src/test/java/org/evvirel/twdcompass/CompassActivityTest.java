/*
 * Starts the compass screen under Robolectric and drives it with location fixes, sensor events,
 * taps and saved settings. The tests check the shown text, the drawn dial, spoken headings,
 * started intents and prompt dialogs. The helpers share one controller. start tears down the
 * previous screen before building a new one, so old screens' listeners do not stay registered.
 * dialogs, drawnCompass and dialog read from whichever screen was started last. Settings are
 * written with set before start, and the main looper is idled after actions so posted work and
 * fragment transactions run before the checks.
 */
package org.evvirel.twdcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.PromptDialogFragment;
import app.geo.CoordinateSystem;
import app.share.ConvertResultFragment;
import app.share.MapFragment;
import app.share.ShareFragment;
import app.ui.Settings;

import com.ubiris.twdcompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's sensor manager lets tests add sensors, send events and count
     * registered listeners.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * These sensors exist only as objects until a test adds them to the manager, and a test that
     * adds none shows a device with no compass.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    private ActivityController<CompassActivity> controller;

    /** Starts the screen, closing the one started before. */
    private CompassActivity start() {
        if (controller != null) {
            // Destroying the old screen releases its listeners, which keeps listener counts, and
            // getListeners().get(0), about the newest screen.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(CompassActivity.class).setup();
        // Idling after setup lets prompts shown at start-up commit their fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void set(int key, Object value) {
        // Only booleans and strings are handled, and any other value would fail the String cast.
        if (value instanceof Boolean) {
            Settings.getPrefs(app).edit().putBoolean(app.getString(key), (Boolean) value).commit();
        } else {
            Settings.getPrefs(app).edit().putString(app.getString(key), (String) value).commit();
        }
    }

    /** The prompts' messages and the other dialogs' class names. */
    private List<String> dialogs() {
        // Idling first commits pending dialog fragments, so the list is current.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof PromptDialogFragment) {
                // Prompts share one class, so they are told apart by message, while other dialogs
                // are told apart by class name.
                shown.add(f.getArguments().getString("message"));
            } else if (f instanceof DialogFragment) {
                shown.add(f.getClass().getSimpleName());
            }
        }
        return shown;
    }

    /** The compass drawn once: the needle's turn, then each circle's centre less the view's. */
    private List<Float> drawnCompass() {
        View compass = controller.get().findViewById(R.id.compass);
        List<Float> drawn = new ArrayList<>();
        // The canvas subclass records only rotate and drawCircle calls and ignores everything else
        // drawn.
        compass.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                // Inserting at the front puts the rotation ahead of the circle offsets. A result
                // of [-90 - declination, 0, 0, 0, 0] means one rotation and two circles centred on
                // the view.
                drawn.add(0, degrees);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Offsets from the centre do not depend on the view's size, and 0 means the circle
                // sits in the middle.
                drawn.add(cx - compass.getWidth() / 2f);
                drawn.add(cy - compass.getHeight() / 2f);
            }
        });
        return drawn;
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void send(Sensor sensor, float... values) {
        // Every event carries the same timestamp of 1, and its values are the x, y and z readings.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    @Test
    public void fixIsShownKeptAndSentToTheMap() {
        // The permission and an enabled GPS provider let the screen register for the updates that
        // simulateLocation then feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        set(R.string.compass_coord_pref, "WGS84_GEO");
        set(R.string.geo_format_pref, "DEC");
        List<Location> received = new ArrayList<>();
        // This local receiver counts each fix the screen passes on through its location broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("org.evvirel.EXTRA_LOCATION"));
            }
        }, new IntentFilter("org.evvirel.BROADCAST_LOCATION_RECEIVED"));
        CompassActivity activity = start();
        TextView coordinate = activity.findViewById(R.id.coordinate);
        assertTrue(activity.findViewById(R.id.drawer_layout).getKeepScreenOn());
        // Sharing needs a fix
        shadowOf(activity).clickMenuItem(R.id.share_sms);
        // Without a fix, the share menu shows a warning instead of starting the share screen,
        // which is why the next started activity below is the INTENT one.
        assertTrue(dialogs().contains("WarningDialogFragment"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.5654);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The WGS84 decimal setting prints six decimals, as in 25.033000.
        assertEquals("WGS84 25.033000, 121.565400", coordinate.getText().toString());
        assertEquals(121.5654, Settings.getLastLocation(app).getLongitude(), 1e-9);
        // The first fix is stored as the last location and broadcast exactly once.
        assertEquals(1, received.size());
        assertEquals(25.033, received.get(0).getLatitude(), 1e-9);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.bottom_sheet) instanceof ConvertResultFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);
        // With a fix, sharing starts the share screen, passing the fix and the INTENT method.
        shadowOf(activity).clickMenuItem(R.id.share_intent);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(ShareFragment.ShareMethod.INTENT, share.getSerializableExtra("method"));
        assertEquals(25.033, share.<Location>getParcelableExtra("location").getLatitude(), 1e-9);

        // A map choice made while the next fix comes starts its intent
        ResolveInfo orux = new ResolveInfo();
        orux.activityInfo = new ActivityInfo();
        orux.activityInfo.packageName = "com.orux.oruxmaps";
        orux.activityInfo.name = "com.orux.oruxmaps.MainActivity";
        // Registering an activity for this action gives the map choice an app to open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.oruxmaps.VIEW_MAP_ONLINE"), orux);
        // The map button is pressed and two seconds pass before any new fix arrives, so the choice
        // is made while the screen waits.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fix gets the current elapsed-realtime stamp before it is sent again, and the second
        // broadcast shows it was taken.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the choice starts the registered map app's action.
        assertEquals("com.oruxmaps.VIEW_MAP_ONLINE", shadowOf(activity).getNextStartedActivity().getAction());

        // Tapping the line turns to the next coordinate system
        coordinate.performClick();
        // From WGS84_GEO, one tap moves to TWD67_GEO and stores it as the setting.
        assertEquals(CoordinateSystem.TWD67_GEO, Settings.getCompassCoord(app));
        assertTrue(coordinate.getText().toString().startsWith("TWD67 "));

        // The kept fix is shown at the next start
        assertTrue(((TextView) start().findViewById(R.id.coordinate)).getText().toString().startsWith("TWD67 "));
    }

    @Test
    public void sensorsTurnTheCompassAndTappingSpeaksTheHeading() {
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        Location taipei = new Location(LocationManager.GPS_PROVIDER);
        taipei.setLatitude(25.033);
        taipei.setLongitude(121.5654);
        taipei.setTime(System.currentTimeMillis());
        // A saved last location gives the screen a place and time for the magnetic declination
        // without any live fix.
        Settings.setLastLocation(app, taipei);
        CompassActivity activity = start();
        // Lying flat, the top edge pointing east
        send(accelerometer, 0f, 0f, 9.81f);
        // With gravity on z and the field's horizontal part along negative x, magnetic north lies
        // to the device's left, so the top edge points east.
        send(magnetometer, -20f, 0f, -40f);
        // The dial's N is at -90; true north lies the declination's size clockwise of it (west
        // declination), and the flat device's bubble stays in the centre
        float declination = new GeomagneticField(25.033f, 121.5654f, 0f, taipei.getTime()).getDeclination();
        assertTrue(declination < -4);
        assertEquals(List.of(-90 - declination, 0f, 0f, 0f, 0f), drawnCompass());
        // Collapsed to nothing and back, the view keeps drawing
        View compass = activity.findViewById(R.id.compass);
        int width = compass.getWidth(), height = compass.getHeight();
        // A zero size must not stop later drawing, and the unchanged list after the size is
        // restored shows nothing was lost.
        compass.layout(0, 0, 0, 0);
        compass.layout(0, 0, width, height);
        assertEquals(List.of(-90 - declination, 0f, 0f, 0f, 0f), drawnCompass());

        activity.findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The tap creates a speech engine. Its init listener is called here with SUCCESS, and the
        // spoken text is then East for the eastward heading.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("East", shadowOf(tts).getLastSpokenText());

        // No voice hint when it is turned off
        set(R.string.voice_hint_pref, false);
        activity.findViewById(R.id.compass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance as before means the tap made no new speech engine.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Top edge raised, right edge lowered: the bubble moves up and left
        start();
        // Gravity of x -3 and y 3 tilts the device, and the first circle's centre then lies more
        // than 10 pixels left of and above the view's centre.
        send(accelerometer, -3f, 3f, 9f);
        send(magnetometer, -20f, 0f, -40f);
        List<Float> drawn = drawnCompass();
        assertTrue(drawn.toString(), drawn.get(1) < -10 && drawn.get(2) < -10);
    }

    @Test
    public void compassNotSupportedPromptFollowsItsSetting() {
        String message = app.getString(R.string.compass_not_supported);
        // No sensors were added in this test, so the screen finds no compass and prompts.
        start();
        assertTrue(dialogs().contains(message));

        set(R.string.compass_not_supported_prompt_disable, true);
        start();
        assertFalse(dialogs().contains(message));
    }

    @Test
    public void savedCrashIsOfferedAndThePromptTurnsReportsOn() {
        // The default handler is kept because accepting the prompt installs a crash handler, which
        // is removed again below.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A report saved under this preference file and key is what takeCrashReport returns, and
        // seeding one makes start-up offer it.
        app.getSharedPreferences("crash_report", Context.MODE_PRIVATE).edit()
                .putString("report", "java.lang.IllegalStateException").commit();
        String message = app.getString(R.string.compass_crash_report_prompt_message);
        start();
        assertTrue(dialogs().contains("CrashReportDialogFragment"));
        // Showing the report dialog took the saved report, so none is left.
        assertNull(Application.takeCrashReport(app));
        assertTrue(dialogs().contains(message));

        // Only the prompt with the crash report message is accepted, and other prompts are left
        // open.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof PromptDialogFragment && message.equals(f.getArguments().getString("message"))) {
                ((AlertDialog) ((DialogFragment) f).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.isCrashReportEnabled(app));
        // Accepting turned reports on and installed a crash handler, so the earlier default is put
        // back.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Neither shows again: no report is left, and reports are on
        start();
        assertFalse(dialogs().contains("CrashReportDialogFragment"));
        assertFalse(dialogs().contains(message));
    }

    @Test
    public void powerChargingPromptFollowsItsSetting() {
        String message = app.getString(R.string.compass_power_charging);
        // A sticky battery broadcast marked as plugged into USB is read at start, so the screen
        // sees the device as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        start();
        assertTrue(dialogs().contains(message));

        set(R.string.power_charging_prompt_disable, true);
        start();
        assertFalse(dialogs().contains(message));
    }

    @Test
    public void calibrationPromptFollowsItsSetting() {
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        CompassActivity activity = start();
        // The first listener belongs to the newest screen, since start destroyed earlier ones. Low
        // magnetometer accuracy raises the calibration prompt.
        sensors.getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertTrue(dialogs().contains("CalibrationPromptDialogFragment"));
        // Back with "Don't show again" ticked keeps the opt-out
        dialog("CalibrationPromptDialogFragment").<CheckBox>findViewById(R.id.checkbox).setChecked(true);
        // Cancelling acts as going back, and the ticked box is still saved.
        dialog("CalibrationPromptDialogFragment").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.shouldShowCalibrationPrompt(app));
        // Back on the calibration dialog releases its sensor listener
        int listeners = sensors.getListeners().size();
        // Opening the calibration dialog registers exactly one more sensor listener.
        shadowOf(activity).clickMenuItem(R.id.calibrate);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listeners + 1, sensors.getListeners().size());
        // A rotation rebuilds the dialog with one listener in all
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listeners + 1, sensors.getListeners().size());
        // Cancelling the dialog releases its listener and brings the count back to where it was.
        dialog("CalibrationDialogFragment").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listeners, sensors.getListeners().size());

        // On a new screen the same low accuracy no longer prompts, because the opt-out was kept.
        start();
        sensors.getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertFalse(dialogs().contains("CalibrationPromptDialogFragment"));
    }
}
