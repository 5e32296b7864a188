package com.ixdavia.common;

/**
 * A song of the library.
 */
public class Song {
}
