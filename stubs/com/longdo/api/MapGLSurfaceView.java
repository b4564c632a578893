/*
 * Stand-in for the map SDK com.longdo.api (a map renderer, not served here): it keeps pins, lines,
 * layers, zoom and centre so that they can be read, and draws no map.
 */
package com.longdo.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class MapGLSurfaceView extends View {
    private Map map;

    public MapGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** As the real view does once its surface is up, the map is handed over on the UI thread. */
    public void setListener(final IMapListener listener) {
        map = new Map(getContext(), listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapCreated(map);
            }
        });
    }

    public Map getMap() {
        return map;
    }
}
