package stubs.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the phone screen: the picture it shows now, for the capture stand-in to mirror.
 */
public final class Screen {
    private static int[] pixels;
    private static int width;
    private static int height;

    private Screen() {
    }

    /** The screen now shows the picture in this image file; null shows nothing. */
    public static synchronized void show(String file) {
        if (file == null) {
            pixels = null;
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap == null) throw new IllegalArgumentException("cannot read picture " + file);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * The screen mirrored at the given size as tightly packed RGBA bytes (nearest pixel, so legend
     * greys stay exact); null while nothing is shown.
     */
    static synchronized byte[] rgba(int w, int h) {
        if (pixels == null) return null;
        byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            int sy = (int) ((y + 0.5) * height / h);
            for (int x = 0; x < w; x++) {
                int c = pixels[sy * width + (int) ((x + 0.5) * width / w)];
                int o = (y * w + x) * 4;
                out[o] = (byte) (c >> 16);
                out[o + 1] = (byte) (c >> 8);
                out[o + 2] = (byte) c;
                out[o + 3] = (byte) (c >>> 24);
            }
        }
        return out;
    }
}
