package org.evvirel.twdcompass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.share.ShareFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: runs one screen of the app under Robolectric, which is the app's host here, with the
 * real Application and manifest. It plays the device's part only: location permission, an enabled
 * GPS provider, an accelerometer and a magnetometer, and optionally a fix and a heading. It prints
 * the visible text of the screen and writes a PNG of it. Run it as the README says; `mvn test`
 * leaves it out.
 *
 * Properties: activity (default CompassActivity), lat, lon, accuracy, altitude (a fix),
 * heading (degrees, fed as accelerometer and magnetometer readings), method (SMS or INTENT, for
 * ShareActivity), png (output file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "CompassActivity");
        Class<? extends Activity> type = Class.forName(name.contains(".") ? name
                : "org.evvirel.twdcompass." + name).asSubclass(Activity.class);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);

        Location fix = null;
        if (System.getProperty("lat") != null) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(System.getProperty("lat")));
            fix.setLongitude(Double.parseDouble(System.getProperty("lon", "121.0")));
            fix.setAccuracy(Float.parseFloat(System.getProperty("accuracy", "10")));
            fix.setAltitude(Double.parseDouble(System.getProperty("altitude", "0")));
            fix.setTime(System.currentTimeMillis());
        }
        Intent intent = new Intent(app, type);
        if (fix != null) {
            intent.putExtra("location", fix);
        }
        if (System.getProperty("method") != null) {
            intent.putExtra("method", ShareFragment.ShareMethod.valueOf(System.getProperty("method")));
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        if (fix != null) {
            shadowOf(locationManager).simulateLocation(fix);
        }
        if (System.getProperty("heading") != null) {
            double h = Math.toRadians(Double.parseDouble(System.getProperty("heading")));
            // Device lying flat, its top pointing at the heading: gravity along +z, the field's
            // horizontal part towards magnetic north and its vertical part downwards.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(System.nanoTime()).setValues(new float[]{0f, 0f, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setTimestamp(System.nanoTime()).setValues(new float[]{
                            (float) (-30 * Math.sin(h)), (float) (30 * Math.cos(h)), -25f}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + type.getSimpleName() + " ===");
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/" + type.getSimpleName() + ".png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getAbsolutePath() + " ===");
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
