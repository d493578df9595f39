/*
 * Listens for connectivity broadcasts between start and stop, and calls the listener whenever the
 * active network is connected. Registration goes through ReceiverRegistrar with a
 * CONNECTIVITY_ACTION filter. stop unregisters from the same context, so it must follow a start.
 */
package app.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ipc.ReceiverRegistrar;

/* Tells the listener when the network comes up. */
public class NetworkMonitor extends BroadcastReceiver {

    /* Network state listener. */
    public interface MonitorListener {
        void onNetworkAvailable();
    }

    private final Context context;
    private final MonitorListener listener;

    public NetworkMonitor(Context context, MonitorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        ReceiverRegistrar.registerReceiverCompat(context, this,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        // Uses the context stored at construction, which is the one start registered with.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration is the current state, not a change.
        if (isInitialStickyBroadcast())
            return;
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A disconnect broadcast, or no active network, produces no call; only a connected network
        // triggers the listener.
        if (info != null && info.isConnected())
            listener.onNetworkAvailable();
    }
}
