/*
 * Replacement of the app's server (the real one can't be had here), for the start and the tests:
 * the scripts ServerApi calls (login, userdata, checkavailability, register, registerpush), on an
 * ephemeral port of 127.0.0.1, with the users and push ids kept in memory.
 */
package com.ixdavia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReplacementServer implements HttpHandler {

	/** A user account as the server keeps it. */
	public static class User {
		public String id, username, email, password, country, language;
		public int freePlays = 3;
		public String loginType = "2";
		public String[] profiles = { "", "", "", "" };
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Push registration id to the user id ("" for anonymous devices) */
	public final Map<String, String> pushIds = new HashMap<String, String>();
	/** Number of requests answered */
	public int requests;
	private final HttpServer server;
	private int nextId = 1;

	private ReplacementServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/android/", this);
		server.start();
	}

	/** Starts a server and points ServerApi at it. */
	public static ReplacementServer start() throws IOException {
		ReplacementServer replacement = new ReplacementServer();
		ServerApi.serverUrl = "http://127.0.0.1:" + replacement.server.getAddress().getPort() + "/android/";
		return replacement;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized User addUser(String username, String email, String password) {
		User user = new User();
		user.id = String.valueOf(nextId++);
		user.username = username;
		user.email = email;
		user.password = password;
		users.put(username.toLowerCase(), user);
		return user;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
		String reply;
		synchronized (this) {
			requests++;
			reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(reply.length() == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String script, Map<String, String> p) {
		if (script.equals("login.php")) {
			User user = users.get(get(p, "username").toLowerCase());
			boolean ok = user != null && user.password.equals(get(p, "password"));
			return respond(ok ? "OK" : "KO");
		} else if (script.equals("userdata.php")) {
			User user = users.get(get(p, "username").toLowerCase());
			if (user == null)
				return respond("KO");
			return "<user><username>" + user.username + "</username><userid>" + user.id + "</userid><freeplays>"
					+ user.freePlays + "</freeplays><logintype>" + user.loginType + "</logintype><profilea>"
					+ user.profiles[0] + "</profilea><profileb>" + user.profiles[1] + "</profileb><profilec>"
					+ user.profiles[2] + "</profilec><profiled>" + user.profiles[3] + "</profiled></user>";
		} else if (script.equals("checkavailability.php")) {
			return respond(String.valueOf(availability(get(p, "username"), get(p, "email"))));
		} else if (script.equals("register.php")) {
			String username = get(p, "username"), email = get(p, "email"), password = get(p, "password");
			if (username.length() == 0 || email.length() == 0 || password.length() == 0
					|| availability(username, email) != 0)
				return respond("KO");
			User user = addUser(username, email, password);
			user.country = get(p, "country");
			user.language = get(p, "language");
			return respond(user.id);
		} else if (script.equals("registerpush.php")) {
			String regid = get(p, "regid");
			if (regid.length() == 0)
				return respond("KO");
			pushIds.put(regid, get(p, "userid"));
			return respond("OK");
		}
		return "";
	}

	/** 0 both free, 1 name taken, 2 e-mail taken */
	private int availability(String username, String email) {
		if (users.containsKey(username.toLowerCase()))
			return 1;
		for (User user : users.values())
			if (user.email.equalsIgnoreCase(email))
				return 2;
		return 0;
	}

	private static String get(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	private static String respond(String value) {
		return "<respond>" + value + "</respond>";
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}
}
