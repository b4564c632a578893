package com.torteren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torteren.imagelib.ImageOperations;

import java.io.InputStream;

public class AssetUtils {
	/**
	 * Decodes an image from the app's assets; null when it cannot be read.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getAssets().open(filePath);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception ex) {
			Log.e("Unexpected", "getBitmapFromAsset " + filePath + " => " + ex.toString());
		}
		return bitmap;
	}

	/**
	 * Scaled to exactly width x height; null when the asset cannot be read.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath, int width, int height) {
		Bitmap bitmap = getBitmapFromAsset(context, filePath);
		return bitmap == null ? null : ImageOperations.cloneImage(bitmap, width, height);
	}
}
