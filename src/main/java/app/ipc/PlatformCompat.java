/*
 * Gates use of the newer receiver registration flag on the running SDK level.
 */
package app.ipc;

import android.os.Build;

public final class PlatformCompat {

    /* Context.RECEIVER_EXPORTED exists from API 33. */
    public static boolean supportsExportFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
