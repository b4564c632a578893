/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import com.longdo.api.type.MapLocation;

public class Line {
    private final MapLocation[] locations;

    public Line(MapLocation[] locations) {
        this.locations = locations;
    }

    /** Nothing is drawn, so width and colour are not kept. */
    public void setWidth(int width) {
    }

    public void setColor(float[] color) {
    }

    public MapLocation[] getLocations() {
        return locations;
    }
}
