/*
 * An immutable key and text pair, set once in the constructor and read back through the
 * NameValuePair getters.
 */
package com.torteren.utils;

public class BasicNameValuePair implements NameValuePair {
	private final String key;
	private final String text;

	public BasicNameValuePair(String key, String text) {
		this.key = key;
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getKey() {
		return key;
	}
}
