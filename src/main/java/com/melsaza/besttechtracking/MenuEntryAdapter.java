/*
 * Renders a list that mixes section headers and entries, choosing each row's layout from
 * Item.isSection. It decides highlight and clickability from the item together with static fields
 * of MainActivity that other code changes as the user switches mode or map type.
 */
package com.melsaza.besttechtracking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torteren.menu.EntryItem;
import com.torteren.menu.Item;
import com.torteren.menu.SectionItem;

import java.util.ArrayList;

/**
 * Left menu rows. The entry at MainActivity.mapType and the section at MainActivity.selectedMenu
 * are marked as current; a section that is not clickable is not enabled.
 */
public class MenuEntryAdapter extends ArrayAdapter<Item> {
    private final LayoutInflater vi;

    public MenuEntryAdapter(Context context, ArrayList<Item> items) {
        // The layout resource 0 passed up is never used, because getView inflates its own layouts.
        super(context, 0, items);
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = getItem(position);
        // Entries are always enabled; a ListView delivers no item clicks for a row that is
        // disabled.
        return !item.isSection() || ((SectionItem) item).clickable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        // A fresh row is inflated on every call and convertView is ignored, so a row that is not
        // current needs no background reset.
        View v;
        boolean current;
        if (item.isSection()) {
            SectionItem section = (SectionItem) item;
            v = vi.inflate(R.layout.list_item_section, parent, false);
            ((ImageView) v.findViewById(R.id.list_item_section_image)).setImageResource(section.getImage());
            ((TextView) v.findViewById(R.id.list_item_section_text)).setText(section.getTitle());
            current = position == MainActivity.selectedMenu;
        } else {
            v = vi.inflate(R.layout.list_item_entry, parent, false);
            ((TextView) v.findViewById(R.id.list_item_entry_title)).setText(((EntryItem) item).title);
            current = position == MainActivity.mapType;
        }
        if (current) v.setBackgroundColor(Color.parseColor("#00695C"));
        return v;
    }
}
