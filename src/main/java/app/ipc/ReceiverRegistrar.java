/*
 * Registers a broadcast receiver. It passes Context.RECEIVER_EXPORTED when PlatformCompat reports
 * that the platform takes that flag, and uses the two-argument overload otherwise.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class ReceiverRegistrar extends ContextCompat {
    @Deprecated
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (PlatformCompat.supportsExportFlag()) {
            // The receiver also accepts broadcasts from other apps. Older platforms use the
            // flagless overload.
            return context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        // Both branches return the sticky intent that matches the filter, or null when there is
        // none.
        return context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
