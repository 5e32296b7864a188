/*
 * Builds a screen of two tappable lists, sound effects and vocal effects, from parallel arrays,
 * and applies the chosen effect to the shared audio engine held in AppState. onCreate inflates one
 * row per array entry, in array order, and only rows that are free or unlocked by a VIP account
 * get a click handler. Each click sets the engine's effect and then calls refreshSelection, which
 * repaints both lists from the engine's current effect code. The activity publishes itself in
 * AppState and a static field, and raises the engine's effectsOpen flag only while resumed.
 */
package com.ixdavia.party;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixdavia.util.ActivityTracker;
import com.ixdavia.helpers.DialogHelper;
import com.ixdavia.common.AppState;

public class EffectsActivity extends AppCompatActivity
{
    private ActivityTracker activityTracker = new ActivityTracker();

    private static Activity currentActivity;

    /**
     * Index k of effectNames, effectIcons, effectCodes and effectFreeFlags together describe one
     * row, so all four arrays must keep the same length and order; the build loop is bounded by
     * effectNames.length.
     */
    String[] effectNames = {
            "No effect", "Reverb", "Echo",
            "Perfect", "Warm", "Bright",
            "Epic Diva", "Robot", "Mouse Voice",
            "Deep Voice"
    };

    String[] effectIcons = {
            "\uF3C2", "\uF12C", "\uF10C",
            "\uF142", "\uF48F", "\uF112",
            "\uF402", "\uF125", "\uF33C",
            "\uF252"
    };

    /**
     * Codes passed to the audio engine and matched against its currentEffect; none of them appears
     * in vocalCodes, so at most one row across both lists is highlighted.
     */
    int[] effectCodes = {
            0, 15, 14,
            1, 3, 8,
            7, 11, 12,
            13
    };

    // effects that can be used without a VIP account
    boolean[] effectFreeFlags = {
            true, true, true,
            false, false, false,
            false, false, false,
            false
    };

    /**
     * Same parallel layout as the sound arrays: vocalNames, vocalIcons, vocalCodes and
     * vocalFreeFlags must stay aligned by index.
     */
    String[] vocalNames = {
            "Rock", "Dance", "Old Vinyl",
            "Studio", "Concert Hall", "Live"
    };

    String[] vocalIcons = {
            "\uF249", "\uF2C5", "\uF11D",
            "\uF2C8", "\uF425", "\uF3FA"
    };

    int[] vocalCodes = {
            9, 10, 2,
            6, 5, 4
    };

    // vocal effects that can be used without a VIP account
    boolean[] vocalFreeFlags = {
            true, true, false,
            true, false, false
    };
    /**
     * Child k of each layout is the row for array index k, because rows are added in array order;
     * refreshSelection depends on that match.
     */
    LinearLayout soundEffectsLayout;
    LinearLayout vocalEffectsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept in a static field because refreshSelection reads resources through it rather than
        // through this; cleared again in onDestroy.
        currentActivity = this;

        DialogHelper.setupActivity(currentActivity, true);

        AppState.effectsActivity = this;

        int k;

        setContentView(R.layout.effects);

        soundEffectsLayout = (LinearLayout) findViewById(R.id.soundEffects);

        LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        for (k = 0; k < effectNames.length; k++)
        {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.roweffect, null);

            MyTextView titleView = (MyTextView) row.findViewById(R.id.titulo);
            titleView.setText(effectNames[k]);

            TextView iconView = (TextView) row.findViewById(R.id.icon);
            iconView.setTypeface(AppState.iconTypeface);
            iconView.setText(effectIcons[k]);

            RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
            RelativeLayout vip = (RelativeLayout) row.findViewById(R.id.vip);
            TextView vipIcon = (TextView) row.findViewById(R.id.iconvip);
            vipIcon.setTypeface(AppState.iconTypeface);
            vipIcon.setText("\uF181");

            // A row is usable if it is free or the account type equals VIP in any letter case; for
            // example "Perfect" at index 3 has flag false, so it is usable only for VIP.
            if (effectFreeFlags[k] || AppState.accountType.equalsIgnoreCase("VIP"))
            {
                // The handler needs a final copy because k keeps changing after the listener is
                // created.
                final int index = k;

                row.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The highlight is then rebuilt from the engine's reported currentEffect
                        // rather than from this index.
                        AppState.audioEngine.setEffect(effectCodes[index]);

                        refreshSelection();
                    }
                });
                // INVISIBLE hides the VIP badge but keeps its space, so usable and locked rows
                // line up the same.
                vip.setVisibility(View.INVISIBLE);
            } else
            {
                // Locked rows get no click listener, keep the VIP badge and are drawn grey on the
                // cornereffect3 background; refreshSelection's reset pass leaves them in this
                // state.
                iconView.setTextColor(getResources().getColor(R.color.grey2));
                titleView.setTextColor(getResources().getColor(R.color.grey2));
                background.setBackgroundDrawable(getResources().getDrawable(R.drawable.cornereffect3));
            }

            // Adding in loop order keeps the child index equal to the array index.
            soundEffectsLayout.addView(row);
        }

        vocalEffectsLayout = (LinearLayout) findViewById(R.id.vocalEffects);

        for (k = 0; k < vocalNames.length; k++)
        {
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.roweffect, null);

            TextView titleView = (TextView) row.findViewById(R.id.titulo);
            titleView.setText(vocalNames[k]);

            TextView iconView = (TextView) row.findViewById(R.id.icon);
            iconView.setTypeface(AppState.iconTypeface);
            iconView.setText(vocalIcons[k]);

            RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
            RelativeLayout vip = (RelativeLayout) row.findViewById(R.id.vip);
            TextView vipIcon = (TextView) row.findViewById(R.id.iconvip);
            vipIcon.setTypeface(AppState.iconTypeface);
            vipIcon.setText("\uF181");


            // Same lock rule with the vocal flags; for example "Old Vinyl" at index 2 is locked
            // unless the account is VIP.
            if (vocalFreeFlags[k] || AppState.accountType.equalsIgnoreCase("VIP"))
            {
                final int index = k;


                row.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        AppState.audioEngine.setEffect(vocalCodes[index]);

                        refreshSelection();
                    }
                });
                vip.setVisibility(View.INVISIBLE);

            } else
            {
                iconView.setTextColor(getResources().getColor(R.color.grey2));
                titleView.setTextColor(getResources().getColor(R.color.grey2));
                background.setBackgroundDrawable(getResources().getDrawable(R.drawable.cornereffect3));
            }

            vocalEffectsLayout.addView(row);
        }

        activityTracker.track(this);

        // Runs only after both lists are filled, because refreshSelection walks the children of
        // both layouts.
        refreshSelection();

        // Replaces the default title with a custom bar whose close icon finishes the activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.color.orangeparty));
        View viewActionBar = inflater.inflate(R.layout.actionbar3, null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(viewActionBar);
        TextView closeIcon = (TextView) viewActionBar.findViewById(R.id.TextIcon);
        closeIcon.setTypeface(AppState.iconTypeface);
        closeIcon.setText("X");
        closeIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        TextView textTitle = (TextView) viewActionBar.findViewById(R.id.TextTitle);
        textTitle.setText(R.string.voicefx);

        TextView icn = (TextView) findViewById(R.id.icn);
        icn.setTypeface(AppState.iconTypeface);
        icn.setText("\uF142");

        TextView icn2 = (TextView) findViewById(R.id.icn2);
        icn2.setTypeface(AppState.iconTypeface);
        icn2.setText("\uF3A4");
    }

    protected void onPause()
    {
        super.onPause();

        // The engine's effectsOpen flag is true only between onResume and onPause.
        AppState.audioEngine.effectsOpen = false;
    }

    protected void onResume()
    {
        super.onResume();

        AppState.audioEngine.effectsOpen = true;
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void onDestroy()
    {
        super.onDestroy();

        AppState.effectsActivity = null;
        // Cleared only if it still points here, so a newer instance that has already stored itself
        // is not cleared.
        if (currentActivity == this)
            currentActivity = null;
    }

    // resets the look of all usable rows and highlights the currently active effect
    public final void refreshSelection()
    {
        int k;
        View row;
        // First pass resets every usable row to the normal background and grey text; locked rows
        // are skipped so they keep the grey look set in onCreate.
        for (k = 0; k < soundEffectsLayout.getChildCount(); k++)
        {
            if (effectFreeFlags[k] || AppState.accountType.equalsIgnoreCase("VIP"))
            {
                row = soundEffectsLayout.getChildAt(k);

                RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
                background.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.cornereffect1));

                TextView textView = (TextView) row.findViewById(R.id.titulo);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.greyparty));
                textView = (TextView) row.findViewById(R.id.icon);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.greyparty));
            }
        }

        for (k = 0; k < vocalEffectsLayout.getChildCount(); k++)
        {
            if (vocalFreeFlags[k] || AppState.accountType.equalsIgnoreCase("VIP"))
            {
                row = vocalEffectsLayout.getChildAt(k);

                RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
                background.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.cornereffect1));

                TextView textView = (TextView) row.findViewById(R.id.titulo);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.greyparty));
                textView = (TextView) row.findViewById(R.id.icon);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.greyparty));
            }
        }

        // Read once so both highlight passes compare against the same value.
        int currentEffect = AppState.audioEngine.currentEffect;

        // Second pass marks the row whose code equals currentEffect with cornereffect2 and white
        // text; it does not check the free flags, and if the code is in neither array no row is
        // highlighted.
        for (k = 0; k < effectCodes.length; k++)
        {
            if (effectCodes[k] == currentEffect)
            {
                row = soundEffectsLayout.getChildAt(k);

                RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
                background.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.cornereffect2));

                TextView textView = (TextView) row.findViewById(R.id.titulo);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.white));
                textView = (TextView) row.findViewById(R.id.icon);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.white));
            }
        }

        // For example a currentEffect of 2 matches vocalCodes index 2, so the "Old Vinyl" row
        // turns white.
        for (k = 0; k < vocalCodes.length; k++)
        {
            if (vocalCodes[k] == currentEffect)
            {
                row = vocalEffectsLayout.getChildAt(k);

                RelativeLayout background = (RelativeLayout) row.findViewById(R.id.background);
                background.setBackgroundDrawable(currentActivity.getResources().getDrawable(R.drawable.cornereffect2));

                TextView textView = (TextView) row.findViewById(R.id.titulo);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.white));
                textView = (TextView) row.findViewById(R.id.icon);
                textView.setTextColor(currentActivity.getResources().getColor(R.color.white));
            }
        }
    }
}
