// Stand-in for the Unity engine's UnityPlayer: the host that loads this plug-in is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The activity that Unity runs in; the host sets it before it creates the plug-in. */
    public static Activity currentActivity;

    /** Prints one line, "gameObject.method message", where Unity would call the object's method. */
    public static void UnitySendMessage(final String gameObject, final String method, final String message) {
        // Unity queues the call; this prints it at once.
        System.out.println(gameObject + "." + method + " " + message);
    }
}
