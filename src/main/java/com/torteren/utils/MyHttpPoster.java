package com.torteren.utils;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts form fields to one URL off the main thread. The handler then gets what 1 with the reply
 * body as a String in obj, or what 2 on a network error.
 */
public class MyHttpPoster {
	private final String url;

	public MyHttpPoster(String url) {
		this.url = url;
	}

	/**
	 * The fields go form-encoded in UTF-8, in list order; a null text goes as empty.
	 */
	public void doPost(final ArrayList<NameValuePair> parameters, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int what = 2;
				String reply = null;
				try {
					StringBuilder body = new StringBuilder();
					for (NameValuePair pair : parameters) {
						if (body.length() > 0) body.append('&');
						body.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(pair.getText() == null ? "" : pair.getText(), "UTF-8"));
					}

					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();

					// A status other than 2xx throws here and counts as a network error.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
					in.close();
					connection.disconnect();

					reply = bytes.toString("UTF-8");
					what = 1;
				} catch (Exception ex) {
					Log.e("Unexpected", "MyHttpPoster doPost => " + ex.toString());
				}
				handler.sendMessage(handler.obtainMessage(what, reply));
			}
		}).start();
	}
}
