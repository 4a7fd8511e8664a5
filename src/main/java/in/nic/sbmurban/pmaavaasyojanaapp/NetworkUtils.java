/*
 * Reads the active network from the system ConnectivityManager and reduces it to one int. When the
 * network is connected, the int is its ConnectivityManager type; otherwise it is -1.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Gives the kind of the connected active network: TYPE_WIFI, TYPE_MOBILE, another
 * ConnectivityManager type, or TYPE_NOT_CONNECTED when there is none.
 */
public class NetworkUtils {

    public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
    public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
    /**
     * Package-private, unlike the two public types, so only code in this package can compare
     * against it by name.
     */
    static final int TYPE_NOT_CONNECTED = -1;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network at all, and an active network that is not connected, both fall through
        // to TYPE_NOT_CONNECTED.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
