/*
 * Wraps NetworkUtils.getConnectivityStatus for a stored Context, so any connected active network
 * counts as a connection, whatever its type (Bluetooth too).
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.content.Context;

/**
 * Tells whether the device has a connected network, from ConnectivityManager's active network.
 */
public class ConnectionDetector {

    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        return NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED;
    }
}
