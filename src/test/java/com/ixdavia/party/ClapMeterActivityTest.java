/*
 * Drives ClapMeterActivity by setting AppState.soundLevel and moving Robolectric's main looper
 * clock. It checks that loud ticks add to the counter, that the 6 s mark saves a score and opens
 * CongratsActivity with it, that pausing stops both, and that Retry saves and starts a new song.
 * setUp resets the static score list, level, performer and song so that each test starts from a
 * zero count and an empty list.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixdavia.common.AppState;
import com.ixdavia.common.Performer;
import com.ixdavia.common.ScoreRecorder;
import com.ixdavia.common.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClapMeterActivityTest {

	@Before
	public void setUp() {
		// Cleared so that index 0 is this test's score and the size checks count only this test's
		// saves.
		AppState.scoreRecorder.scores.clear();
		AppState.soundLevel = 0;
		AppState.currentPerformer = new Performer();
		AppState.currentPerformer.name = "Ana";
		AppState.currentSong = new Song();
	}

	/**
	 * Feeds the level for the given number of ticks. Each tick is run by its own 50 ms step: the
	 * looper's clock also moves for frames, so one long step can hold fewer ticks.
	 */
	private static void feed(int level, int ticks) {
		// The level stays set after feed returns, so later clock moves keep seeing it.
		AppState.soundLevel = level;
		for (int k = 0; k < ticks; k++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static String counter(ClapMeterActivity a) {
		return ((TextView) a.findViewById(R.id.clapcounter)).getText().toString();
	}

	@Test
	public void countsClapsThenSavesAndOpensCongrats() throws Exception {
		final ClapMeterActivity a = Robolectric.setupActivity(ClapMeterActivity.class);
		assertEquals(a.getString(R.string.welldone) + " Ana",
				((TextView) a.findViewById(R.id.Textwelldone)).getText().toString());
		feed(1200, 10); // 2 a tick
		assertEquals("20", counter(a));
		feed(500, 10); // not above 900
		feed(950, 4); // 1 a tick
		feed(0, 1);
		// 20 from ten 1200 ticks plus 4 from four 950 ticks; the 500 and 0 ticks add nothing.
		assertEquals("24", counter(a));
		// The 6 s mark has not been reached yet, so nothing has been started.
		assertNull(shadowOf(a).getNextStartedActivity());

		// the 6 s mark
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		// Idling 6 s carries the clock past the mark, which saves the count along with the current
		// performer and song.
		ScoreRecorder.Score saved = AppState.scoreRecorder.scores.get(0);
		assertEquals(24, saved.score);
		assertEquals(AppState.currentPerformer, saved.performer);
		assertEquals(AppState.currentSong, saved.song);
		// a worker thread hands the navigation back to the main thread
		AppTesting.waitFor(() -> a.isFinishing());
		Intent congrats = shadowOf(a).getNextStartedActivity();
		assertEquals(CongratsActivity.class.getName(), congrats.getComponent().getClassName());
		assertEquals(24, congrats.getIntExtra("Score", -1));
		// Exactly one score: reaching the mark saved it only once.
		assertEquals(1, AppState.scoreRecorder.scores.size());
	}

	@Test
	public void pauseStopsCountingAndRetrySavesAndStartsAgain() {
		ActivityController<ClapMeterActivity> controller = Robolectric.buildActivity(ClapMeterActivity.class).setup();
		ClapMeterActivity a = controller.get();
		feed(1200, 3);
		controller.pause();
		// Pausing marks the app as not in the foreground.
		assertFalse(AppState.appStatus.inForeground);
		// neither counting nor the 6 s advance goes on while paused
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// Three 1200 ticks gave 2 each, so 6, and the count stays there through 7 paused seconds.
		assertEquals("6", counter(a));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(AppState.scoreRecorder.scores.isEmpty());

		controller.resume();
		a.findViewById(R.id.buttonRetry).performClick();
		// Retry saves the current count of 6 before it starts StartSingActivity and finishes.
		assertEquals(6, AppState.scoreRecorder.scores.get(0).score);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(StartSingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
