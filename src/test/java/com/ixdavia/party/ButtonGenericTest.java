/*
 * Checks how ButtonGeneric turns its buttonType attribute into a label, fill colour, icon glyph,
 * layout and margins. Buttons are either inflated from the clapmeter layout or built directly from
 * a Robolectric attribute set holding only the type number. Results are read back from child views
 * and from the GradientDrawable fills. AppState.customButtonText is shared static state, so the
 * test sets it for type 17 and resets it to empty at the end.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavia.common.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonGenericTest {

	private Activity activity;

	/**
	 * The type goes in as a string attribute value, the way an XML layout would supply it.
	 */
	private ButtonGeneric button(int type) {
		return new ButtonGeneric(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.buttonType, String.valueOf(type)).build());
	}

	/**
	 * The fill of the shape_id layer.
	 */
	private static int fill(ButtonGeneric b) {
		// For these types the background is a LayerDrawable; the colour comes from its shape_id
		// layer. Type 36 has a plain GradientDrawable instead, so it is read without this helper.
		LayerDrawable bg = (LayerDrawable) b.findViewById(R.id.layout0).getBackground();
		return ((GradientDrawable) bg.findDrawableByLayerId(R.id.shape_id)).getColor().getDefaultColor();
	}

	/**
	 * Resolves a colour resource to the ARGB int that the fills are compared against.
	 */
	private int color(int res) {
		return activity.getResources().getColor(res);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void typeSelectsLabelColourAndIcon() {
		// Must be assigned before button and color are called, since both read this field.
		activity = Robolectric.setupActivity(Activity.class);
		// as a layout places them
		View screen = LayoutInflater.from(activity).inflate(R.layout.clapmeter, null);
		assertEquals(activity.getString(R.string.retry), ((ButtonGeneric) screen.findViewById(R.id.buttonRetry)).titleView.getText().toString());
		ButtonGeneric skip = (ButtonGeneric) screen.findViewById(R.id.buttonSkip);
		assertEquals(activity.getString(R.string.skip), skip.titleView.getText().toString());
		// The skip button's grey fill is checked again after a type-1 button is built, to show the
		// fills are not shared.
		assertEquals(color(R.color.greyparty), fill(skip));

		// no type: the layout's own text
		ButtonGeneric b = new ButtonGeneric(activity, Robolectric.buildAttributeSet().build());
		assertEquals(activity.getString(R.string.ok), b.titleView.getText().toString());

		b = button(1);
		assertEquals(activity.getString(R.string.ShowCase), b.titleView.getText().toString());
		assertEquals(color(R.color.blue1), fill(b));
		assertEquals("t", b.iconView.getText().toString());
		// each button keeps its own fill
		assertEquals(color(R.color.greyparty), fill(skip));

		// Type 17 takes its label from customButtonText; its fill stays blue1, as for type 1.
		AppState.customButtonText = "Sing again";
		b = button(17);
		assertEquals("Sing again", b.titleView.getText().toString());
		assertEquals(color(R.color.blue1), fill(b));

		b = button(7);
		assertEquals(activity.getString(R.string.signRK), b.titleView.getText().toString());
		assertEquals(color(R.color.ixdavia), fill(b));
		// Type 7 hides the glyph icon with INVISIBLE, so it still holds its space, and shows the
		// image logo in imgicon instead.
		assertEquals(View.INVISIBLE, b.iconView.getVisibility());
		ImageView logo = (ImageView) b.findViewById(R.id.imgicon);
		assertEquals(View.VISIBLE, logo.getVisibility());
		assertNotNull(logo.getDrawable());

		b = button(40);
		assertEquals(color(R.color.orangeparty), fill(b));
		// Type 40 shows its glyph in a second icon view, icon2.
		assertEquals(View.VISIBLE, b.findViewById(R.id.icon2).getVisibility());
		assertEquals("\uf3c2", text(b, R.id.icon2));

		// 34-37: a new background, gold text
		b = button(36);
		assertEquals("Google Play", b.titleView.getText().toString());
		// Types 34-37 use a plain GradientDrawable background, so it is read directly; the
		// expected colour is an opaque dark grey.
		assertEquals(0xFF2B2B2B, ((GradientDrawable) b.findViewById(R.id.layout0).getBackground()).getColor().getDefaultColor());
		assertEquals(color(R.color.gold), b.titleView.getCurrentTextColor());

		b = button(44);
		assertEquals(activity.getString(R.string.changepassword), b.titleView.getText().toString());
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) b.findViewById(R.id.layout0).getLayoutParams();
		// Margins are compared in pixels, so the dp resources are resolved for the test density:
		// type 44 gets 20dp on the left and 5dp on the right and top.
		int size20 = activity.getResources().getDimensionPixelSize(R.dimen.size20dp);
		int size5 = activity.getResources().getDimensionPixelSize(R.dimen.size5dp);
		assertEquals(size20, p.leftMargin);
		assertEquals(size5, p.rightMargin);
		assertEquals(size5, p.topMargin);

		// 47: the round layout, icon only
		b = button(47);
		// The round layout has no imgicon view at all, so the lookup gives null.
		assertNull(b.findViewById(R.id.imgicon));
		assertEquals(View.GONE, b.titleView.getVisibility());
		assertEquals(color(R.color.facebook), fill(b));
		assertEquals("\uf258", b.iconView.getText().toString());
		// Reset so that later buttons do not pick up the custom label.
		AppState.customButtonText = "";
	}
}
