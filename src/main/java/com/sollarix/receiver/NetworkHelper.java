/*
 * Listens for platform connectivity-change broadcasts on behalf of an activity through one shared
 * helper. startBroadcast registers a fresh receiver and stopBroadcast unregisters it. myReceiver
 * holds the one registered receiver between those calls, so both calls must use the same activity.
 */
package com.sollarix.receiver;

import android.app.Activity;
import android.content.IntentFilter;

public class NetworkHelper {
    NetworkStatusChangeReceiver myReceiver;
    public NetworkHelper ()
    {
        // Direct construction also replaces the instance that instance() returns.
        m_instance = this;
    }

    private static NetworkHelper m_instance;
    public static NetworkHelper instance()
    {
        if (m_instance == null)
        {
            m_instance = new NetworkHelper();
        }
        return m_instance;
    }

    public void startBroadcast ( Activity activity)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.CONNECTIVITY_ACTION);
        // Each call replaces the receiver that an earlier call registered.
        stopBroadcast(activity);
        myReceiver = new NetworkStatusChangeReceiver();
        activity.registerReceiver(myReceiver, filter);
    }

    public void stopBroadcast(Activity activity)
    {
        if(myReceiver != null) {
            activity.unregisterReceiver(myReceiver);
            // Cleared so that a repeated stop call does not unregister the same receiver twice.
            myReceiver = null;
        }
    }

}
