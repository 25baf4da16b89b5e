// Stand-in for Unity's native player activity (com.unity3d.player, part of the Unity engine, which is not
// served). A plain NativeActivity: the platform's base calls only its lifecycle (onCreate, onPause, onResume,
// onDestroy), which it inherits; no player runs.
package com.unity3d.player;

import android.app.NativeActivity;

public class UnityPlayerNativeActivity extends NativeActivity {
}
