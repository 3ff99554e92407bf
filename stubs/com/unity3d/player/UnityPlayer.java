// Stand-in for the Unity engine's UnityPlayer: the plug-in reads only currentActivity, which the
// game (here a test or the example) sets to its Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
