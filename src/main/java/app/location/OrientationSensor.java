/*
 * Turns device sensor readings into smoothed azimuth, pitch and roll in degrees and passes them to
 * registered OrientationListener objects. The constructor looks up the accelerometer and a
 * magnetometer, falling back to the uncalibrated one; start() registers the rotation-vector
 * listener when rotationSensor is set, otherwise the accelerometer-magnetometer listener on both
 * sensors, and stop() unregisters the same choice. Both listeners smooth each angle with a factor
 * based on the gap between events, then wrap it into 0 to 360. Accuracy changes from either path
 * go to handleAccuracy, which logs them and can raise onCalibrated once. Every delivery loop runs
 * under one lock that also guards adds and removes.
 */
package app.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.audio.SensorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OrientationSensor {

    /* Orientation listener. */
    public interface OrientationListener {
        void onCalibrated();
        void onAzimuth(double azimuth);
        void onOrientation(double pitch, double roll);
    }

    /* Context. */
    private Context context;

    /* Device sensors. */
    private SensorManager sensorManager;
    /**
     * Checked first by isAvailable, start and stop; when set it takes priority over the
     * accelerometer-magnetometer pair.
     */
    private Sensor rotationSensor;
    /**
     * Holds the calibrated magnetic field sensor or, when that is absent, the uncalibrated one.
     */
    private Sensor magnetometer;
    private Sensor accelerometer;

    /* Sensor listener. */
    private SensorEventListener sensorListener;

    /* Listeners. */
    private List<OrientationListener> listeners;

    /* State. */
    private boolean calibrated = false;
    /**
     * Guards listeners for adds, removes and the delivery loops in both sensor listeners and
     * handleAccuracy.
     */
    private Lock lock;

    /* Sensor rotation vector listener. */
    private class RotationVectorListener implements SensorEventListener {

        private float[] values = new float[3];
        /**
         * Smoothed angles in degrees, each kept in [0, 360); they start at 0.
         */
        private double[] azimuth = new double[3];
        private long timestamp = 0;
        /**
         * Starts at 1 so the first event is taken unsmoothed: smoothAngle returns from plus the
         * whole wrapped difference, which the wrap step turns into the new angle.
         */
        private double factor = 1;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            handleAccuracy(sensor, accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            values = event.values.clone();
            long now = System.currentTimeMillis();
            if (timestamp != 0) {
                // factor = dt / (dt + 400) with dt in milliseconds: 100 ms gives 0.2, 400 ms gives
                // 0.5 and long gaps approach 1, while two events in the same millisecond give 0
                // and leave the angles unchanged.
                factor = 1.0f * (now - timestamp);
                factor /= (now - timestamp + 400) * 1.0;
            }
            timestamp = now;
            for (int i = 0; i < values.length; ++i) {
                double a = Math.toDegrees(values[i]);
                azimuth[i] = smoothAngle(a, azimuth[i], factor);
                // smoothAngle can return values from -180 up to 540, and adding 360 before the
                // modulo maps them back into [0, 360).
                azimuth[i] = (azimuth[i] + 360) % 360;
            }
            lock.lock();
            try {
                for (OrientationListener listener : listeners) {
                    // Index 0 is sent as azimuth, indices 1 and 2 as pitch and roll.
                    listener.onAzimuth(azimuth[0]);
                    listener.onOrientation(azimuth[1], azimuth[2]);
                }
            }
            finally {
                lock.unlock();
            }
        }
    }

    /* Accelerometer-magnetometer listener. */
    private class AccelMagListener implements SensorEventListener {

        /**
         * Stay null until the first reading of that sensor type, so nothing is computed until both
         * sensors have reported.
         */
        private float[] gravity;
        private float[] geomagnetic;
        /**
         * Buffers reused on every event; getRotationMatrix and remapCoordinateSystem fill them in
         * place.
         */
        private float rotation[] = new float[9];
        private float remap[] = new float[9];
        private float orientation[] = new float[3];
        private double[] values = new double[3];
        private long timestamp = 0;
        private double factor = 1;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            handleAccuracy(sensor, accuracy);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The clock is read for every event of either sensor, but timestamp only advances when
            // an orientation is computed.
            long now = System.currentTimeMillis();
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    gravity = event.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = event.values.clone();
                    break;
            }
            if (gravity != null && geomagnetic != null) {
                // getRotationMatrix returns false for unusable readings, and then nothing is sent
                // for this event.
                boolean success = SensorManager.getRotationMatrix(rotation,
                        null, gravity, geomagnetic);
                if (success) {
                    // Display rotation is read on every computed event so the remap follows the
                    // current screen orientation.
                    Display display = ((WindowManager)context.getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotationType = display.getRotation();
                    int rotAxisX = SensorManager.AXIS_X;
                    int rotAxisY = SensorManager.AXIS_Y;
                    // Rotation 0 keeps the default X, Y mapping.
                    switch (rotationType) {
                        case Surface.ROTATION_90:
                            rotAxisX = SensorManager.AXIS_Y;
                            rotAxisY = SensorManager.AXIS_MINUS_X;
                            break;
                        case Surface.ROTATION_180:
                            rotAxisX = SensorManager.AXIS_MINUS_X;
                            rotAxisY = SensorManager.AXIS_MINUS_Y;
                            break;
                        case Surface.ROTATION_270:
                            rotAxisX = SensorManager.AXIS_MINUS_Y;
                            rotAxisY = SensorManager.AXIS_X;
                            break;
                    }
                    SensorManager.remapCoordinateSystem(rotation, rotAxisX,
                            rotAxisY, remap);
                    // getOrientation fills azimuth, pitch and roll in radians, in that order.
                    orientation = SensorManager.getOrientation(remap, orientation);
                    if (timestamp != 0) {
                        factor = 1.0f * (now - timestamp);
                        factor /= (now - timestamp + 400) * 1.0;
                    }
                    timestamp = now;
                    // Same smoothing and wrap as the rotation-vector path; once both readings
                    // exist, an event from either sensor triggers a new delivery.
                    for (int i = 0; i < orientation.length; ++i) {
                        double a = Math.toDegrees(orientation[i]);
                        values[i] = smoothAngle(a, values[i], factor);
                        values[i] = (values[i] + 360) % 360;
                    }
                    lock.lock();
                    try {
                        for (OrientationListener listener : listeners) {
                            listener.onAzimuth(values[0]);
                            listener.onOrientation(values[1], values[2]);
                        }
                    }
                    finally {
                        lock.unlock();
                    }
                }
            }
        }
    }

    public OrientationSensor(Context context) {
        listeners = new ArrayList<>();
        lock = new ReentrantLock();
        this.context = context;
        sensorManager = (SensorManager)context.getSystemService(
                Context.SENSOR_SERVICE);
        // With no SensorManager all sensor fields stay null and isAvailable returns false.
        if (sensorManager != null) {
            accelerometer = SensorHelper.getSensor(sensorManager,
                    Sensor.TYPE_ACCELEROMETER);
            magnetometer = SensorHelper.getSensor(sensorManager,
                    Sensor.TYPE_MAGNETIC_FIELD);
            if (magnetometer == null)
                magnetometer = SensorHelper.getSensor(sensorManager,
                        Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        }
    }

    /* Handle sensor accuracy changes. */
    private void handleAccuracy(Sensor sensor, int accuracy) {
        // Accuracy codes outside the four listed statuses leave level null and skip the log line.
        String name = SensorHelper.getSensorName(sensor.getType());
        String level = null;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
                level = "Unreliable";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                level = "Low";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                level = "Medium";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                level = "High";
                break;
        }
        if (level != null)
            Log.w("Azimuth", "Accuracy: " + name + " => " + level);
        // onCalibrated is raised at most once per instance, the first time a TYPE_MAGNETIC_FIELD
        // sensor reports unreliable or low accuracy; calibrated is never reset, not even across
        // stop and start.
        if (!calibrated && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD &&
                (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
                accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW)) {
            calibrated = true;
            lock.lock();
            try {
                for (OrientationListener listener : listeners)
                    listener.onCalibrated();
            }
            finally {
                lock.unlock();
            }
        }
    }

    /**
     * Smooth angle.
     *
     * @param to    required value
     * @param from  current value
     * @param f     smoothing factor
     * @return smooth angle
     */
    private double smoothAngle(double to, double from, double f) {
        // Takes the shorter way round the circle: from 350 to 10 the raw diff of -340 becomes 20,
        // so with f at 0.5 the result is 360, which callers wrap to 0.
        double diff = to - from;
        if (diff > 180)
            diff -= 360;
        else
        if (diff < -180)
            diff += 360;
        return from + f * diff;
    }

    /**
     * Orientation sensor availability.
     *
     * @return true, if a rotation sensor or both accelerometer and
     *         magnetometer are available, false otherwise
     */
    public boolean isAvailable() {
        return rotationSensor != null || (accelerometer != null &&
                magnetometer != null);
    }

    /**
     * Add orientation listener.
     *
     * @param listener  listener
     */
    public void addListener(OrientationListener listener) {
        lock.lock();
        try {
            listeners.add(listener);
        }
        finally {
            lock.unlock();
        }
    }

    /* Start orientation sensor. */
    public void start() {
        // Only one listener kind is registered, and the rotation vector wins when present; with
        // neither sensor set, nothing is registered.
        if (rotationSensor != null) {
            sensorListener = new RotationVectorListener();
            SensorHelper.registerListener(sensorManager, sensorListener,
                    rotationSensor);
        }
        else
        if (accelerometer != null && magnetometer != null) {
            sensorListener = new AccelMagListener();
            SensorHelper.registerListener(sensorManager, sensorListener,
                    accelerometer);
            SensorHelper.registerListener(sensorManager, sensorListener,
                    magnetometer);
        }
    }

    /* Stop orientation sensor. */
    public void stop() {
        // Unregisters using the same sensor choice start made, then clears the listener so a
        // second stop returns early.
        if (sensorListener == null)
            return;
        if (rotationSensor != null)
            sensorManager.unregisterListener(sensorListener, rotationSensor);
        else
        if (accelerometer != null && magnetometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
            sensorManager.unregisterListener(sensorListener, magnetometer);
        }
        sensorListener = null;
    }

    /**
     * Remove orientation listener.
     *
     * @param listener  listener
     */
    public void removeListener(OrientationListener listener) {
        lock.lock();
        try {
            // Removes the first matching entry only.
            listeners.remove(listener);
        }
        finally {
            lock.unlock();
        }
    }
}
