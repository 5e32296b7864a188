package com.ixdavia.common;

/**
 * The voice effect chain of the device's audio: the effect in use and whether the effects
 * screen is open.
 */
public class AudioEngine {
	public int currentEffect = 0;
	public boolean effectsOpen = false;

	public void setEffect(int effect) {
		currentEffect = effect;
	}
}
