/*
 * Reads every pixel into one int array, recolours each pixel from its luminance, and writes the
 * array into a new ARGB_8888 bitmap of the same size.
 */
package com.torteren.imagelib;

import android.graphics.Bitmap;

/**
 * Colour effects for ImageOperations.saveImage: 0 grey scale, 1 sepia; any other code gives an
 * unchanged copy. The source bitmap is left as it is.
 */
public class ImageEffect {
    public static final int GRAY_SCALE = 0;
    public static final int SEPIA = 1;

    public static Bitmap doEffect(Bitmap src, int effect) {
        if (effect != GRAY_SCALE && effect != SEPIA) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // Weighted luminance, truncated: r=200, g=100, b=50 gives 59.8+58.7+5.7=124.2, so
            // grey=124, and sepia then makes 164, 144, 104.
            int grey = (int) (0.299 * r + 0.587 * g + 0.114 * b);
            if (effect == GRAY_SCALE) {
                r = g = b = grey;
            } else {
                // The clamps only bite for grey of 216 or more on red, 236 or more on green and
                // below 20 on blue.
                r = Math.min(255, grey + 40);
                g = Math.min(255, grey + 20);
                b = Math.max(0, grey - 20);
            }
            // The source alpha byte is kept, and each channel is already within 0..255, so the
            // shifted fields do not overlap.
            pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}
