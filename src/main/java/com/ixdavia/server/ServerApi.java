package com.ixdavia.server;

import android.app.Activity;
import android.util.Log;

import com.ixdavia.common.AppState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the app's server: GET requests with URL-encoded parameters, XML replies.
 */
public class ServerApi {
	/** Base address of the server's scripts. */
	public static String serverUrl = "http://www.singalong.example/android/";

	public UserData userData;

	/**
	 * Sends a push registration id; returns the server's reply ("" when it can't be reached).
	 */
	public static String registerPushId(String registrationId, String userId, String language) {
		return request("registerpush.php", "regid", registrationId, "userid", userId, "lang", language);
	}

	/**
	 * @return 0 if the name and the e-mail are free, 1 if the name is taken, 2 if the e-mail is
	 *         taken, -1 if the server can't be reached
	 */
	public static int checkAvailability(String username, String email) {
		try {
			return Integer.parseInt(tag(request("checkavailability.php", "username", username, "email", email), "respond").trim());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Creates a user; returns its id, or "" when the server refuses it.
	 */
	public String registerUser(Activity activity, String username, String email, String password, String name,
			String surname, String birthDate, String country, String gender, String facebookId, String language,
			boolean newsletter, String googleId, String photo) {
		String id = tag(request("register.php", "username", username, "email", email, "password", password,
				"name", name, "surname", surname, "birthdate", birthDate, "country", country, "gender", gender,
				"facebookid", facebookId, "language", language, "newsletter", newsletter ? "1" : "0",
				"googleid", googleId, "photo", photo), "respond").trim();
		if (id.length() == 0 || id.equals("KO"))
			return "";
		return id;
	}

	/**
	 * Checks the name and password; on success the name is the logged-in user's.
	 */
	public boolean login(String username, String password) {
		if (!request("login.php", "username", username, "password", password).contains("<respond>OK</respond>"))
			return false;
		AppState.username = username;
		return true;
	}

	/**
	 * Fills userData with the user's data.
	 */
	public boolean loadUserData(String username) {
		String reply = request("userdata.php", "username", username);
		if (reply.indexOf("<user>") == -1)
			return false;
		UserData data = new UserData();
		data.username = tag(reply, "username");
		data.userId = tag(reply, "userid");
		try {
			data.freePlays = Integer.parseInt(tag(reply, "freeplays").trim());
		} catch (NumberFormatException ex) {
			data.freePlays = 0;
		}
		data.loginType = tag(reply, "logintype");
		data.profileA = tag(reply, "profilea");
		data.profileB = tag(reply, "profileb");
		data.profileC = tag(reply, "profilec");
		data.profileD = tag(reply, "profiled");
		userData = data;
		return true;
	}

	/**
	 * GET of a script with name/value pairs; returns the reply, or "" on failure.
	 */
	static String request(String script, String... params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(serverUrl).append(script);
			for (int i = 0; i < params.length; i += 2) {
				url.append(i == 0 ? '?' : '&').append(params[i]).append('=');
				url.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception ex) {
			Log.e("ServerApi", script + ": " + ex);
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Text of the first element with that name ("" if there is none).
	 */
	static String tag(String xml, String name) {
		int start = xml.indexOf("<" + name + ">");
		int end = xml.indexOf("</" + name + ">");
		if (start == -1 || end < start)
			return "";
		return xml.substring(start + name.length() + 2, end);
	}
}
