// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity game supplies when it loads the
// plug-in. It holds only what the plug-in calls, and logs under the tag "Unity" what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
