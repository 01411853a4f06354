/*
 * Stand-in for the game SDK's GameActivity, which no registry serves: a plain Activity, so the
 * guarded activity that extends it runs under Robolectric.
 */
package com.google.androidgamesdk;

import android.app.Activity;

public class GameActivity extends Activity {
}
