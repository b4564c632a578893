/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.longdo.api.type.MapLocation;

import java.util.ArrayList;
import java.util.List;

public class Map {
    private final Context context;
    private final IMapListener listener;
    private final List<Pin> pins = new ArrayList<Pin>();
    private final List<Line> lines = new ArrayList<Line>();
    private final List<LongdoLayer> layers = new ArrayList<LongdoLayer>();
    private LongdoLayer base;
    private int zoom = 10;
    private MapLocation location = new MapLocation(100.5018, 13.7563);

    Map(Context context, IMapListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void setBase(LongdoLayer layer) {
        base = layer;
    }

    public LongdoLayer getBase() {
        return base;
    }

    public void addLayer(LongdoLayer layer) {
        layers.add(layer);
    }

    public void removeLayer(String name) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).getName().equals(name)) layers.remove(i);
        }
    }

    public List<LongdoLayer> getLayers() {
        return layers;
    }

    /** No tiles are kept, so there is no cache to clear. */
    public void clearMapCache(short level) {
    }

    /** Nothing is drawn, so the background is not kept. */
    public void setMapBackground(Bitmap background) {
    }

    public void pushPin(Pin pin) {
        pins.add(pin);
    }

    public void removePin(Pin pin) {
        pins.remove(pin);
    }

    public void clearPin() {
        pins.clear();
    }

    public List<Pin> getPins() {
        return pins;
    }

    public void addLine(Line line) {
        lines.add(line);
    }

    public void clearLine() {
        lines.clear();
    }

    public List<Line> getLines() {
        return lines;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        listener.preZoom(this.zoom);
        this.zoom = zoom;
        listener.postZoom(zoom);
    }

    public void zoomIn(boolean animate) {
        setZoom(zoom + 1);
    }

    public void zoomOut(boolean animate) {
        setZoom(zoom - 1);
    }

    public MapLocation getLocation() {
        return location;
    }

    public void setLocation(MapLocation location, boolean animate) {
        this.location = location;
    }

    /** Centres on the markers' bounding box and takes the largest zoom at which it fits. */
    public void bound(List<IMarker> markers) {
        double minLon = 180, minLat = 90, maxLon = -180, maxLat = -90;
        for (IMarker marker : markers) {
            for (MapLocation corner : marker.getBound()) {
                minLon = Math.min(minLon, corner.getLon());
                maxLon = Math.max(maxLon, corner.getLon());
                minLat = Math.min(minLat, corner.getLat());
                maxLat = Math.max(maxLat, corner.getLat());
            }
        }
        setLocation(new MapLocation((minLon + maxLon) / 2, (minLat + maxLat) / 2), true);
        double span = Math.max(maxLon - minLon, maxLat - minLat);
        int fit = span <= 0 ? 20 : (int) Math.floor(Math.log(360 / span) / Math.log(2));
        setZoom(Math.max(1, Math.min(20, fit)));
    }

    /** Answers with the device's last known GPS location, when there is one. */
    public void getCurrentLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            listener.onGetCurrentLocation(new MapLocation(last.getLongitude(), last.getLatitude()), last);
        }
    }

    /** getCurrentLocation answers at once, so nothing is left to cancel. */
    public void cancelGetCurrentLocation() {
    }
}
