/*
 * Converts the first plane of an android.media.Image into a Bitmap, and offers crop, scale,
 * darken, rotate, save and Base64 helpers for bitmaps. Each imageToBitmap overload closes the
 * Image and goes through copyImagePlaneToBitmap, which picks a copy path and stores a
 * PlaneCopyStats record in a shared volatile field that callers can read afterwards. Scratch
 * buffers, the rotation matrix and the rotation output bitmap are kept per thread. The bitmap
 * returned by the rotate helpers is therefore reused and overwritten by the next rotate call on
 * the same thread. isManagedReusableBitmap tells callers whether a bitmap is that shared one.
 */
package com.example.qnjisuanqi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Static helpers only; all shared state lives in the static fields below.
 */
@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class ImageUtils {

    /**
     * 紧凑 RGBA 行布局中每像素的字节数。
     */
    private static final int RGBA_BYTES_PER_PIXEL = 4;
    // Per-thread matrix, reset before each use in rotateAndScaleBitmap, so threads never see each
    // other's transforms.
    private static final ThreadLocal<Matrix> ROTATION_MATRIX = ThreadLocal.withInitial(Matrix::new);
    // Direct buffer that grows to the largest expectedBytes seen on this thread and is never
    // shrunk.
    private static final ThreadLocal<ByteBuffer> EXACT_RGBA_BUFFER = new ThreadLocal<>();
    // Nothing writes into this array, so it keeps the all-zero contents every new Java array
    // starts with.
    private static final ThreadLocal<byte[]> ZERO_PADDING_BUFFER = new ThreadLocal<>();
    // One reused output bitmap and canvas per thread for the rotate helpers.
    private static final ThreadLocal<RotationBitmapHolder> ROTATION_BITMAP_HOLDER = new ThreadLocal<>();
    private static final Paint ROTATION_PAINT = createRotationPaint();
    // Holds the latest record from any thread; a copy on another thread replaces it.
    private static volatile PlaneCopyStats lastPlaneCopyStats;

    // Swallows any failure from recycle so that cleanup never hides the caller's result.
    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Throwable ignored) {
            }
        }
    }

    private static Paint createRotationPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    // Returns this thread's buffer with position 0 and limit exactly capacity, so a put that
    // overruns expectedBytes throws instead of writing into spare room left by a larger earlier
    // frame. The caller must consume the buffer before the next call on the same thread.
    private static ByteBuffer obtainExactRgbaBuffer(int capacity) {
        ByteBuffer buffer = EXACT_RGBA_BUFFER.get();
        if (buffer == null || buffer.capacity() < capacity) {
            buffer = ByteBuffer.allocateDirect(capacity);
            EXACT_RGBA_BUFFER.set(buffer);
        }
        buffer.clear();
        buffer.limit(capacity);
        return buffer;
    }

    // May return an array longer than length, so callers must pass an explicit length when reading
    // from it.
    private static byte[] obtainZeroPaddingBuffer(int length) {
        byte[] buffer = ZERO_PADDING_BUFFER.get();
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
            ZERO_PADDING_BUFFER.set(buffer);
        }
        return buffer;
    }

    public static PlaneCopyStats getLastPlaneCopyStats() {
        return lastPlaneCopyStats;
    }

    public static String getLastPlaneCopyStatsSnapshot() {
        PlaneCopyStats stats = lastPlaneCopyStats;
        // Returns the text "null" when no copy has run yet.
        return stats == null ? "null" : stats.snapshot();
    }

    private static void recordPlaneCopyStats(int width,
                                             int height,
                                             int pixelStride,
                                             int rowStride,
                                             int availableBytes,
                                             int expectedBytes,
                                             int paddedRows,
                                             int paddedBytes,
                                             String copyPath) {
        lastPlaneCopyStats = new PlaneCopyStats(
                width,
                height,
                pixelStride,
                rowStride,
                availableBytes,
                expectedBytes,
                paddedRows,
                paddedBytes,
                copyPath
        );
        // Logs only when the padded share reaches the diagnostics threshold. For example, 3024
        // padded bytes of 12960 expected give a ratio of about 0.233. The expectedBytes check
        // avoids dividing by zero.
        if (expectedBytes > 0 && (paddedBytes / (float) expectedBytes) >= BlackFrameDiagnostics.SHORT_BUFFER_PADDING_RATIO) {
            Log.i("ImageUtils", "image_plane_short_buffer " + lastPlaneCopyStats.snapshot());
        }
    }

    // Copies plane 0 into a new ARGB_8888 bitmap (RGB_565 for 2-byte pixels on the fallback) by
    // one of three paths: exact, row copy or fallback. Every exit records its path in the stats.
    // Returns null for a missing image, no planes, a short buffer on the fallback path, or a
    // non-positive stride. Width and height must be positive, or createBitmap throws.
    private static Bitmap copyImagePlaneToBitmap(Image image, int width, int height) {
        if (image == null) {
            recordPlaneCopyStats(width, height, 0, 0, 0, 0, 0, 0, "image_null");
            return null;
        }
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0) {
            recordPlaneCopyStats(width, height, 0, 0, 0, 0, 0, 0, "planes_empty");
            return null;
        }

        Image.Plane plane = planes[0];
        // duplicate gives this view its own position and limit, so moving them below leaves the
        // plane's buffer untouched.
        ByteBuffer sourceBuffer = plane.getBuffer().duplicate();
        int pixelStride = plane.getPixelStride();
        int rowStride = plane.getRowStride();
        // Tightly packed RGBA row; for example, width 1080 gives 4320 bytes.
        int rowBytes = width * RGBA_BYTES_PER_PIXEL;
        int expectedBytes = Math.max(0, height) * rowBytes;
        int bufferStart = sourceBuffer.position();
        int bufferLimitPosition = sourceBuffer.limit();
        int availableBytes = Math.max(0, bufferLimitPosition - bufferStart);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Exact path: the rows are already packed with no padding, so the buffer goes to the
        // bitmap in one copy once its limit is cut to the bitmap's byte count.
        if (pixelStride == RGBA_BYTES_PER_PIXEL
                && rowStride == rowBytes
                && availableBytes >= expectedBytes) {
            sourceBuffer.position(bufferStart);
            sourceBuffer.limit(bufferStart + expectedBytes);
            bitmap.copyPixelsFromBuffer(sourceBuffer);
            recordPlaneCopyStats(width, height, pixelStride, rowStride, availableBytes, expectedBytes, 0, 0, "exact");
            return bitmap;
        }

        // 行间有填充：逐行拷贝到紧凑缓冲区，缓冲区不足的部分补零
        if (pixelStride == RGBA_BYTES_PER_PIXEL && rowStride > 0) {
            ByteBuffer exactBuffer = obtainExactRgbaBuffer(Math.max(0, expectedBytes));
            int totalPadRows = 0;
            int totalPaddedBytes = 0;
            for (int row = 0; row < height; row++) {
                // Rows start rowStride apart, but only rowBytes of each row are taken, which drops
                // the row padding.
                int rowStart = bufferStart + (row * rowStride);
                int copyEnd = Math.min(bufferLimitPosition, rowStart + rowBytes);
                // A row starting at or past the limit copies nothing and becomes all padding.
                // Example: rowStride 4352, rowBytes 4320, availableBytes 10000 and height 3. Row 2
                // starts at offset 8704, copies 1296 bytes and pads 3024.
                int copyBytes = rowStart < bufferLimitPosition ? Math.max(0, copyEnd - rowStart) : 0;
                if (copyBytes > 0) {
                    // The limit is restored first because the previous row left it at that row's
                    // end, and position cannot be set past the current limit.
                    sourceBuffer.limit(bufferLimitPosition);
                    sourceBuffer.position(rowStart);
                    sourceBuffer.limit(rowStart + copyBytes);
                    exactBuffer.put(sourceBuffer);
                }
                if (copyBytes < rowBytes) {
                    int padBytes = rowBytes - copyBytes;
                    totalPadRows++;
                    totalPaddedBytes += padBytes;
                    exactBuffer.put(obtainZeroPaddingBuffer(padBytes), 0, padBytes);
                }
            }
            // flip sets the limit to the bytes written, expectedBytes, and the position to 0 for
            // the bitmap copy.
            exactBuffer.flip();
            bitmap.copyPixelsFromBuffer(exactBuffer);
            recordPlaneCopyStats(width, height, pixelStride, rowStride, availableBytes, expectedBytes, totalPadRows, totalPaddedBytes, "row_copy");
            return bitmap;
        }

        // Reached only when pixelStride is not 4, so the ARGB bitmap made above is discarded.
        recycleBitmap(bitmap);
        if (pixelStride > 0 && rowStride > 0) {
            // Uses long so that rowStride * height cannot overflow int before the comparison.
            long requiredBytes = (long) rowStride * height;
            if (availableBytes < requiredBytes) {
                // Reports every row as padded and clamps the missing byte count into int range.
                recordPlaneCopyStats(width, height, pixelStride, rowStride, availableBytes, expectedBytes, height,
                        (int) Math.min(Integer.MAX_VALUE, requiredBytes - availableBytes), "fallback_short");
                return null;
            }
            // Widens the bitmap to cover the row padding in pixelStride units. E.g. width 1080,
            // pixelStride 2 and rowStride 2176 give 1080 + 16/2 = 1088. Two-byte pixels are
            // RGB_565, so the bitmap holds exactly the rowStride * height bytes copied.
            int paddedWidth = width + ((rowStride - (pixelStride * width)) / pixelStride);
            bitmap = Bitmap.createBitmap(paddedWidth, height,
                    pixelStride == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            // Takes a fresh view so that position and limit start from the plane's own values
            // before being set.
            sourceBuffer = plane.getBuffer().duplicate();
            sourceBuffer.position(bufferStart);
            sourceBuffer.limit(bufferStart + (int) requiredBytes);
            bitmap.copyPixelsFromBuffer(sourceBuffer);

            // Cuts off the padding columns; the wide bitmap is recycled after the crop.
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            recycleBitmap(bitmap);
            recordPlaneCopyStats(width, height, pixelStride, rowStride, availableBytes, expectedBytes, 0, 0, "fallback");
            return croppedBitmap;
        }
        recordPlaneCopyStats(width, height, pixelStride, rowStride, availableBytes, expectedBytes, 0, 0, "invalid_stride");
        return null;
    }

    // Scales, then rotates around the source centre, drawing into this thread's reused bitmap.
    // That bitmap's size is the scaled size with width and height swapped, which fits a quarter
    // turn. Example: a 1080x1920 source at scale 0.5 gives 540x960, so the bitmap is 960x540 and
    // the image centre lands at (480, 270). Returns null for a null or recycled source.
    private static Bitmap rotateAndScaleBitmap(Bitmap sourceBitmap, float scale, float degrees) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return null;
        }
        int srcWidth = sourceBitmap.getWidth();
        int srcHeight = sourceBitmap.getHeight();
        // The int cast truncates, e.g. 1079 * 0.5 = 539.5 gives 539.
        int outputWidth = (int) (srcWidth * scale);
        int outputHeight = (int) (srcHeight * scale);

        Matrix matrix = ROTATION_MATRIX.get();
        matrix.reset();
        matrix.preTranslate(-srcWidth / 2f, -srcHeight / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        // Moves the rotated image to the centre of the swapped output, whose width is
        // outputHeight.
        matrix.postTranslate(outputHeight / 2f, outputWidth / 2f);

        // getConfig can return null; ARGB_8888 is used in that case.
        Bitmap.Config config = (sourceBitmap.getConfig() != null) ? sourceBitmap.getConfig() : Bitmap.Config.ARGB_8888;
        RotationBitmapHolder holder = ROTATION_BITMAP_HOLDER.get();
        if (holder == null) {
            holder = new RotationBitmapHolder();
            ROTATION_BITMAP_HOLDER.set(holder);
        }
        // Rebuilds only when size or config changes. The old bitmap is recycled first, so any
        // earlier reference from this thread becomes unusable.
        if (holder.bitmap == null
                || holder.bitmap.isRecycled()
                || holder.width != outputHeight
                || holder.height != outputWidth
                || holder.config != config) {
            if (holder.bitmap != null && !holder.bitmap.isRecycled()) {
                holder.bitmap.recycle();
            }
            holder.bitmap = Bitmap.createBitmap(outputHeight, outputWidth, config);
            holder.canvas = new Canvas(holder.bitmap);
            holder.width = outputHeight;
            holder.height = outputWidth;
            holder.config = config;
        }

        Canvas canvas = holder.canvas;
        // Clears the previous contents so that no pixels from an earlier call remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(sourceBitmap, matrix, ROTATION_PAINT);
        return holder.bitmap;
    }

    // Checks only the calling thread's holder, so a bitmap made by another thread's rotate call
    // returns false.
    public static boolean isManagedReusableBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        RotationBitmapHolder holder = ROTATION_BITMAP_HOLDER.get();
        return holder != null && holder.bitmap == bitmap;
    }

    private static final class RotationBitmapHolder {
        Bitmap bitmap;
        Canvas canvas;
        int width;
        int height;
        Bitmap.Config config;
    }

    // Immutable record of one plane copy: its inputs, how many rows and bytes were zero-filled,
    // and which path ran.
    public static final class PlaneCopyStats {
        public final int width;
        public final int height;
        public final int pixelStride;
        public final int rowStride;
        public final int availableBytes;
        public final int expectedBytes;
        public final int paddedRows;
        public final int paddedBytes;
        public final String copyPath;

        PlaneCopyStats(int width,
                       int height,
                       int pixelStride,
                       int rowStride,
                       int availableBytes,
                       int expectedBytes,
                       int paddedRows,
                       int paddedBytes,
                       String copyPath) {
            this.width = width;
            this.height = height;
            this.pixelStride = pixelStride;
            this.rowStride = rowStride;
            this.availableBytes = availableBytes;
            this.expectedBytes = expectedBytes;
            this.paddedRows = paddedRows;
            this.paddedBytes = paddedBytes;
            this.copyPath = copyPath == null ? "" : copyPath;
        }

        /**
         * Example: 3024 / 12960 gives about 0.233. Returns 0 when nothing was expected.
         */
        public float paddingRatio() {
            return expectedBytes <= 0 ? 0f : paddedBytes / (float) expectedBytes;
        }

        public String snapshot() {
            return "size=" + width + "x" + height
                    + ",pixelStride=" + pixelStride
                    + ",rowStride=" + rowStride
                    + ",availableBytes=" + availableBytes
                    + ",expectedBytes=" + expectedBytes
                    + ",paddedRows=" + paddedRows
                    + ",paddedBytes=" + paddedBytes
                    + ",paddingRatio=" + paddingRatio()
                    + ",copyPath=" + copyPath;
        }
    }

    /**
     * Image获取bitmap
     */
    public static Bitmap imageToBitmap(Image image) {
        if (image == null) {
            return null;
        }
        // Closes the Image even if the copy throws.
        try {
            return copyImagePlaneToBitmap(image, image.getWidth(), image.getHeight());
        } finally {
            image.close();
        }
    }

    /**
     * Bitmap图像变暗
     * @param image 要变暗的图像
     * @param alpha RGB 通道的亮度系数
     * @return 变暗的图像
     */
    public static Bitmap imageToBitmap(Image image, float alpha) {
        if (image == null) {
            return null;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // 获取 ARGB_8888 格式的 Bitmap
        Bitmap bitmap;
        try {
            // The copy must finish before close because the plane buffer belongs to the Image.
            bitmap = copyImagePlaneToBitmap(image, imageWidth, imageHeight);
        } finally {
            image.close(); // 释放 Image 资源
        }
        if (bitmap == null) {
            return null;
        }
        // 使用 ColorMatrix 来调整图片的暗度
        if (alpha != 1.0f) {
            // setScale multiplies R, G and B by alpha and leaves the alpha channel alone; e.g.
            // alpha 0.5 turns a red value of 200 into 100.
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setScale(alpha, alpha, alpha, 1.0f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
            // Uses the same config as the source, which is recycled once drawn.
            Bitmap darkenedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(darkenedBitmap);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
            bitmap = darkenedBitmap;
        }
        return bitmap;
    }

    public static Bitmap imageToBitmap(Image image, int imageWidth, int imageHeight) {
        try {
            // A null image still reaches the copy, which records "image_null" and returns null.
            return copyImagePlaneToBitmap(image, imageWidth, imageHeight);
        } finally {
            if (image != null) {
                image.close(); // 释放 Image 资源
            }
        }
    }

    /**
     * 反射获取屏幕真实高度（包含虚拟按键区域）
     * @param windowManager 屏幕
     * @return 屏幕真实高度的像素值，失败时为 0
     */
    public static int getHasVirtualKey(WindowManager windowManager) {
        // Stays 0 if the reflective lookup or call fails.
        int dpi = 0;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Class<?> clazz = Class.forName("android.view.Display");
            Method method = clazz.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            dpi = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;
    }

    /**
     * 裁剪bitmap
     * @param bitmap 要裁剪的bitmap
     * @param cropArray 裁剪的数据 int[]{left, top, right, bottom}
     * @return 裁剪后的bitmap
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int[] cropArray) {
        // right and bottom are exclusive; e.g. {10, 20, 110, 70} gives a 100x50 bitmap starting at
        // (10, 20). createBitmap throws if the rectangle leaves the source.
        return Bitmap.createBitmap(
                bitmap,
                cropArray[0],
                cropArray[1],
                cropArray[2] - cropArray[0],
                cropArray[3] - cropArray[1]
        );
    }

    /**
     * 保存bitmap到本地
     * @param context 上下文
     * @param screenshot 要保存的bitmap
     * @param fileName 保存的文件名
     */
    public static void saveScreenshot(Context context, Bitmap screenshot, String fileName) {
        if (screenshot == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = context.getContentResolver();
        // insert can return null, and then nothing is written.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream fos = resolver.openOutputStream(uri);
                if (fos != null) {
                    // PNG is lossless, so the quality value 100 is ignored.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按目标宽度等比缩放bitmap
     * @param bitmap 需要缩放的bitmap
     * @param w 目标宽度（像素）
     * @return 缩放后的bitmap
     */
    public static Bitmap setImgSize(Bitmap bitmap, float w) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: width 1080 and w 540 give s 0.5, so a height of 1920 becomes 960. The final
        // true filters for smoother scaling.
        float s = w / width;
        Matrix matrix = new Matrix();
        matrix.postScale(s, s);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * bitmap转base64字符串
     * @param bs 要转换的bitmap
     * @return base64字符串
     */
    public static String bitmapToBase64(Bitmap bs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bs.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * 逆时针旋转图像90度
     * @param bitmap 输入的bitmap
     * @param s 缩放比例
     * @return 旋转后的bitmap
     */
    public static Bitmap rotateMinus90AndScale(Bitmap bitmap, float s){
        // Returns this thread's shared rotation bitmap. Callers must not recycle it, and must copy
        // it to keep it past the next rotate call on the same thread.
        return rotateAndScaleBitmap(bitmap, s, -90f);
    }

    /**
     * 逆时针旋转图像270度
     * @param originalBitmap 输入的bitmap
     * @param s 缩放比例
     * @return 旋转后的bitmap
     */
    public static Bitmap rotateMinus270AndScale(Bitmap originalBitmap, float s) {
        // Android treats positive degrees as clockwise, so -270 is a quarter turn clockwise. The
        // output size matches the -90 helper, but the image faces the other way.
        return rotateAndScaleBitmap(originalBitmap, s, -270f);
    }
}
