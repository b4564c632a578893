/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import android.content.Context;

public class LongdoLayer {
    private final String name;

    public LongdoLayer(Context context, String name, int type, int minZoom, int maxZoom) {
        this.name = name;
    }

    /** Nothing is drawn, so transparency is not kept. */
    public void setTransparent(boolean transparent) {
    }

    public String getName() {
        return name;
    }
}
