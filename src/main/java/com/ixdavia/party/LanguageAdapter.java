package com.ixdavia.party;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each language as its flag and its name.
 */
public class LanguageAdapter extends ArrayAdapter<LanguageItem> {

	public LanguageAdapter(Context context, List<LanguageItem> languages) {
		super(context, R.layout.rowlanguage, languages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.rowlanguage, parent, false);
		LanguageItem item = getItem(position);
		((ImageView) row.findViewById(R.id.flag)).setImageResource(item.flag);
		((TextView) row.findViewById(R.id.name)).setText(item.name);
		return row;
	}
}
