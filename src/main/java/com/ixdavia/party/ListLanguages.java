/*
 * Shows a non-cancelable dialog that lists languages with their flags and hands the tapped row
 * back to the calling activity. A tap returns the row position as the "valueName" extra with
 * RESULT_OK, then finishes. Back finishes without setting a result, so the caller gets the default
 * canceled result. The activity has no layout of its own, and the dialog is dismissed on every
 * exit path.
 */
package com.ixdavia.party;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ListLanguages extends Activity implements OnItemClickListener {

	Dialog dialog;
	List<LanguageItem> languages;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.app_name));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.listlanguages, null, false);
		dialog.setContentView(content);
		// Back and outside touches do not cancel the dialog; Back is handled only by the key
		// listener below.
		dialog.setCancelable(false);

		String[] languageNames = getResources().getStringArray(R.array.language_array);
		// Flags pair with language names by index, so this order must match the string array; the
		// loop runs to flagIds.length, so the array needs at least nine entries or indexing
		// throws.
		Integer[] flagIds = { R.drawable.es, R.drawable.en, R.drawable.ja, R.drawable.pt, R.drawable.fr,
				R.drawable.de, R.drawable.id, R.drawable.zh, R.drawable.vi };
		languages = new ArrayList<LanguageItem>();
		int n;
		for (n = 0; n < flagIds.length; n++) {
			languages.add(new LanguageItem(flagIds[n], languageNames[n]));
		}

		LanguageAdapter languageAdapter = new LanguageAdapter(this, languages);
		ListView listView = (ListView) dialog.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		listView.setAdapter(languageAdapter);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					ListLanguages.this.dialog.dismiss();
				}
				// Returning true consumes every key event, not only Back.
				return true;
			}
		});

		dialog.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 		Intent resultIntent = new Intent();
   		// The position follows the flag order above, e.g. tapping the second row returns 1, the
   		// row built from R.drawable.en.
   		resultIntent.putExtra("valueName", position);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		dialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Dismissed again here because the dialog belongs to this activity's window and may still
		// be showing when the activity is destroyed by other means.
		dialog.dismiss();
		super.onDestroy();
	}
}
