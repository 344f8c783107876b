package stubs.host;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Stand-in for the screen capture reaching an ImageReader: while a granted projection captures,
 * acquireLatestImage hands the app a frame of the Screen at the reader's size, as one RGBA_8888
 * plane. Robolectric's own reader (extended here for everything else) has no frames to give, and
 * its surface reports itself invalid; this one is valid until the reader closes.
 */
@Implements(ImageReader.class)
public class ShadowScreenImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;
    private volatile boolean closed;
    private Surface surface;

    @Implementation
    protected Image acquireLatestImage() {
        // Frames are not counted against the reader's maxImages, so this never throws, whereas the
        // framework's reader throws IllegalStateException once maxImages images are held unclosed.
        if (closed || !ProjectionService.isCapturing()) return null;
        int w = reader.getWidth(), h = reader.getHeight();
        byte[] rgba = Screen.rgba(w, h);
        return rgba == null ? null : new Frame(w, h, rgba);
    }

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        if (surface == null) {
            surface = new Surface() {
                @Override
                public boolean isValid() {
                    return !closed;
                }
            };
        }
        return surface;
    }

    @Override
    @Implementation
    protected void close() {
        closed = true;
        super.close();
    }

    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;
        private final long timestamp = System.nanoTime();

        Frame(int width, int height, byte[] rgba) {
            this.width = width;
            this.height = height;
            ByteBuffer buffer = ByteBuffer.wrap(rgba);
            planes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Closing does nothing and the planes stay readable, whereas a framework image throws
         * IllegalStateException from getPlanes after close.
         */
        @Override
        public void close() {
        }
    }
}
