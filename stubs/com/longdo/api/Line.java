/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import com.longdo.api.type.MapLocation;

public class Line {
    private final MapLocation[] locations;
    private int width = 1;
    private float[] color = {0, 0, 0, 1};

    public Line(MapLocation[] locations) {
        this.locations = locations;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    public MapLocation[] getLocations() {
        return locations;
    }
}
