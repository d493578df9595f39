package app.audio;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class SensorHelper {

    /* Default sensor of the given type, or null. */
    public static Sensor getSensor(SensorManager sensorManager, int type) {
        return sensorManager.getDefaultSensor(type);
    }

    /* Register listener at a rate suitable for the user interface. */
    public static boolean registerListener(SensorManager sensorManager,
            SensorEventListener listener, Sensor sensor) {
        return sensorManager.registerListener(listener, sensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    /* Readable sensor name for the log. */
    public static String getSensorName(int type) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                return "Accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "Magnetometer";
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "Uncalibrated magnetometer";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "Rotation vector";
            default:
                return "Sensor " + type;
        }
    }
}
