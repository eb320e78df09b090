/*
 * Maps the active network to a status constant: CONNECT_TO_WIFI or CONNECT_TO_MOBILE.
 */
package com.sollarix.receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, falls through to NOT_CONNECT.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return Constants.CONNECT_TO_WIFI;
            }
            // A connected network of any other type also gives NOT_CONNECT.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Constants.CONNECT_TO_MOBILE;
            }
        }
        return Constants.NOT_CONNECT;
    }
}
