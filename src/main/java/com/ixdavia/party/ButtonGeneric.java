/*
 * Builds a reusable button from a layout attribute, with all setup done once in the constructor.
 * The constructor reads one integer type and inflates one of two layouts into itself. It then
 * finds the title, background and icon views, and a switch on the type sets the label, background
 * tint, icon glyph or logo image, visibilities and, for two types, margins. Nothing re-applies the
 * style afterwards, so any later change goes through the public titleView and iconView fields.
 * Touch handling is left entirely to RelativeLayout.
 */
package com.ixdavia.party;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavia.common.AppState;

public class ButtonGeneric extends RelativeLayout {

	/**
	 * Set once from the XML attribute and read only inside the constructor to pick the layout and
	 * the switch case.
	 */
	private int buttonType;
	/**
	 * Public, so callers can change the label after construction; types 33, 34 and 35 leave it
	 * empty here.
	 */
	public TextView titleView;
	private RelativeLayout backgroundLayout;
	/**
	 * Public like titleView; holds a glyph drawn with the icon typeface, so its text is a
	 * character code rather than readable words.
	 */
	public TextView iconView;
	private boolean pressed = false;

	/**
	 * Signature used when the view is inflated from XML, which is where the type attribute comes
	 * from; every step of the setup runs here.
	 */
	public ButtonGeneric(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
		// Only buttonType is read. When the attribute is absent, buttonType is 0, which matches no
		// case below, so the button keeps the layout's own text, colour and icon.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,R.styleable.ButtonGeneric,0, 0);
		try 
		{		    
		    buttonType = a.getInt(R.styleable.ButtonGeneric_buttonType,0);
		} finally 
		{
		    // A TypedArray must be recycled after use; the finally block returns it even if
		    // reading the attribute throws.
		    a.recycle();
		}
		// the round social buttons (47, 48) use their own layout
		if (buttonType == 47 || buttonType == 48)
			inflate(getContext(), R.layout.buttongeneric2,this);
		else
			inflate(getContext(), R.layout.buttongeneric,this);	
		// Both layouts must contain title, layout0 and icon. Otherwise findViewById returns null and
		// the setTypeface calls below throw. imgicon (types 7, 49) and icon2 (type 40) are only in
		// buttongeneric.
		titleView = (TextView) findViewById(R.id.title);		
		// Fonts are read from AppState when the view is built, so buttons that already exist keep
		// the typeface that was current at inflation.
		titleView.setTypeface(AppState.titleTypeface);
		backgroundLayout = (RelativeLayout) findViewById(R.id.layout0);
		iconView = (TextView) findViewById(R.id.icon);
		iconView.setTypeface(AppState.iconTypeface);					
		// The background of layout0 must be a LayerDrawable with a GradientDrawable layer whose id
		// is shape_id, or these casts throw. The setColor calls below tint only that layer, made
		// this button's own by mutate() so other buttons keep their colour.
		GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) backgroundLayout.getBackground().mutate()).findDrawableByLayerId(R.id.shape_id); 
		// Looked up for every type but used only by types 7 and 49, which inflate buttongeneric,
		// so the null result from the other layout is never dereferenced.
		ImageView iconImage = (ImageView) findViewById(R.id.imgicon);
		// The cast holds only while layout0's parent is a RelativeLayout in both layouts; types 44
		// and 45 change these params.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backgroundLayout.getLayoutParams();
		Resources res = getResources();		
		// the button type from the layout attribute selects label, colour and icon
		switch (buttonType)
		{
			    	   
		    // Several types give the same result: 1 and 8, 2 and 9, 13 and 25, 34 and 35, 38 and
		    // 39. They share no code, so a style change for one must be repeated in its twin.
		    case 1:
				titleView.setText(context.getString(R.string.ShowCase));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setText("t");	
				break;
			case 2:
				titleView.setText(context.getString(R.string.MusicLibrary));
				drawable.setColor(getResources().getColor(R.color.purple1));			    	   			    	   
				iconView.setText("m");	
				break;			
			case 3:
				titleView.setText(context.getString(R.string.Saveandshare));
				drawable.setColor(getResources().getColor(R.color.yellow1));			    	   			    	   
				iconView.setText("o");	
				break;
			case 4:
				titleView.setText(context.getString(R.string.Signup));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				// GONE removes the glyph from layout so it takes no space, while types 7 and 49
				// use INVISIBLE, which keeps the glyph's space.
				iconView.setVisibility(View.GONE);
				break;
			case 5:
				titleView.setText(context.getString(R.string.LoginwithFacebook));
				drawable.setColor(getResources().getColor(R.color.bluefb1));			    	   				
				iconView.setText("\uf258");
				break;
			case 6:
				titleView.setText(context.getString(R.string.SignupwithGoogle));
				drawable.setColor(getResources().getColor(R.color.redgoogle1));			    	   				
				iconView.setText("\uf2b3");
				break;
			case 7:
				titleView.setText(context.getString(R.string.signRK));
				drawable.setColor(getResources().getColor(R.color.ixdavia));
				iconView.setVisibility(View.INVISIBLE);
				// The logo image replaces the hidden glyph; imgicon must be present, so these
				// types rely on buttongeneric being inflated.
				iconImage.setImageResource(R.drawable.logo_white);
				iconImage.setVisibility(View.VISIBLE);
				break;
			case 8:
				titleView.setText(context.getString(R.string.ShowCase));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setText("t");	
				break;
			case 9:
				titleView.setText(context.getString(R.string.MusicLibrary));
				drawable.setColor(getResources().getColor(R.color.purple1));			    	   			    	   
				iconView.setText("m");	
				break;
			case 10:
				titleView.setText(context.getString(R.string.createaccount));
				drawable.setColor(getResources().getColor(R.color.greyemail));			    	   
				iconView.setText("\uf246");				
				break;
			case 11:
				titleView.setText(context.getString(R.string.LoginwithFacebook));
				drawable.setColor(getResources().getColor(R.color.bluefb1));			    	   				
				iconView.setText("5");
				break;
			case 12:
				titleView.setText(context.getString(R.string.LoginwithGoogle));
				drawable.setColor(getResources().getColor(R.color.redgoogle1));			    	   				
				iconView.setText("4");
				break;
			case 13:
				titleView.setText(context.getString(R.string.ok));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   		
				iconView.setText("y");	
				break;
			case 14:
				titleView.setText(context.getString(R.string.yes));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   		
				iconView.setText("y");	
				break;
			case 15:
				titleView.setText(context.getString(R.string.no));
				drawable.setColor(getResources().getColor(R.color.redalert2));			    	   		
				iconView.setText("g");	
				break;	
			case 16:
				titleView.setText(context.getString(R.string.Mysongs));
				drawable.setColor(getResources().getColor(R.color.yellow1));			    	   			    	   
				iconView.setText("m");	
				break;
			case 17:
				// The label is copied from AppState.customButtonText at inflation, so the text has
				// to be set there before the layout holding this button is inflated.
				titleView.setText(AppState.customButtonText);				
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setText("s");	
				break;
			case 18:
				titleView.setText(context.getString(R.string.savechanges));
				// This type swaps the whole background for corner3 and uses orange text on white,
				// instead of white text on an orange fill like the other sign-up style buttons.
				backgroundLayout.setBackgroundResource(R.drawable.corner3);
				drawable.setColor(getResources().getColor(R.color.white));
				iconView.setVisibility(View.GONE);
				titleView.setTextColor(getResources().getColor(R.color.orangeparty));
				break;		  
			case 19:
				titleView.setText(context.getString(R.string.serversongs));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setVisibility(View.GONE);
				break;	
			case 20:
				titleView.setText(context.getString(R.string.aboutus));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setVisibility(View.GONE);
				break;	
			case 21:
				titleView.setText(context.getString(R.string.Otherapps));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setVisibility(View.GONE);
				break;	
			case 22:
				titleView.setText(context.getString(R.string.Help));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setVisibility(View.GONE);
				break;	
			case 23:
				titleView.setText(context.getString(R.string.MusicLibrary));
				drawable.setColor(getResources().getColor(R.color.blue1));							
				// No icon call here, so the glyph text and visibility stay as the layout defines
				// them.
				break;
			case 24:
				titleView.setText(context.getString(R.string.rate3));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   		
				iconView.setText("y");	
				break;
			case 25:

				titleView.setText(context.getString(R.string.ok));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   		
				iconView.setText("y");	
				break;		
			case 26:
				titleView.setText(context.getString(R.string.terms));
				drawable.setColor(getResources().getColor(R.color.blue1));			    	   			    	   
				iconView.setVisibility(View.GONE);
				break;	
			case 27:
				titleView.setText(context.getString(R.string.Login));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;			
			case 28:
				titleView.setText(context.getString(R.string.haveaccount));
				drawable.setColor(getResources().getColor(R.color.greyemail));			    	   				
				iconView.setVisibility(View.GONE);
				break;	
			case 29:
				titleView.setText(context.getString(R.string.ok));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 30:
				titleView.setText(context.getString(R.string.done));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 31:
				titleView.setText(context.getString(R.string.retry));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 32:
				titleView.setText(context.getString(R.string.skip));
				drawable.setColor(getResources().getColor(R.color.greyparty));
				iconView.setVisibility(View.GONE);
				break;
			case 33:
				// Type 33 gets a gold fill with white text but no label; any text must be set
				// later through titleView.
				titleView.setText("");
				titleView.setTextColor(getResources().getColor(R.color.white));
				drawable.setColor(getResources().getColor(R.color.gold));
				iconView.setVisibility(View.GONE);
				break;	
			case 34:
				titleView.setText("");
				iconView.setVisibility(View.GONE);
				// Types 34 to 37 replace the background with corner2 and apply no tint, so their
				// look comes from that drawable plus a gold title colour.
				backgroundLayout.setBackgroundResource(R.drawable.corner2);
				titleView.setTextColor(getResources().getColor(R.color.gold));				
				break;
			case 35:
				titleView.setText("");
				iconView.setVisibility(View.GONE);
				backgroundLayout.setBackgroundResource(R.drawable.corner2);
				titleView.setTextColor(getResources().getColor(R.color.gold));				
				break;
			case 36:
				titleView.setText("Google Play");
				iconView.setVisibility(View.GONE);
				backgroundLayout.setBackgroundResource(R.drawable.corner2);
				titleView.setTextColor(getResources().getColor(R.color.gold));				
				break;
			case 37:
				titleView.setText("Servired");
				iconView.setVisibility(View.GONE);
				backgroundLayout.setBackgroundResource(R.drawable.corner2);
				titleView.setTextColor(getResources().getColor(R.color.gold));				
				break;
			case 38:
				titleView.setText(context.getString(R.string.makemevip));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 39:
				titleView.setText(context.getString(R.string.makemevip));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 40:
				titleView.setText(context.getString(R.string.retry));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				// Only type 40 uses icon2, and it gets the icon typeface here because the
				// constructor sets fonts only on title and icon.
				TextView icon = (TextView) findViewById(R.id.icon2);
				icon.setVisibility(View.VISIBLE);
				icon.setTypeface(AppState.iconTypeface);
				icon.setText("\uf3c2");
				break;
			case 41:
				titleView.setText(context.getString(R.string.share));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 42:
				titleView.setText(context.getString(R.string.reset));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 43:
				titleView.setText(context.getString(R.string.govip));							
				titleView.setTextColor(getResources().getColor(R.color.white));
				drawable.setColor(getResources().getColor(R.color.gold));
				iconView.setVisibility(View.GONE);
				break;
			case 44:
				titleView.setText(context.getString(R.string.changepassword));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				// Sizes come from dimension resources in pixels, so spacing follows screen
				// density. If size20dp is 20dp, a density of 2.0 gives a 40 px left margin.
				int size20 = res.getDimensionPixelSize(R.dimen.size20dp);
				int size5 = res.getDimensionPixelSize(R.dimen.size5dp);				
				layoutParams.setMargins(size20, size5, size5, size5);
				// Setting the params back is what makes the view apply the new margins.
				backgroundLayout.setLayoutParams(layoutParams);
				break;
			case 45:
				titleView.setText(context.getString(R.string.invitefriend));				
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				int size20_2 = res.getDimensionPixelSize(R.dimen.size20dp);
				int size5_2 = res.getDimensionPixelSize(R.dimen.size5dp);						
				// Mirror of type 44: here the wide margin is on the right and the other three
				// sides use the small size.
				layoutParams.setMargins(size5_2, size5_2, size20_2, size5_2);
				backgroundLayout.setLayoutParams(layoutParams);
				break;	
			case 46:
				titleView.setText(context.getString(R.string.changepassword));
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
			case 47:
				titleView.setText("");
				// The social types hide the title completely so only the glyph shows in the round
				// layout.
				titleView.setVisibility(View.GONE);
				drawable.setColor(getResources().getColor(R.color.facebook));
				iconView.setText("\uf258");
				break;
			case 48:
				titleView.setText("");
				titleView.setVisibility(View.GONE);
				drawable.setColor(getResources().getColor(R.color.twitter));
				iconView.setText("\uf44e");
				break;
			case 49:
				titleView.setText(context.getString(R.string.installnow));
				drawable.setColor(getResources().getColor(R.color.ixdavia));
				// Same logo treatment as type 7, with a different label.
				iconView.setVisibility(View.INVISIBLE);
				iconImage.setImageResource(R.drawable.logo_white);
				iconImage.setVisibility(View.VISIBLE);
				break;
			case 50:
				titleView.setText(context.getString(R.string.rateus));							
				drawable.setColor(getResources().getColor(R.color.orangeparty));
				iconView.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Delegates unchanged, so pressing and click handling behave as in a plain RelativeLayout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return super.onTouchEvent(event);
	}
}
