/*
 * Runs a timed clap meter after a performance. A loop every 50 ms turns AppState.soundLevel into a
 * running score and shows it. While PlaybackController is active, the loop also sends the score
 * onward. After 6 seconds, or on skip or back, the score is saved and CongratsActivity opens with
 * it. Retry saves the score and starts StartSingActivity instead. loadingDialog marks that the
 * score was submitted, so those three exits reach submitAndNavigate at most once. onPause stops
 * both loops.
 */
package com.ixdavia.party;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdavia.common.AppState;
import com.ixdavia.common.PlaybackController;
import com.ixdavia.helpers.DialogHelper;

public class ClapMeterActivity extends AppCompatActivity {

	TextView clapCounter;	
	private Handler delayHandler = new Handler();
	Handler updateHandler = new Handler();
	int score = 0;
	/**
	 * Set in onCreate and used by the runnables and listeners to reach the latest created
	 * activity.
	 */
	static Activity instance;
	/**
	 * Counts loop ticks while playback is active, so scores are sent at spaced intervals.
	 */
	int tickCount = 0;
	/**
	 * Starts at -1 so the first score, even 0, differs and is sent.
	 */
	int lastPostedScore = -1;
	LoadingDialog loadingDialog;
	com.plattysoft.leonids.c particleEmitter;
	
	private Runnable autoAdvanceRunnable = new Runnable() 
	{
		@Override
		public final void run() 
		{					
			// loadingDialog is set once the score is submitted: it is saved and sent only once.
			if (loadingDialog != null) return;
			saveScore();
			submitAndNavigate();
		}
	};
	
	private Runnable scoreUpdater = new Runnable() 
	{
		@Override
		public final void run() 
		{					
			if (AppState.soundLevel > 900)
			{
				// score is an int, so += truncates: a level of 1200 adds 2.4, kept as 2, and a
				// level of 950 adds 1.9, kept as 1.
				score += AppState.soundLevel / 500.0f;
				Log.e("clap",String.valueOf(AppState.soundLevel));
			}
			if (PlaybackController.getInstance().isActive())
			{
				tickCount++;
				// Sends at most every sixth tick, about 300 ms at 50 ms per tick, and only if the
				// score changed. An unchanged score lets tickCount keep growing, so the next
				// change is sent on the tick where it appears.
				if (tickCount > 5 && lastPostedScore != score)
				{
					PlaybackController.getInstance().sendScore(String.valueOf(score));				
					lastPostedScore = score;
					tickCount = 0;
				}
			}
			// The handler was created on the UI thread, so this runs immediately rather than being
			// queued elsewhere.
			instance.runOnUiThread(new Runnable() {

				@Override
				public final void run() 
				{
					clapCounter.setText(String.valueOf(score));
				}
            	
            });
			// Reschedules itself; the loop only ends when onPause removes the callback.
			updateHandler.postDelayed(this, 50);  
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		instance = this;
		DialogHelper.setupActivity(this, true);
		setContentView(R.layout.clapmeter);	
		clapCounter = (TextView) findViewById(R.id.clapcounter);
		clapCounter.setTypeface(AppState.titleTypeface);
		Display display = getWindowManager().getDefaultDisplay();
        particleEmitter = new com.plattysoft.leonids.c(this, (byte) 0);
        particleEmitter.a();
        particleEmitter.a(display.getWidth()/2, display.getHeight()/2);
		// Auto-advance fires after 6000 ms, and the score loop starts right away.
		delayHandler.postDelayed(autoAdvanceRunnable, 6000);	
		updateHandler.postDelayed(scoreUpdater, 0);		
		ActionBar actionBar = getSupportActionBar();	
		// Set up the ActionBar
		actionBar.setTitle("");		
		actionBar.setBackgroundDrawable(instance.getResources().getDrawable(R.color.orangeparty));
		LayoutInflater actionbarInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = actionbarInflater.inflate(R.layout.actionbar3, null);				
		actionBar.setDisplayShowTitleEnabled(false);			
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView);	
		TextView iconTextView = (TextView) actionBarView.findViewById(R.id.TextIcon);
		iconTextView.setTypeface(AppState.iconTypeface);
		iconTextView.setVisibility(View.INVISIBLE);
		iconTextView.setOnClickListener(new View.OnClickListener() 
		{	 
			@Override
			public final void onClick(View view) 
			{
				finish();
			}
		});
		TextView titleText = (TextView) actionBarView.findViewById(R.id.TextTitle);
		titleText.setText(R.string.clapometer);
		TextView iconup = (TextView) findViewById(R.id.Texticonup);
		iconup.setTypeface(AppState.iconTypeface);
		iconup.setText("\uf402");	
		MyTextView title = (MyTextView) findViewById(R.id.Textwelldone);
    	String welldone = getString(R.string.welldone);
    	// Each link is checked, so a missing view, performer or name leaves the layout's own text.
    	if (title!=null && AppState.currentPerformer != null && AppState.currentPerformer.name != null)
    	{
    		title.setText(welldone + " " + AppState.currentPerformer.name);
    	}
		ButtonGeneric retryButton = (ButtonGeneric) findViewById(R.id.buttonRetry);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v) 
			{
				// Saves the score before restarting; resetting playback and tickCount lets the
				// next round start sending from zero.
				saveScore();
				if (PlaybackController.getInstance().isActive())
				{
					tickCount = 0;	
					PlaybackController.getInstance().reset();
				}
				Intent intent = new Intent(v.getContext(), StartSingActivity.class);			
				instance.startActivityForResult(intent, 0);
				finish();
			}		
		});	
		ButtonGeneric skipButton = (ButtonGeneric) findViewById(R.id.buttonSkip);
		skipButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View v) 
			{
				if (loadingDialog != null) return;
				saveScore();	
				submitAndNavigate();
			}
		});
	}
	
	final void submitAndNavigate()
	{
		// Assigned before anything else so the guards in the other exits see the submission at
		// once; it is shown only while the activity is not finishing.
		loadingDialog = new LoadingDialog(instance,R.string.loading);
		if (!instance.isFinishing()) 
			loadingDialog.show();
		// The worker thread posts the navigation to the UI thread and then dismisses the dialog.
		new Thread(new Runnable() 
		{
		    public final void run() 
		    {                    
		    	instance.runOnUiThread(new Runnable() 
				{
					public final void run() 
					{
						Intent intent = new Intent(instance,CongratsActivity.class);
						// The final score reaches CongratsActivity as the int extra "Score".
						intent.putExtra("Score", score);
		        		instance.startActivityForResult(intent, 0); 
		        		finish();        		    										
					}
            	});
		    	if (loadingDialog != null)
		    		loadingDialog.dismiss();
		    }
		}).start();				
	}
	
	final void saveScore()
	{
		// Records the score against the performer and song currently held in AppState.
		AppState.scoreRecorder.saveScore(score,AppState.currentPerformer,AppState.currentSong);
	}
	
	@Override
	protected void onPause() 
	{
		particleEmitter.b();
		super.onPause();
		AppState.appStatus.inForeground = false;
		// Stopping both loops here means nothing ticks in the background; onResume does not
		// restart them.
		delayHandler.removeCallbacks(autoAdvanceRunnable);
		updateHandler.removeCallbacks(scoreUpdater);
		// Dismissed so the dialog does not stay attached to an activity that is leaving.
		if (loadingDialog != null)
    		loadingDialog.dismiss();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		AppState.appStatus.inForeground = true;
	}
	
	@Override
	public void onBackPressed() 
	{  		
		//force go forward        			
		if (loadingDialog != null) return;
		saveScore();			
		submitAndNavigate();
	}	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
}
