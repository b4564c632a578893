package com.torteren.utils;

/**
 * Pairs a display text with a key; implementations supply both strings.
 */
public interface NameValuePair {
	String getText();
	String getKey();
}
