/*
 * Adapts a map of form fields to the pair list that MyHttpPoster posts.
 */
package com.torteren.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The same post as MyHttpPoster, with the fields given as a map.
 */
public class MyHttpUrlConnection {
	private final MyHttpPoster poster;

	public MyHttpUrlConnection(String url) {
		poster = new MyHttpPoster(url);
	}

	public void doPost(HashMap<String, String> parameters, Handler handler) {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// HashMap iteration order is unspecified, so the fields reach the request body in no fixed
		// order.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		poster.doPost(pairs, handler);
	}
}
