// Stand-in for Unity's player activity (com.unity3d.player, part of the Unity engine, which is not served).
// A plain Activity: the platform's base calls only the Activity lifecycle (onCreate, onPause, onResume,
// onDestroy), which it inherits; no player runs.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
