/*
 * Small working replacement for the outside image loader com.androidhive.imagefromurl.ImageLoader
 * (not served here): shows the placeholder, downloads and decodes the image off the main thread,
 * then sets it on the view on the main thread. A failed download leaves the placeholder.
 */
package com.androidhive.imagefromurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, int loader, final ImageView imageView) {
        imageView.setImageResource(loader);
        imageView.setTag(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled row may show another image by now.
                            if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("ImageLoader", url + " => " + ex.toString());
                }
            }
        });
    }
}
