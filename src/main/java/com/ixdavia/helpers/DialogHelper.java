package com.ixdavia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;

import com.ixdavia.party.R;

/**
 * Screen set-up and the message dialogs of the app.
 */
public class DialogHelper {

	/**
	 * Called first in onCreate: with musicVolume the volume keys change the music volume.
	 */
	public static void setupActivity(Activity activity, boolean musicVolume) {
		if (musicVolume)
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public static Dialog showWarning(Activity activity, int message) {
		return showMessage(activity, activity.getString(message));
	}

	public static Dialog showMessageResource(Context context, int message) {
		return showMessage(context, context.getString(message));
	}

	public static Dialog showMessage(Context context, String message) {
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}
}
