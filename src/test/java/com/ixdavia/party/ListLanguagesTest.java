/*
 * Checks ListLanguages, which shows its list of languages with flags inside a dialog and returns
 * the tapped row's position. A pick finishes with RESULT_OK and the index under "valueName"; Back
 * finishes with RESULT_CANCELED and no data. In both cases the dialog is dismissed.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListLanguagesTest {

	@Test
	public void pickingARowReturnsItsPosition() {
		ListLanguages a = Robolectric.setupActivity(ListLanguages.class);
		// The activity shows its content in a dialog, fetched as the latest one shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		ListView list = (ListView) dialog.findViewById(R.id.listview);
		// 9 rows; each row's label is the entry at the same index in language_array, checked here
		// for index 2.
		assertEquals(9, list.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row for position 2.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(a.getResources().getStringArray(R.array.language_array)[2],
				((TextView) row.findViewById(R.id.name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.flag)).getDrawable());

		// Fires the list's item listener as a tap on row 2 would.
		list.performItemClick(row, 2, list.getAdapter().getItemId(2));
		assertTrue(a.isFinishing());
		assertFalse(dialog.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("valueName", -1));
	}

	@Test
	public void backEndsWithoutAResult() {
		ListLanguages a = Robolectric.setupActivity(ListLanguages.class);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Back goes to the dialog rather than the activity, and still ends the activity.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertFalse(dialog.isShowing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertNull(shadowOf(a).getResultIntent());
	}
}
