/*
 * Lists the vehicles in VehicleDatas.vehicles, filtered by VehicleDatas.search_text, as rows built
 * from VehicleItem snapshots. The constructor reads the shared array only once, so showing new
 * data or a new search needs a new adapter. getCount and getView use only the items list, not
 * ArrayAdapter's own storage.
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidhive.imagefromurl.ImageLoader;
import com.torteren.utils.AssetUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleEntryAdapter extends ArrayAdapter<VehicleDatas.VehicleItem> {

	private Context context;
	private ImageLoader imgLoader;
	private LayoutInflater vi;
	/**
	 * The rows' source; super is given no objects, so the count and the rows come from this list.
	 */
	public ArrayList<VehicleDatas.VehicleItem> items;

	/**
	 * Rebuilds VehicleDatas.indexId on every construction with every vehicle, while items holds
	 * only the matching ones. The match is a case-sensitive substring test on "regist_no", and an
	 * empty search keeps every vehicle. A vehicle without "id" or "regist_no" reads them as empty
	 * and stops neither the loop nor the inflater, which is taken first.
	 */
	public VehicleEntryAdapter(Context context) {
		super(context, 0);
		try {
			this.context = context;
			this.imgLoader = new ImageLoader(context);
			items = new ArrayList<VehicleDatas.VehicleItem>();
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			VehicleDatas.indexId = new HashMap<String,Integer>();
			for(int i = 0; i < VehicleDatas.vehicles.length(); i++){
				VehicleDatas.indexId.put(VehicleDatas.vehicles.getJSONObject(i).optString("id"), i);
				if (!VehicleDatas.search_text.equals("")) {
					String regist_No = VehicleDatas.vehicles.getJSONObject(i).optString("regist_no");
					if(regist_No.contains(VehicleDatas.search_text)) {
						items.add(new VehicleDatas.VehicleItem(i));
					}
				}
				else {
					items.add(new VehicleDatas.VehicleItem(i));
				}
			}
		}catch (Exception ex) {
			Log.e("Unexpected", "VehicleEntryAdapter Contructor => " + ex.toString());
		}
	}

	/**
	 * Counting items rather than ArrayAdapter's internal list, which stays empty here, is what
	 * lets any rows appear.
	 */
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A null item, or an exception before inflating, returns convertView unchanged, and that
		// may be null.
		try {
			VehicleDatas.VehicleItem item = items.get(position);
			
			if (item != null) {
					// A fresh row is inflated each time instead of reusing convertView. The POI,
					// address and sign visibility below is only ever changed one way, so a reused
					// view would carry one vehicle's layout into another.
					v = vi.inflate(R.layout.list_item_vehicle, null);
					v.setOnLongClickListener(null);
					v.setLongClickable(false);
					
					TextView text = (TextView) v.findViewById(R.id.item_text);
					text.setText(item.title);
					
					// With an empty image_url the layout's own icon stays; otherwise the loader
					// gets the URL, R.drawable.vehicle and the icon view.
					if (!item.image_url.equals("")) {
						imgLoader.DisplayImage(item.image_url, R.drawable.vehicle, ((ImageView)v.findViewById(R.id.item_icon)));
					}
					
					((TextView)v.findViewById(R.id.item_status)).setText(item.text_status);
					
					// Uses the same colour mapping as the popup's status badge; an unparseable
					// colour throws here, is logged, and the row comes back with the later fields
					// unfilled.
					if (item.vehicle_state_color.equals("grey")) {
						v.findViewById(R.id.item_status).setBackgroundColor(Color.GRAY);
					}
					else if (item.vehicle_state_color.equals("red")) {
						v.findViewById(R.id.item_status).setBackgroundColor(Color.RED);
					}
					else if (item.vehicle_state_color.equals("green")) {
						v.findViewById(R.id.item_status).setBackgroundColor(Color.parseColor("#04B404"));
					}
					else {
						v.findViewById(R.id.item_status).setBackgroundColor(Color.parseColor(item.vehicle_state_color));
					}
					
					if (item.vehicle_state.equals("Offline")) {
						// Above 36000, both the status and the time text turn red, otherwise
						// amber; rows that are not Offline keep the layout's colours.
						if (item.event_recorded_time > 10 * 60 * 60) {
							((TextView)v.findViewById(R.id.item_status)).setTextColor(Color.RED);
							((TextView)v.findViewById(R.id.item_recorded_time)).setTextColor(Color.RED);
						}else {
							((TextView)v.findViewById(R.id.item_status)).setTextColor(Color.parseColor("#FFBF00"));
							((TextView)v.findViewById(R.id.item_recorded_time)).setTextColor(Color.parseColor("#FFBF00"));
						}
					}
					
					((TextView)v.findViewById(R.id.item_address)).setText(item.address);
					// A POI name takes the address's place in the row instead of appearing beside
					// it.
					if (!item.poi_name.equals("")) {
						((TextView)v.findViewById(R.id.item_poi_name)).setText(item.poi_name);
						v.findViewById(R.id.item_poi_name).setVisibility(View.VISIBLE);
						v.findViewById(R.id.item_address).setVisibility(View.GONE);
					}
					
					((TextView)v.findViewById(R.id.item_recorded_time)).setText(item.recorded_time);
					
					// Uses the two-argument AssetUtils call, while the popup asks for the same
					// asset at 32 by 32.
					if (!item.v_sign.equals("")) {
						v.findViewById(R.id.item_sign).setVisibility(View.VISIBLE);
						((ImageView)v.findViewById(R.id.item_sign)).setImageBitmap(AssetUtils.getBitmapFromAsset(context, item.v_sign));
					}
				
			} 
			
		} catch (Exception ex) {
			Log.e("Unexpected", "VehicleEntryAdapter => " + ex.toString());
		}
		return v;
	}
}
