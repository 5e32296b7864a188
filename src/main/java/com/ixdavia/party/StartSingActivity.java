package com.ixdavia.party;

import android.app.Activity;

/**
 * The screen where a new song is started.
 */
public class StartSingActivity extends Activity {
}
