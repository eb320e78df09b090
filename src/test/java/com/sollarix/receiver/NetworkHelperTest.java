/*
 * Drives the receiver under Robolectric: it starts the connectivity broadcast on a test activity,
 * swaps the shadow ConnectivityManager's active network, sends the connectivity intent and reads
 * back each message passed to UnityPlayer.UnitySendMessage, which is logged under the tag "Unity"
 * as game object, method and value joined by spaces.
 */
package com.sollarix.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    @Test
    public void eachConnectivityChangeTellsUnityUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkHelper helper = new NetworkHelper();
        NetworkHelper.instance().startBroadcast(activity);

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        changeConnectivity(activity);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        changeConnectivity(activity);
        // With no active network the message must say false, while both Wi-Fi and mobile say true.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        changeConnectivity(activity);
        assertEquals(List.of("GameObjectNetworkHelper isConnected true", "GameObjectNetworkHelper isConnected true",
                "GameObjectNetworkHelper isConnected false"), unity());

        helper.stopBroadcast(activity);
        // The second stop must not throw, and after it a further broadcast must add no fourth
        // message.
        helper.stopBroadcast(activity);
        changeConnectivity(activity);
        assertEquals(3, unity().size());
    }

    /**
     * Builds a network that is connected and available; only the type varies between calls.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    private static void changeConnectivity(Activity activity) {
        activity.sendBroadcast(new Intent(Constants.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // next step reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
