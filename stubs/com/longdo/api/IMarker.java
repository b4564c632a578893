/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import com.longdo.api.type.MapLocation;

public interface IMarker {
    /** The corners of the marker's bounding box. */
    MapLocation[] getBound();
}
