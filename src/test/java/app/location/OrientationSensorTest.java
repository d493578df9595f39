/*
 * Checks the orientation sensor on Robolectric's sensor manager. Given an accelerometer and a
 * magnetometer, it registers one listener and turns paired readings into an azimuth in degrees. It
 * asks for calibration once when magnetometer accuracy drops, and unregisters on stop. Without the
 * needed sensors it reports itself unavailable and registers nothing. An uncalibrated magnetic
 * field sensor is also accepted.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {

    /**
     * Azimuths are recorded to one decimal, so a tiny floating point error cannot break the
     * comparison.
     */
    private final List<String> events = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf(
            (SensorManager)app.getSystemService(Context.SENSOR_SERVICE));

    /**
     * Builds and starts a sensor whose listener records calibration requests and azimuths and
     * ignores pitch and roll.
     */
    private OrientationSensor started() {
        OrientationSensor sensor = new OrientationSensor(app);
        sensor.addListener(new OrientationSensor.OrientationListener() {
            public void onCalibrated() { events.add("calibrated"); }
            public void onAzimuth(double azimuth) { events.add(String.format("azimuth %.1f", azimuth)); }
            public void onOrientation(double pitch, double roll) { }
        });
        sensor.start();
        return sensor;
    }

    /**
     * Sends the values as one event from the given sensor to every registered listener, always
     * with timestamp 1.
     */
    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    @Test
    public void accelerometerAndMagnetometerTurnTheCompass() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Sensors have to be added before start, because start decides which ones to use.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        OrientationSensor sensor = started();
        assertTrue(sensor.isAvailable());
        // Lying flat, the top edge pointing east: magnetic north is along -x.
        send(accelerometer, 0f, 0f, 9.81f);
        // An accelerometer reading alone gives no azimuth; a magnetometer reading is needed as
        // well.
        assertTrue(events.isEmpty());
        send(magnetometer, -20f, 0f, -40f);
        // With gravity along +z and the field from this reading, the pair gives an azimuth of
        // 90.0.
        assertEquals(List.of("azimuth 90.0"), events);

        // Low magnetometer accuracy asks for calibration, once.
        sensors.getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        sensors.getListeners().get(0).onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        // Only one calibration request follows both drops, so the events are the azimuth and a
        // single "calibrated".
        assertEquals(2, events.size());

        sensor.stop();
        // Stopping removes the sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void magnetometerFallbackAndMissingSensors() {
        OrientationSensor none = started();
        assertFalse(none.isAvailable());
        // With no sensors at all, isAvailable is false and start registers nothing.
        assertTrue(sensors.getListeners().isEmpty());

        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
        // An accelerometer with an uncalibrated magnetic field sensor is enough; the single
        // listener comes from this second sensor, since the first registered none.
        assertTrue(started().isAvailable());
        assertEquals(1, sensors.getListeners().size());
    }
}
