/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import android.location.Location;
import android.os.Bundle;

import com.longdo.api.type.MapLocation;

public interface IMapListener {
    void onDoubleClick(MapLocation location, int action);
    void onClick(MapLocation location, int action);
    void onFihishCheckCacheSize(long nByte);
    void onFinishClearCache(long executionTime);
    void onGetCurrentLocation(MapLocation currentLocation, Location location);
    void onLongClick(Bundle data);
    void onMapCreated(Map map);
    void onMapStatusUpdated(MapLocation location, int zoomLevel, float scale);
    void onMessage(String message);
    void onRenderModeChanged(int renderMode);
    void onScale(float scale);
    void postZoom(int zoomLevel);
    void preZoom(int zoomLevel);
}
