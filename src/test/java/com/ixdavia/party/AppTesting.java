package com.ixdavia.party;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixdavia.common.AppState;
import com.ixdavia.server.ReplacementServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Helpers of the app's tests. */
class AppTesting {

	/** Clears the logged-in user and starts a server replacement that ServerApi talks to. */
	static ReplacementServer startServer() throws Exception {
		// The AppState fields are static. Resetting them here keeps a login from an earlier test
		// from leaking in.
		AppState.loggedIn = false;
		AppState.username = "";
		AppState.userId = "";
		AppState.entryActivity = null;
		return ReplacementServer.start();
	}

	static SharedPreferences settings() {
		// The tests read the app's own keys, so this must be the same preferences file the app
		// writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("KARAOKEPARTY.CFG", Context.MODE_PRIVATE);
	}

	/** Clicks a view and returns the activity this started, if any. */
	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs the work posted by the click before the started activity is read.
		// getNextStartedActivity gives null when nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static void setText(Activity activity, int id, String text) {
		((EditTextGeneric) activity.findViewById(id)).setText(text);
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// The looper is idled before each check, so work posted from worker threads runs. The
			// 10 ms sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** Clicks a view, waits for the message dialog this shows and returns its text. */
	static String clickForMessage(Activity activity, int id) throws Exception {
		// The dialog before the click is remembered so that an older dialog is not taken as the
		// answer. It is compared by identity.
		final AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(id).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
