/*
 * On each broadcast it receives, starts the UploadOffline service when NetworkUtils reports a
 * mobile or Wi-Fi connection; any other status does nothing.
 */
package in.nic.sbmurban.pmaavaasyojanaapp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkUtils.getConnectivityStatus(context);
        if (NetworkUtils.TYPE_MOBILE == status || NetworkUtils.TYPE_WIFI == status) {
            context.startService(new Intent(context, UploadOffline.class));
        }
    }
}
