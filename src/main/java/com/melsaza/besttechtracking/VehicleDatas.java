/*
 * Holds the app's vehicle state in shared static fields and draws map popup bitmaps from it. Code
 * outside these methods fills the JSON arrays. popupBitmapVehicle, popupBitmapHistory and
 * VehicleItem read those arrays by index, so the index must be valid for the array when the call
 * is made. popupBitmapVehicle collects the driver, phone, POI and a localized label into a map and
 * passes it with the vehicle object to popupBitmap. popupBitmap lays TextViews out off-screen and
 * paints their drawing caches onto a single canvas. When a key is missing or parsing fails, each
 * method logs and returns null or leaves fields unset.
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torteren.imagelib.ImageOperations;
import com.torteren.utils.AssetUtils;
import com.torteren.utils.MyResource;
import com.torteren.utils.UIDisplay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleDatas {
	/**
	 * Shared JSON arrays that are read by index; vehicles also feeds VehicleItem and the adapter's
	 * indexId.
	 */
	public static JSONArray vehicles, notifications, pois, vehicleHistory;
	public static VehicleEntryAdapter vAdapter;
	public static NotificationEntryAdapter nAdapter;
	/**
	 * Maps a vehicle id to its position in vehicles; each VehicleEntryAdapter construction
	 * rebuilds it over the whole array, not only the search matches.
	 */
	public static Map<String,Integer> indexId;
	public static double lat = 0d, lng = 0d;
	public static int zoom = -1, selected = -1;
	/**
	 * Search filters; when search_text is empty, VehicleEntryAdapter keeps every vehicle.
	 */
	public static String search_text = "", search_ntext = "";

	/**
	 * Draws only the history point's text_last_time, as dark grey text at size 12; a bad index or
	 * a missing key returns null.
	 */
	public static Bitmap popupBitmapHistory(Context context, int index) {
		Bitmap bitmap = null;
		try {
			String recorded_time = vehicleHistory.getJSONObject(index).getString("text_last_time");
			
			int color = Color.parseColor("#333333");
			float size = 12;
			bitmap = UIDisplay.textAsBitmap(recorded_time, size, color);
		} catch (Exception ex) {
			Log.e("Unexpected", "popupBitmapHistory => " + ex.toString());
		}
		return bitmap;
	}
	
	/**
	 * The map lets popupBitmap take the driver, phone, POI and time label from the caller rather
	 * than from the vehicle object; a missing key here makes the whole method return null.
	 */
	public static Bitmap popupBitmapVehicle(Context context, int index) {
		Bitmap bitmap = null;
		try {
			JSONObject v_obj_selected = vehicles.getJSONObject(index);
			Map<String, String> map = new HashMap<String, String>();
			map.put("driver_name", v_obj_selected.getString("driver_name"));
			map.put("driver_phone", v_obj_selected.getString("driver_phone"));
			map.put("poi_name", v_obj_selected.getString("poi_name"));
			map.put("label_last_time", MyResource.getString(context, R.string.label_last_time));
			
			bitmap = popupBitmap(context, v_obj_selected, map);
		} catch (Exception ex) {
			Log.e("Unexpected", "popupBitmapVehicle => " + ex.toString());
		}
		return bitmap;
	}
	
	/**
	 * Draws a popup three quarters of the screen wide and 250 pixels high: red title bar, driver
	 * row, status badge, optional sign, POI row, address and recorded time. The caller owns the
	 * returned bitmap, and any exception, including an unknown colour string, returns null.
	 */
	public static Bitmap popupBitmap(Context context, JSONObject v_obj_selected, Map<String, String> map) {
		try {
			String regist_no = v_obj_selected.getString("regist_no");
			String driver_name = map.get("driver_name");
			// The phone joins the name on a new line only when the name is non-empty: name "" and
			// phone "555" give "555", and when both are empty the no_driver placeholder is used
			// instead.
			driver_name = driver_name + (driver_name.equals("") ? "" : "\n") + map.get("driver_phone") + "";
			if (driver_name.equals("")) driver_name = "<" + MyResource.getString(context, R.string.no_driver) + ">";
			String vehicle_status = v_obj_selected.getString("text_status2");
			String poi_name = map.get("poi_name");
			String address = v_obj_selected.getString("addressName");
			if (address.equals("")) address = "<" + MyResource.getString(context, R.string.no_place) + ">";
			String recorded_time = map.get("label_last_time") + " " + v_obj_selected.getString("text_last_time");
			
			String vehicle_state_color = v_obj_selected.getString("vehicle_state_color");
			
			LinearLayout.LayoutParams lw = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lw.setMargins(0, 0, 0, 0);
			
			int wid = MyApplication.screenWidth * 3 / 4;
			int hei = 250;
			Bitmap bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
			// The background is scaled to the full canvas and the place icon to 20 by 20 pixels;
			// both are recycled once they have been drawn.
			Bitmap popup = ImageOperations.cloneImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.popup), bitmap.getWidth(), bitmap.getHeight());
			Bitmap icon = ImageOperations.cloneImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_place), 20, 20);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(popup, 0, 0, null);
			
			TextView tv = new TextView(context);
			tv.setLayoutParams(lw);
			tv.setTextSize(12);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			tv.setText(regist_no);
			tv.setBackgroundColor(Color.parseColor("#DF0101"));
			// These TextViews are never attached to a window, so each one is measured and laid out
			// by hand before getDrawingCache can return its pixels, and its cache is switched off
			// again after drawing.
			tv.setDrawingCacheEnabled(true);
			tv.setPadding(10, 5, 10, 5);
			// The exact width spec makes the title bar span the whole canvas; a height spec of 0
			// is UNSPECIFIED, so the height follows the text and padding.
			tv.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), 0);
			tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
			canvas.drawBitmap(tv.getDrawingCache(), 0, 0, null);
			tv.setDrawingCacheEnabled(false);
			// Rows below the title bar are placed relative to its height
			int titleHeight = tv.getMeasuredHeight();
			
			tv = new TextView(context);
			tv.setLayoutParams(lw);
			tv.setTextSize(11);
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			tv.setText(driver_name);
			tv.setDrawingCacheEnabled(true);
			tv.setPadding(5, 2, 5, 2);
			// measure(0, 0) is UNSPECIFIED on both axes, so the row is only as wide as its text.
			tv.measure(0, 0);
			tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
			canvas.drawBitmap(tv.getDrawingCache(), 10, titleHeight + 5, null);
			tv.setDrawingCacheEnabled(false);
			
			tv = new TextView(context);
			tv.setLayoutParams(lw);
			tv.setTextSize(10);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			tv.setText(vehicle_status);
			tv.setDrawingCacheEnabled(true);
			// Three names map to fixed colours and any other value goes to Color.parseColor; a
			// value it cannot parse throws, and the whole popup returns null.
			if (vehicle_state_color.equals("grey")) {
				tv.setBackgroundColor(Color.GRAY);
			}
			else if (vehicle_state_color.equals("red")) {
				tv.setBackgroundColor(Color.RED);
			}
			else if (vehicle_state_color.equals("green")) {
				tv.setBackgroundColor(Color.parseColor("#04B404"));
			}
			else {
				tv.setBackgroundColor(Color.parseColor(vehicle_state_color));
			}
			if (v_obj_selected.getString("vehicle_state").equals("Offline")) {
				// An Offline vehicle turns red when event_recorded_time is above 36000 (10 * 60 *
				// 60) and amber at or below it; the recorded time row uses the same rule.
				if (v_obj_selected.getLong("event_recorded_time") > 10 * 60 * 60) {
					tv.setTextColor(Color.RED);
				}else {
					tv.setTextColor(Color.parseColor("#FFBF00"));
				}
			}
			tv.setPadding(5, 2, 5, 2);
			tv.measure(0, 0);
			tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
			// Right-aligned with a 5 pixel margin: a 540 pixel canvas and an 80 pixel badge put
			// the badge at x 455.
			canvas.drawBitmap(tv.getDrawingCache(), bitmap.getWidth() - tv.getMeasuredWidth() - 5, titleHeight + 5, null);
			tv.setDrawingCacheEnabled(false);
			Bitmap vSign = null;
			if (!v_obj_selected.getString("v_sign").equals("")) {
				vSign = AssetUtils.getBitmapFromAsset(context, v_obj_selected.getString("v_sign"), 32, 32);
				// The sign sits just below the status badge, 2 pixels from the right edge, placed
				// using the badge's measured height.
				canvas.drawBitmap(vSign, bitmap.getWidth() - vSign.getWidth() - 2, titleHeight + 5 + tv.getMeasuredHeight(), null);
			}
			
			if (!poi_name.equals("")) {
				tv = new TextView(context);
				tv.setLayoutParams(lw);
				tv.setTextSize(10);
				tv.setTextColor(Color.WHITE);
				tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
				tv.setText(poi_name);
				tv.setDrawingCacheEnabled(true);
				tv.setBackgroundColor(Color.parseColor("#8181F7"));
				// The 25 pixel left padding leaves room for the 20 by 20 icon drawn at (12, 120)
				// over this background, which starts at the fixed y 115 rather than relative to
				// titleHeight.
				tv.setPadding(25, 2, 5, 2);
				tv.measure(0, 0);
				tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
				canvas.drawBitmap(tv.getDrawingCache(), 10, 115, null);
				tv.setDrawingCacheEnabled(false);
				canvas.drawBitmap(icon, 12, 120, null);
			}
			// An empty address was already replaced by the no_place placeholder, so this row is
			// always drawn; its width is the canvas less 20 so the text wraps inside the 10 pixel
			// margins.
			if (!address.equals("")) {
				tv = new TextView(context);
				tv.setLayoutParams(lw);
				tv.setTextColor(Color.DKGRAY);
				tv.setTextSize(11);
				tv.setText(address);
				tv.setDrawingCacheEnabled(true);
				// An exact height equal to the canvas makes this cache 250 pixels tall, and the
				// canvas clips whatever falls below it when drawn at y 143.
				tv.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth() - 20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
				tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
				canvas.drawBitmap(tv.getDrawingCache(), 10, 143, null);
				tv.setDrawingCacheEnabled(false);
			}
			
			tv = new TextView(context);
			tv.setLayoutParams(lw);
			tv.setTextSize(10);
			tv.setTextColor(Color.parseColor("#31B404"));
			if (v_obj_selected.getString("vehicle_state").equals("Offline")) {
				if (v_obj_selected.getLong("event_recorded_time") > 10 * 60 * 60) {
					tv.setTextColor(Color.RED);
				}else {
					tv.setTextColor(Color.parseColor("#FFBF00"));
				}
			}
			tv.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			tv.setText(recorded_time);
			tv.setDrawingCacheEnabled(true);
			tv.setPadding(5, 2, 5, 2);
			tv.measure(0, 0);
			tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
			// Bottom-right corner: with hei 250 the row's top is at y 220, right-aligned the same
			// way as the status badge.
			canvas.drawBitmap(tv.getDrawingCache(), bitmap.getWidth() - tv.getMeasuredWidth() - 5, hei - 30, null);
			tv.setDrawingCacheEnabled(false);
			
			// Only the intermediate bitmaps are recycled; bitmap itself is returned and must stay
			// valid.
			popup.recycle();
			icon.recycle();
			if (vSign != null) vSign.recycle();
			
			return bitmap;

		} catch (Exception ex) {
			Log.e("Unexpected", "popupBitmap => " + ex.toString());
		}
		return null;
	}

	/**
	 * A snapshot of one vehicles entry for the list, copied at construction; later changes to
	 * vehicles do not reach it.
	 */
	public static class VehicleItem {

		public String id, title, image_url, text_status, address, poi_name, recorded_time, v_sign, vehicle_state_color, vehicle_state;
		public long event_recorded_time;

		/**
		 * Fields are read in order, so a missing key ends the copy there and leaves that field and
		 * every later one null. getView then throws at the first null it compares, logs it, and
		 * returns the row only partly filled.
		 */
		public VehicleItem(int index) {
			try {
				this.id = vehicles.getJSONObject(index).getString("id");
				this.title = vehicles.getJSONObject(index).getString("regist_no");
				// The image URL is prefixed with MyApplication.host, and empty without a holder image.
				String holder_img = vehicles.getJSONObject(index).getString("holder_img");
				this.image_url = holder_img.equals("") ? "" : MyApplication.host + holder_img;
				this.text_status = vehicles.getJSONObject(index).getString("text_status2");
				this.vehicle_state_color = vehicles.getJSONObject(index).getString("vehicle_state_color");
				this.vehicle_state = vehicles.getJSONObject(index).getString("vehicle_state");
				this.address = vehicles.getJSONObject(index).getString("addressName");
				this.recorded_time = vehicles.getJSONObject(index).getString("text_last_time");
				this.event_recorded_time = vehicles.getJSONObject(index).getLong("event_recorded_time");
				this.poi_name = vehicles.getJSONObject(index).getString("poi_name");
				this.v_sign = vehicles.getJSONObject(index).getString("v_sign");
			} catch (Exception ex) {
				Log.e("Unexpected", "VehicleItem Constructor => " + ex.toString());
			}
		}
	}
}
