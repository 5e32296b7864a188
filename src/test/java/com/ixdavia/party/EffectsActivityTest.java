/*
 * Checks the effects screen: a list of 10 sound effects and a list of 6 vocal effects, where
 * tapping a row sets AppState.audioEngine's effect and moves the orange highlight. Locked rows are
 * greyed, carry a VIP badge and respond only for VIP accounts. The screen also registers itself in
 * AppState and tracks the engine's effectsOpen flag over its lifecycle. tearDown resets the
 * account type and sets effect 0, because AppState is static and would carry over to the next
 * test.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavia.common.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

	@After
	public void tearDown() {
		AppState.accountType = "";
		AppState.audioEngine.setEffect(0);
	}

	private static int fill(View row) {
		return ((GradientDrawable) row.findViewById(R.id.background).getBackground()).getColor().getDefaultColor();
	}

	private static int text(View row) {
		return ((TextView) row.findViewById(R.id.titulo)).getCurrentTextColor();
	}

	private static int color(View row, int res) {
		return row.getResources().getColor(res);
	}

	/** Checks that the row at index is the only highlighted one. */
	private static void assertOnlyHighlighted(EffectsActivity a, LinearLayout list, int index) {
		// Counts orange fills across both lists, so exactly 1 proves that a selection clears the
		// old highlight even when it sat in the other list; then checks that the chosen row's text
		// is white.
		int highlighted = 0;
		for (LinearLayout l : new LinearLayout[] { a.soundEffectsLayout, a.vocalEffectsLayout })
			for (int k = 0; k < l.getChildCount(); k++)
				if (fill(l.getChildAt(k)) == color(l, R.color.orangeparty))
					highlighted++;
		assertEquals(1, highlighted);
		View row = list.getChildAt(index);
		assertEquals(color(row, R.color.white), text(row));
	}

	@Test
	public void tappingAFreeRowSetsTheEffectAndHighlightsIt() {
		ActivityController<EffectsActivity> controller = Robolectric.buildActivity(EffectsActivity.class).setup();
		EffectsActivity a = controller.get();
		assertSame(a, AppState.effectsActivity);
		assertTrue(AppState.audioEngine.effectsOpen);
		assertEquals(10, a.soundEffectsLayout.getChildCount());
		assertEquals(6, a.vocalEffectsLayout.getChildCount());
		View custom = a.getActionBar().getCustomView();
		assertEquals(a.getString(R.string.voicefx), ((TextView) custom.findViewById(R.id.TextTitle)).getText().toString());
		// "No effect" (code 0) is active at the start
		assertOnlyHighlighted(a, a.soundEffectsLayout, 0);

		// Row index and effect code differ: sound row 2 sets code 14, and vocal row 0 sets code 9.
		View echo = a.soundEffectsLayout.getChildAt(2);
		assertEquals("Echo", ((TextView) echo.findViewById(R.id.titulo)).getText().toString());
		echo.performClick();
		assertEquals(14, AppState.audioEngine.currentEffect);
		assertOnlyHighlighted(a, a.soundEffectsLayout, 2);
		View noEffect = a.soundEffectsLayout.getChildAt(0);
		// The row that lost the highlight gets its grey text back.
		assertEquals(color(noEffect, R.color.greyparty), text(noEffect));

		a.vocalEffectsLayout.getChildAt(0).performClick();
		assertEquals(9, AppState.audioEngine.currentEffect);
		assertOnlyHighlighted(a, a.vocalEffectsLayout, 0);

		// effectsOpen follows the resumed state: false after pause, and the activity resumes
		// before the close icon is tapped.
		controller.pause();
		assertFalse(AppState.audioEngine.effectsOpen);
		controller.resume();
		// The icon in the action bar's custom view closes the screen.
		custom.findViewById(R.id.TextIcon).performClick();
		assertTrue(a.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity clears its entry in AppState.
		assertNull(AppState.effectsActivity);
	}

	@Test
	public void lockedRowsWorkOnlyForVip() {
		// "Perfect" (code 1) and "Old Vinyl" (code 2) are not free
		EffectsActivity a = Robolectric.setupActivity(EffectsActivity.class);
		// Sound row 3 and vocal row 2 hold the two locked effects.
		View perfect = a.soundEffectsLayout.getChildAt(3);
		View vinyl = a.vocalEffectsLayout.getChildAt(2);
		for (View row : new View[] { perfect, vinyl }) {
			assertEquals(color(row, R.color.grey2), text(row));
			// Locked rows show grey2 text on an opaque light grey fill with the badge visible, and
			// a tap leaves the effect at 0.
			assertEquals(0xFFE2E2E2, fill(row));
			assertEquals(View.VISIBLE, row.findViewById(R.id.vip).getVisibility());
			row.performClick();
			assertEquals(0, AppState.audioEngine.currentEffect);
		}
		assertOnlyHighlighted(a, a.soundEffectsLayout, 0);

		AppState.accountType = "VIP";
		// A new activity is set up after the change so that its rows are built for the VIP
		// account.
		a = Robolectric.setupActivity(EffectsActivity.class);
		perfect = a.soundEffectsLayout.getChildAt(3);
		assertEquals(View.INVISIBLE, perfect.findViewById(R.id.vip).getVisibility());
		perfect.performClick();
		assertEquals(1, AppState.audioEngine.currentEffect);
		assertOnlyHighlighted(a, a.soundEffectsLayout, 3);
		a.vocalEffectsLayout.getChildAt(2).performClick();
		assertEquals(2, AppState.audioEngine.currentEffect);
		assertOnlyHighlighted(a, a.vocalEffectsLayout, 2);
	}
}
