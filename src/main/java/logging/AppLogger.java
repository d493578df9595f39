/*
 * Singleton that sends info messages to the Android log under one fixed tag.
 */
package logging;

import android.util.Log;

public class AppLogger {
    private static final AppLogger INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public void i(String message) {
        Log.i("AppLogger", message);
    }
}
