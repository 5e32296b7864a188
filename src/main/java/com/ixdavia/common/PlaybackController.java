package com.ixdavia.common;

import android.util.Log;

/**
 * The playback session shown on a second screen. Nothing in this app starts one, so it stays
 * inactive.
 */
public class PlaybackController {
	private static PlaybackController instance;
	private boolean active = false;

	public static synchronized PlaybackController getInstance() {
		if (instance == null)
			instance = new PlaybackController();
		return instance;
	}

	public boolean isActive() {
		return active;
	}

	public void sendScore(String score) {
		Log.d("PlaybackController", "score " + score);
	}

	public void reset() {
		Log.d("PlaybackController", "reset");
	}
}
