package com.ixdavia.party;

/**
 * A row of the language list: flag and name.
 */
public class LanguageItem {
	public int flag;
	public String name;

	public LanguageItem(int flag, String name) {
		this.flag = flag;
		this.name = name;
	}
}
