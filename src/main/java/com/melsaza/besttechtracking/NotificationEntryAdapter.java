/*
 * Supplies rows for the notification list from VehicleDatas.notifications. The constructor copies
 * into items every entry whose text_notify contains VehicleDatas.search_ntext, or every entry when
 * that text is empty. getView then shows each entry's text in the colour given by its color key,
 * with its recorded time and a highlighted background when read1 is "N".
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidhive.imagefromurl.ImageLoader;
import com.torteren.utils.UIDisplay;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationEntryAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Holds the filtered rows. getCount and getView read this list instead of the superclass's
     * list, which stays empty.
     */
    public ArrayList<JSONObject> items;
    private ImageLoader imgLoader;
    private LayoutInflater vi;
    private Context context;

    public NotificationEntryAdapter(Context context) {
        // Resource id 0 is never used, because getView inflates its own layout.
        super(context,0);
        try{
            this.context    = context;
            imgLoader       = new ImageLoader(context);
            items           = new ArrayList<JSONObject>();
        
            if (VehicleDatas.notifications != null){
                
                // If reading an entry throws, the loop stops and control goes to the catch below.
                // items then keeps the entries added so far, and vi is left unset.
                for(int i = 0; i < VehicleDatas.notifications.length(); i++){
                    // Matching is a case-sensitive substring test: a filter of "Speed" keeps
                    // "Speed alert" but not "speed alert".
                    if (!VehicleDatas.search_ntext.equals("")) {
                        if (VehicleDatas.notifications.getJSONObject(i).getString("text_notify").contains(VehicleDatas.search_ntext)){
                            items.add(VehicleDatas.notifications.getJSONObject(i));
                        }
                    }else{
                        items.add(VehicleDatas.notifications.getJSONObject(i));
                    }
                }                
            
            } else { 
                // With no data loaded, items stays empty, so the list shows no rows.
                UIDisplay.showAlert("Please wait...");
            }
            vi          = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }catch(Exception ex){
            Log.e("Unexpected", "NotificationEntryAdapter Contructor => " + ex.toString());
        }
    }

    @Override      
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v          = convertView;
        try{
            JSONObject o = items.get(position);
            if (o != null){
                // A new view is inflated for every row and convertView is not reused, so the
                // background set below never carries over from another row.
                v            = vi.inflate(R.layout.list_item_notification, null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
    
                ((TextView) v.findViewById(R.id.item_text)).setText(o.getString("text_notify"));
                // A color key outside these five leaves the layout's default text colour.
                if(o.getString("color").equals("vd_green")){
                    ((TextView) v.findViewById(R.id.item_text)).setTextColor(Color.parseColor("#31B404")); 
                }else if(o.getString("color").equals("vd_yellow")){
                    ((TextView) v.findViewById(R.id.item_text)).setTextColor(Color.parseColor("#FF8000"));
                }else if(o.getString("color").equals("vd_googleplus")){
                    ((TextView) v.findViewById(R.id.item_text)).setTextColor(Color.parseColor("#B40404"));
                }else if(o.getString("color").equals("vd_blue")){
                    ((TextView) v.findViewById(R.id.item_text)).setTextColor(Color.parseColor("#9191BC"));
                }else if(o.getString("color").equals("vd_custom_yellow_1")){
                    ((TextView) v.findViewById(R.id.item_text)).setTextColor(Color.parseColor("#AEB404"));
                }

                ((TextView) v.findViewById(R.id.item_recorded_time)).setText(o.getString("text_recorded_time"));
                if (o.getString("read1").equals("N"))
                    v.setBackgroundResource(R.drawable.button_white_blue);
            }
        }catch(Exception ex) {
            Log.e("Unexpected", "NotificationEntryAdapter => " + ex.toString());
        }
        // Returns the newly filled view, or convertView unchanged if inflation failed.
        return v;
    }

}
