package com.ixdavia.server;

/**
 * A user's data as the server sends it (userdata.php).
 */
public class UserData {
	public String username;
	public String userId;
	public int freePlays;
	public String loginType;
	public String profileA;
	public String profileB;
	public String profileC;
	public String profileD;
}
