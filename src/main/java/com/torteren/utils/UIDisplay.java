/*
 * Drawing and display helpers that depend on the static context field, which showAlert,
 * writeTextOnDrawable, writeTextOnBitmap and textAsBitmap read, so it must be set before they run.
 * It shows short toasts, converts dp to pixels and draws bold white centered text onto a bitmap.
 * It also renders text through a measured TextView into a new bitmap on white, and reads the
 * system status bar height.
 */
package com.torteren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class UIDisplay {
	
	/**
	 * Set by callers; convertDPToPixels and getStatusBarHeight ignore it and use their own context
	 * argument.
	 */
	public static Context context;
	
	public static void showAlert(String msg){
		try {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} catch(Exception ex) {
			Log.e("Error", "Failed on show alert");
		}
	}
	
	public static int convertDPToPixels(Context context, int nDP)
	{
        float conversionScale = context.getResources().getDisplayMetrics().density;   
        
        // Adds 0.5 before truncating to round to the nearest pixel: 7 dp at density 1.5 is 10.5,
        // which becomes 11.
        return (int) ((nDP * conversionScale) + 0.5f) ;   
	}
	
	public static Bitmap writeTextOnDrawable(int drawableId, String text, int width, int height) {

		// The decoded bitmap is copied as mutable ARGB_8888 because Canvas can draw only into a
		// mutable bitmap.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);		
		
		// A zero width or height keeps the decoded size; otherwise the bitmap is scaled without
		// filtering.
		if(width != 0 && height !=0) {
			bm = Bitmap.createScaledBitmap(bm, width, height, false);
		}

		return writeTextOnBitmap(bm, text);
	}
	
	/**
	 * Draws into bm itself, which must be mutable, and returns that same bitmap.
	 */
	public static Bitmap writeTextOnBitmap(Bitmap bm, String text) {
		Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
		
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTypeface(tf);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(convertDPToPixels(UIDisplay.context, 8));
		
		Rect textRect = new Rect();
		// Bounds measured at 8 dp decide the fallback to 7 dp; on a 60-pixel-wide canvas, text 56
		// pixels or wider switches size.
		paint.getTextBounds(text, 0, text.length(), textRect);

		Canvas canvas = new Canvas(bm);

		//If the text is bigger than the canvas , reduce the font size
		if(textRect.width() >= (canvas.getWidth() - 4)) //the padding on either sides is considered as 4, so as to appropriately fit in the text
			paint.setTextSize(convertDPToPixels(UIDisplay.context, 7)); //Scaling needs to be used for different dpi's

		//Calculate the positions
		int xPos = (canvas.getWidth() / 2) - 0;     //the trailing term is the x position offset

		//"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
		int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;        

		// With center alignment, x marks the middle of the text, and y places its vertical middle
		// at the bitmap's middle.
		canvas.drawText(text, xPos, yPos, paint);
		
		return bm;
	}
	
	/**
	 * textSize goes to TextView.setTextSize, which reads it as sp, and the 5 and 2 pixel padding
	 * is part of the bitmap size.
	 */
	public static Bitmap textAsBitmap(String text, float textSize, int textColor) {
		LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
		lw.setMargins(0, 0, 0, 0);
		TextView tv0 = new TextView(context);
		tv0.setLayoutParams(lw);
		tv0.setTextSize(textSize);
		tv0.setTextColor(textColor);
		tv0.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		tv0.setText(text);
		tv0.setDrawingCacheEnabled(true);
		tv0.setPadding(5, 2, 5, 2);
		// measure(0, 0) passes unspecified specs, so the view takes its natural size; layout then
		// applies that size so the drawing cache can be built.
		tv0.measure(0, 0);
		tv0.layout(0, 0, tv0.getMeasuredWidth(), tv0.getMeasuredHeight());
	
		Bitmap image = Bitmap.createBitmap(
		        tv0.getMeasuredWidth(),
		        tv0.getMeasuredHeight(),
		        Bitmap.Config.ARGB_8888);
	
		Canvas canvas = new Canvas(image);
		// White is painted first, so transparent parts of the cached text show as white.
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(tv0.getDrawingCache(), 0, 0, null);
		// The cache is turned off only after its pixels have been drawn into the new bitmap.
		tv0.setDrawingCacheEnabled(false);
	
		return image;
	}
	
	public static int getStatusBarHeight(Context context) { 
	      int result = 0;
	      // Looks up the framework's status_bar_height dimension by name; if it is missing, the id
	      // is 0 and the result stays 0.
	      int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = context.getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	 } 
}
