package com.fenvirix.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener when the network comes or goes. It registers itself with the given context
 * on construction; an activity's registrations end with the activity.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnect();

        void onDisconnect();
    }

    private final ConnectionListener listener;

    public NetworkStateReceiver(Context context, ConnectionListener listener) {
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            listener.onConnect();
        } else {
            listener.onDisconnect();
        }
    }
}
