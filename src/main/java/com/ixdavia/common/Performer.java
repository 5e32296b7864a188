package com.ixdavia.common;

/**
 * Someone who sings a song.
 */
public class Performer {
	public String name;
}
