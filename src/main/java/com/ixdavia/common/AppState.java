package com.ixdavia.common;

import android.app.Activity;
import android.graphics.Typeface;

import com.ixdavia.party.EffectsActivity;
import com.ixdavia.server.UserData;

/**
 * State shared by the screens of the app: the logged-in user, the fonts, the audio engine and the
 * current performance.
 */
public class AppState {
	// Fonts; null means the default font.
	public static Typeface iconTypeface;
	public static Typeface titleTypeface;
	public static Typeface typeface;

	// The logged-in user; "" while nobody is logged in.
	public static boolean loggedIn = false;
	public static String username = "";
	public static String userId = "";
	public static String loginType = "";
	public static String accountType = "";
	public static int freePlays = 0;
	public static UserData currentUser;
	public static String profileA = "";
	public static String profileB = "";
	public static String profileC = "";
	public static String profileD = "";

	// Language of the web pages and of the user's profile
	public static String language = "en";
	public static String userLanguage = "en";

	public static int appMode = 0;
	public static String customButtonText = "";

	// The first screen, closed once the user has logged in or signed up
	public static Activity entryActivity;
	public static EffectsActivity effectsActivity;

	public static AudioEngine audioEngine = new AudioEngine();
	// Level reported by the microphone meter
	public static int soundLevel = 0;
	public static Performer currentPerformer;
	public static Song currentSong;
	public static ScoreRecorder scoreRecorder = new ScoreRecorder();
	public static AppStatus appStatus = new AppStatus();
}
