/*
 * One activity serves both the login and the sign-up screen, chosen by the boolean
 * "IsRegisterScreen" extra. In login mode, the button checks connectivity and then logs in and
 * loads the user's data on a worker thread, copying the result into AppState. In sign-up mode, the
 * input is validated locally, then availability is checked and the user registered on a worker
 * thread. Both paths store username, password and user id in the "KARAOKEPARTY.CFG" preferences,
 * clear the stored push registration values, open HomeActivity and finish the entry activity and
 * this one. Dialog changes are posted back through runOnUiThread, and the shared dialog fields are
 * dismissed in onPause.
 */
package com.ixdavia.party;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.ixdavia.common.AppState;
import com.ixdavia.helpers.Analytics;
import com.ixdavia.helpers.DialogHelper;
import com.ixdavia.server.ServerApi;

import java.util.Locale;

/**
 * This class display the login/register screen
 * 
 * 
 */
public class LoginActivity extends Activity {
	private AlertDialog alertDialog;
	Dialog messageDialog;
	Dialog progressDialog;
	/**
	 * Holds this activity so the anonymous listeners and runnables can reach it.
	 */
	Activity activity;
	EditTextGeneric userField;
	EditTextGeneric passwordField;
	ServerApi serverApi;
	private boolean registerMode = false;
	/**
	 * Filled only in sign-up mode from the "EmailFacebook" and "IdFacebook" extras; a non-empty
	 * email hides the email field and replaces its input.
	 */
	String facebookEmail = "";
	String facebookId = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		DialogHelper.setupActivity(this, true);
		serverApi = new ServerApi();
		
		// Check which screen is the one open
		try {
			// getExtras() is null when the activity was started without extras; the catch turns
			// that into login mode, and a missing key also yields false.
			registerMode = this.getIntent().getExtras().getBoolean("IsRegisterScreen");
		} catch (Exception ex) {
			registerMode = false;
		}

		if (!registerMode) {
			// We show the login screen

			setContentView(R.layout.login);
			userField = (EditTextGeneric) findViewById(R.id.editUser);
			passwordField = (EditTextGeneric) findViewById(R.id.editPass);
			
			((View) findViewById(R.id.layoutLost)).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					Intent i = new Intent(view.getContext(), WebViewActivity.class);
					i.putExtra("url", "http://www.singalong.example/android/lostpw.php?language=" + AppState.language);
					i.putExtra("type", 6);
					activity.startActivityForResult(i, 0);
				}
			});
					
		} else {
			// We show the register screen
			
			setContentView(R.layout.signup);
			
			try {
				// getString can return null, so later checks test for null as well as for the
				// empty string.
				facebookEmail = this.getIntent().getExtras().getString("EmailFacebook");
				facebookId = this.getIntent().getExtras().getString("IdFacebook");
			} catch (Exception ex) {
				facebookEmail = "";
				facebookId = "";
			}
			if (facebookEmail != null && !facebookEmail.equals("")) 
				findViewById(R.id.layoutEmail).setVisibility(View.GONE);
			TextView txtTextoPrivacy = (TextView) findViewById(R.id.TextoPrivacy);
			txtTextoPrivacy.setTypeface(AppState.typeface);
			findViewById(R.id.layoutTextoPrivacy).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(view.getContext(), WebViewActivity.class);
					i.putExtra("url", "http://www.singalong.example/help/privacy.php" + "?android=1&language=" + AppState.language);
					i.putExtra("type", 4);
					activity.startActivityForResult(i, 0);			
					Analytics.trackEvent("[PFX]privacy[SFX]", activity);
				}
			});

		}
		// Looked up after either layout is set, so both layouts must contain this view.
		TextView txtTextoWithEmail = (TextView) findViewById(R.id.TextoWithEmail);
		txtTextoWithEmail.setTypeface(AppState.typeface);		

		if (! registerMode)
			findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
	
				public void onClick(final View view) {
					if (!NetworkChecker.isConnected(activity)) {
						messageDialog = DialogHelper.showWarning(activity, R.string.nointernet2);
						return;
					}

					// The progress dialog is shown before the fields are read, so every exit from
					// the worker below dismisses it.
					progressDialog = new LoadingDialog(activity, R.string.loading);
					progressDialog.show();
					new Thread(new Runnable() {					
						public void run() {
							// Get Username and Password
							String username = userField.getTextValue().trim();
							String password = passwordField.getTextValue().trim();
							if (username.length() == 0 || password.length() == 0) {
								activity.runOnUiThread(new Runnable() { public void run() {
									messageDialog = DialogHelper.showMessageResource(view.getContext(), R.string.usernamepasswordempty); } });
								if (progressDialog != null)
									progressDialog.dismiss();
								return;
							}
	
							// Try to login
							boolean loginResult = loginUser(LoginActivity.this, username, password);
							if (!loginResult) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										messageDialog = DialogHelper.showMessageResource(view.getContext(), R.string.loginincorrect);
									}
								});
							} else {
								// Each value gets its own edit and synchronous commit.
								SharedPreferences settings = new PreferencesWrapper(activity,
										activity.getSharedPreferences("KARAOKEPARTY.CFG", Context.MODE_PRIVATE));
								settings.edit().putString("rk_username", AppState.username).commit();
								settings.edit().putString("rk_password", password).commit();
								settings.edit().putString("rk_userid", AppState.userId).commit();
	
								// Reset the push registration data
								settings.edit().putFloat("c2dm_registrationVersion", 0.0f).commit();
								settings.edit().putString("c2dm_registrationId", "").commit();
	
								// If the user is logged in, we show the home screen
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (AppState.appMode == 1) {
											Intent i = new Intent(activity, HomeActivity.class);
											activity.startActivityForResult(i, 0);
										} else {
											Intent i = new Intent(activity, HomeActivity.class);
											activity.startActivityForResult(i, 0);
										}
	
										// Close the entry activity
										try {
											// The entry activity may be unset, and any failure
											// while finishing it is ignored so this activity still
											// closes.
											if (AppState.entryActivity != null)
												AppState.entryActivity.finish();
										} catch (Exception ex) {}
	
										// Close this activity
										activity.finish();
									}
								});
							}
							if (progressDialog != null)
								progressDialog.dismiss();
						}
					}).start();
				}
			});
		else {
			
			findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					// Values are read on the UI thread into finals so the worker thread can
					// capture them.
					final String username = ((EditTextGeneric) activity.findViewById(R.id.editUser)).getTextValue().trim();
					final String email;
					if (facebookEmail != null && !facebookEmail.equalsIgnoreCase(""))
						email = facebookEmail;
					else
						email = ((EditTextGeneric) activity.findViewById(R.id.editEmail)).getTextValue().trim();
					final String password = ((EditTextGeneric) activity.findViewById(R.id.editPass)).getTextValue().trim();
					// The country is sent as the spinner index plus one, so the first entry sends
					// "1".
					final String country = String.valueOf(((SpinnerGeneric) activity.findViewById(R.id.editCountry)).getSelectedIndex() + 1);
					
					
					// Runs synchronously and shows its own error dialog when it returns false.
					if (validateRegistration(view, username, email, password)) {
						// We can now proceed to create the user
						progressDialog = new LoadingDialog(activity, R.string.registerwaiting);
						progressDialog.show();
						new Thread(new Runnable() {
							public void run() {
								Log.v("reg1", String.valueOf(System.currentTimeMillis()));
								// By the branches below, 0 means both are available, 1 means the
								// username is taken and 2 means the email is taken; any other
								// value only dismisses the progress dialog.
								final int result = ServerApi.checkAvailability(username, email);
								Log.v("reg2", String.valueOf(System.currentTimeMillis()));
	
								if (result == 0) {
									// Username and email are available: register the user
									String gender = "";

									if (gender.equalsIgnoreCase("male"))
										gender = "hombre";
									else if (gender.equalsIgnoreCase("female"))
										gender = "mujer";
									SharedPreferences settings = new PreferencesWrapper(activity,
											activity.getSharedPreferences("KARAOKEPARTY.CFG", Context.MODE_PRIVATE));
									// Once five successful registrations are recorded in these
									// preferences, the flow only dismisses the progress dialog,
									// without registering or showing a message.
									if (settings.getInt("numRegistrations", 0) >= 5) {
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									} else {
										// Keeps the device language only if it is in this list, so
										// "it" becomes "en"; "in" is the code Java uses for
										// Indonesian.
										String myLanguage = Locale.getDefault().getLanguage();
										if (!myLanguage.equals("es") && !myLanguage.equals("ja") &&
											!myLanguage.equals("pt") && !myLanguage.equals("fr") &&
											!myLanguage.equals("de") && !myLanguage.equals("in") &&
											!myLanguage.equals("zh") && !myLanguage.equals("vi"))
											myLanguage = "en";
										// A stored "myLanguage" preference takes precedence over
										// the device default.
										myLanguage = settings.getString("myLanguage", myLanguage);
										String registerUserId = serverApi.registerUser(LoginActivity.this, username, email, password, "", "", "", country, gender, facebookId, myLanguage, false, "", "");
										Log.v("reg3", String.valueOf(System.currentTimeMillis()));
										if (registerUserId != "") {
											AppState.loggedIn = true;
											AppState.username = username;
											AppState.loginType = "2";
											AppState.userId = registerUserId;
											settings.edit().putString("rk_username", username).commit();
											settings.edit().putString("rk_password", password).commit();
											settings.edit().putString("rk_userid", AppState.userId).commit();
											
											// The counter increases only after registerUser
											// returns an id, which feeds the limit checked above.
											int numRegistrations = settings.getInt("numRegistrations", 0);
											numRegistrations++;
											settings.edit().putInt("numRegistrations", numRegistrations).commit();
	
											// Reset the push registration data
											settings.edit().putFloat("c2dm_registrationVersion", 0.0f).commit();
											settings.edit().putString("c2dm_registrationId", "").commit();
											
											// Send Event: Sign Up
											Analytics.trackEvent("[PFX]sign_up[SFX]", activity);
											// Failures from the Facebook event logger are ignored
											// so they cannot stop the navigation that follows.
											try {
								            	AppEventsLogger logger = AppEventsLogger.newLogger(activity);
								            	logger.logEvent("fb_mobile_complete_registration");
								            } catch (Exception ex) {}												
	
											if (progressDialog != null) {
												progressDialog.dismiss();
											}
	
											if (AppState.appMode == 1) {
												activity.runOnUiThread(new Runnable() {
													public void run() {
														Intent i = new Intent(activity, HomeActivity.class);
														activity.startActivityForResult(i, 0);
													}
												});
												
											} else {
												activity.runOnUiThread(new Runnable() {
													public void run() {
														Intent i = new Intent(activity, HomeActivity.class);
														activity.startActivityForResult(i, 0);
													}
												});
											}
	
											// Close the entry activity
											try {
												activity.runOnUiThread(new Runnable() {
													public void run() {
														if (AppState.entryActivity != null)
															AppState.entryActivity.finish();
													}
												});
											} catch (Exception e) {}
	
											// Close this activity
											activity.finish();
	
										} else {
											if (progressDialog != null) {
												progressDialog.dismiss();
											}
											activity.runOnUiThread(new Runnable() {
												public void run() {
													messageDialog = DialogHelper.showMessageResource(view.getContext(), R.string.regko7);
												}
											});
										}
									}
								} else {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									activity.runOnUiThread(new Runnable() {
										public void run() {
											// Only codes 1 and 2 show a message; other non-zero
											// results end silently.
											if (result == 1) {
												// Username taken
												messageDialog = DialogHelper.showMessage(view.getContext(), view.getContext().getString(R.string.usernametaken));
											} else if (result == 2) {
												// Email taken
												messageDialog = DialogHelper.showMessage(view.getContext(), view.getContext().getString(R.string.emailtaken));
											}
										}
									});
								}
							}
						}).start();
					}
				}
			});

			// Starts a new LoginActivity without the extra, so it opens in login mode, and
			// finishes this sign-up screen.
			findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					Intent i = new Intent(activity, LoginActivity.class);
					startActivityForResult(i, 0);
					finish();
				}
			});	
		}		
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses any open dialog so none outlives the visible activity; the references are
		// kept.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Login the user
	 * 
	 * @param activity
	 *        the activity that calls this method
	 * @param username
	 *        the nick of the user
	 * @param password
	 *        the pw of the user
	 * @return true is all ok, false if login was not successful
	 */
	private static boolean loginUser(LoginActivity activity, String username, String password) {
		// The && skips loadUserData when login fails; loadUserData receives AppState.username as
		// it stands after login, not the typed name.
		if (activity.serverApi.login(username, password) && activity.serverApi.loadUserData(AppState.username)) {

			AppState.loggedIn = true;
			// Copies the loaded user record into the global AppState that later screens read.
			AppState.username = activity.serverApi.userData.username;
			AppState.userId = activity.serverApi.userData.userId;
			AppState.freePlays = activity.serverApi.userData.freePlays;
			AppState.currentUser = activity.serverApi.userData;
			AppState.loginType = activity.serverApi.userData.loginType;

			AppState.profileA = activity.serverApi.userData.profileA;
			AppState.profileB = activity.serverApi.userData.profileB;
			AppState.profileC = activity.serverApi.userData.profileC;
			AppState.profileD = activity.serverApi.userData.profileD;
			return true;
		}

		return false;
	}

	/**
	 * Validates a registration and shows an error dialog if it is not valid
	 */
	final boolean validateRegistration(View view, String username, String email, String password) {

		// Every failing check appends its message, so several problems show together in one
		// dialog; errores only flags that at least one failed.
		boolean returnCode = false;
		int errores = 0;
		String msgerrores = "";

		// Validate Username
		if (username.length() < 3 || username.length() > 25) {
			// The length must be 3 to 25 inclusive, e.g. "ab" fails here.
			msgerrores = msgerrores + getString(R.string.regko1);
			errores = 1;
		}
		// Only ASCII letters, digits, hyphen and underscore pass, so "joe.b" adds regko2; an empty
		// name passes this loop but fails the length check.
		String permittedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
		boolean goodname = true;
		for (int n = 0; n < username.length(); n++) {
			if (permittedChars.indexOf(username.charAt(n)) == -1) {
				goodname = false;
			}
		}
		if (!goodname) {
			msgerrores = msgerrores + getString(R.string.regko2);
			errores = 1;
		}

		// Validate Email
		int emailstatus = 0;
		/* Status:
		 * 0 - Ok
		 * 1 - Wrong
		 * 2 - Blanks
		 */
		if (email.indexOf(" ") != -1) {
			// A space anywhere gives status 2 before any other email check runs.
			emailstatus = 2;
		} else {
			// "@" has to exist
			if (email.indexOf("@") == -1) {
				emailstatus = 1;
			} else {
				// recomposition
				int positionArroba = email.indexOf("@");
				String localPart = email.substring(0, positionArroba);
				String domain = email.substring(positionArroba + 1);
				// The local part is only checked for being empty or exactly "."; its characters
				// are not checked.
				if (localPart.length() == 0)
					emailstatus = 1;
				else if (localPart.equals("."))
					emailstatus = 1;
				else if (domain.length() == 0)
					emailstatus = 1;
				else if (domain.indexOf(".") == -1)
					emailstatus = 1;
				else {
					// The domain needs a dot that is neither first nor last, so "x@mail." and
					// "x@.com" fail.
					int lastIndex = domain.length() - 1;					
					if (domain.charAt(0) == '.' || domain.charAt(lastIndex) == '.')
						emailstatus = 1;
					else if (isInvalidEmail(domain))
						emailstatus = 1;
					else
						emailstatus = 0;
				}
			}
		}
		if (emailstatus != 0) {
			if (emailstatus == 1) {
				msgerrores = msgerrores + getString(R.string.regko3);
				errores = 1;
			}
			if (emailstatus == 2) {
				msgerrores = msgerrores + getString(R.string.regko4);
				errores = 1;
			}
		}

		// Email length
		if (email.length() > 60) {
			// Checked apart from the status above, so a long, malformed address adds two messages.
			msgerrores = msgerrores + getString(R.string.regko5);
			errores = 1;
		}

		// Password
		if (password.equals("")) {
			msgerrores = msgerrores + getString(R.string.regko6);
			errores = 1;
		}

		if (errores != 0) {
			// The dialog is shown directly because this method runs on the UI thread from the
			// click handler.
			messageDialog = DialogHelper.showMessage(view.getContext(), msgerrores);						
		} else {
			returnCode = true;
		}
		return returnCode;
	}

	/**
	 * Function to check if an email adress is wrong
	 */
	private static boolean isInvalidEmail(String email) {
		// Applied to the domain part; it returns true at the first character outside the set, or
		// at two dots in a row, e.g. "mail..com" stops at the first dot.
		boolean isInvalid = false;
		String permittedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.";
		for (int n = 0; n < email.length(); n++) {
			if (permittedChars.indexOf(email.charAt(n)) == -1) {
				isInvalid = true;
				break;
			}
			if (email.charAt(n) == '.') {
				if (n != email.length() - 1) {
					if (email.charAt(n + 1) == '.') {
						isInvalid = true;
						break;
					}
				}
			}
		}
		return isInvalid;
	}
}
