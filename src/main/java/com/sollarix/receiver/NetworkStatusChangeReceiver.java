/*
 * Reacts to each connectivity broadcast by reading the current status and forwarding "true" or
 * "false" to a Unity game object.
 */
package com.sollarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkStatusChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {


        String status = NetworkUtil.getConnectivityStatusString(context);
        Log.e("Receiver ", "" + status);
        // Any status containing NOT_CONNECT counts as offline, and every other status is reported
        // as connected.
        if (status.contains(Constants.NOT_CONNECT)) {
            Log.e("Receiver ", "not connection");
           sendMessageToUnityScript("false");
        } else {
            sendMessageToUnityScript("true");
            Log.e("Receiver ", "connected to internet");
        }
    }

  // Passes the connectivity state ("true"/"false") to the Unity game object.
  public void sendMessageToUnityScript(String str)
    {
        // Unity looks up the object and method by name at runtime.
        UnityPlayer.UnitySendMessage("GameObjectNetworkHelper", "isConnected", str);
    }

}
