/*
 * Takes the leftmost or rightmost n characters: n at or below 0 gives an empty string, and n above
 * the length gives the whole string.
 */
package com.torteren.utils;

public class StringUtils {
	public  static String left(String str, int n){
		if (n <= 0)
			return "";
		else if (n > str.length())
			return str;
		else
			return str.substring(0,n);
	}

	public  static String right(String str, int n){
		if (n <= 0)
			return "";
		else if (n > str.length())
			return str;
		else {
			int iLen = str.length();
			// For example, right("abcdef", 2) takes indices 4 to 6, giving "ef".
			return str.substring(iLen - n, iLen);
		}
	}
}
