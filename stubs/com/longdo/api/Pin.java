/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.longdo.api.type.MapLocation;

public class Pin {
    private MapLocation location;
    private String iconUrl;
    private Bitmap icon;
    private final PointF offset;
    private IPinListener listener;
    private String tag;

    public Pin(MapLocation location, String iconUrl, PointF offset) {
        this.location = location;
        this.iconUrl = iconUrl;
        this.offset = offset;
    }

    public Pin(MapLocation location, Bitmap icon, PointF offset) {
        this.location = location;
        this.icon = icon;
        this.offset = offset;
    }

    public void setListener(IPinListener listener) {
        this.listener = listener;
    }

    public IPinListener getListener() {
        return listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setIcon(String iconUrl) {
        this.iconUrl = iconUrl;
        this.icon = null;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        this.iconUrl = null;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public PointF getOffset() {
        return offset;
    }

    public void setLocation(MapLocation location) {
        this.location = location;
    }

    public MapLocation getLocation() {
        return location;
    }
}
