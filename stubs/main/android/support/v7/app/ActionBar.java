/*
 * Stand-in for the support library's ActionBar (appcompat-v7 can't be had here). It wraps the
 * platform action bar; a(CharSequence), a(Drawable), a(boolean) and c() are the shrunk names the
 * app calls for the title, the background, showing the title and showing the custom view.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Title */
	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}

	/** Background */
	public void a(Drawable background) {
		actionBar.setBackgroundDrawable(background);
	}

	/** Show the title */
	public void a(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	/** Show the custom view */
	public void c() {
		actionBar.setDisplayShowCustomEnabled(true);
	}

	public void setCustomView(View view) {
		actionBar.setCustomView(view);
	}
}
