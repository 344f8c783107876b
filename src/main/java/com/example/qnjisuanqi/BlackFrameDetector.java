/*
 * Decides whether a screen frame is black by sampling brightness in small patches of a Bitmap or
 * of the Y plane of a YUV_420_888 Image. Each fast check takes one of three five-point layouts in
 * turn, tests a patch around each point, and calls the frame black when at least four of the five
 * patches are black. The two isBlackFrame overloads share one static streak counter, so they
 * report true only after three black frames in a row, whichever source those frames came from.
 * resetConsecutiveCount restarts both the streak and the layout rotation. imageToBitmap separately
 * converts a YUV frame to a Bitmap through NV21 and JPEG.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 黑屏检测器
 * 用于检测屏幕截图是否为全黑状态
 */
public class BlackFrameDetector {
    private static final String TAG = "BlackFrameDetector";
    
    // 黑色像素阈值：亮度小于等于此值认为是黑色
    private static final int BLACK_THRESHOLD = 15;
    
    // 黑色像素占比阈值：达到此比例认为是黑色区域
    private static final float BLACK_RATIO_THRESHOLD = 0.85f;
    
    // 采样步长
    private static final int SAMPLE_STEP = 8;
    
    // 置信度阈值：连续检测到黑屏的次数
    private static final int CONFIDENCE_THRESHOLD = 3;
    
    // 用于采样的子区域偏移量（分批采样的第几组）
    private static int currentSampleGroup = 0;
    
    // 连续黑屏计数
    private static int consecutiveBlackFrames = 0;
    
    /**
     * Single-frame verdict that leaves the streak counter untouched but still advances the layout
     * rotation.
     */
    public static boolean isCurrentFrameBlack(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return isBlackFrameFast(bitmap);
    }
    /**
     * 检测是否为黑屏（连续检测多次才判定为黑屏，避免误判）
     */
    public static boolean isBlackFrame(Bitmap bitmap) {
        // A missing or recycled bitmap counts as a non-black frame and breaks the streak.
        if (bitmap == null || bitmap.isRecycled()) {
            consecutiveBlackFrames = 0;
            return false;
        }
        
        boolean isCurrentFrameBlack = isBlackFrameFast(bitmap);
        
        if (isCurrentFrameBlack) {
            consecutiveBlackFrames++;
        } else {
            consecutiveBlackFrames = 0;
        }
        
        // 需要连续检测到黑屏阈值次数，才判定为黑屏
        return consecutiveBlackFrames >= CONFIDENCE_THRESHOLD;
    }
    
    /**
     * 快速检测黑屏
     */
    private static boolean isBlackFrameFast(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 采样点数组（每次调用都会更新 currentSampleGroup，轮播采样）
        int[][] sampleRegions = getCurrentSampleRegions(width, height);
        
        // With five regions, Math.ceil(5 * 0.8) is 4, so at least four of the five patches must be
        // black.
        int blackRegions = 0;
        for (int[] region : sampleRegions) {
            if (isRegionBlack(bitmap, region[0], region[1])) {
                blackRegions++;
            }
        }
        
        // 如果至少 80% 的采样区域都是黑色，则认为是黑屏
        return blackRegions >= Math.ceil(sampleRegions.length * 0.8);
    }
    
    /**
     * 获取当前批次的采样区域坐标（轮播采样）
     * 将屏幕分为网格，每次检测不同区域
     */
    private static int[][] getCurrentSampleRegions(int width, int height) {
        // 分为3组，轮播采样，每次检测不同区域
        
        int[][][] sampleGroups = new int[3][][];
        
        // 第一组：中心和四个象限
        sampleGroups[0] = new int[][] {
                {width / 4, height / 4},       // 左上象限中心
                {width * 3 / 4, height / 4},   // 右上象限中心
                {width / 2, height / 2},       // 中心点
                {width / 4, height * 3 / 4},   // 左下象限中心
                {width * 3 / 4, height * 3 / 4} // 右下象限中心
        };
        
        // 第二组：边缘区域
        sampleGroups[1] = new int[][] {
                {width / 2, height / 6},       // 上边缘中心
                {width / 6, height / 2},       // 左边缘中心
                {width / 2, height / 2},       // 中心点
                {width * 5 / 6, height / 2},   // 右边缘中心
                {width / 2, height * 5 / 6}    // 下边缘中心
        };
        
        // 第三组：对角线采样
        sampleGroups[2] = new int[][] {
                {width / 3, height / 3},       // 左上对角
                {width * 2 / 3, height / 3},   // 右上对角
                {width / 2, height / 2},       // 中心点
                {width / 3, height * 2 / 3},   // 左下对角
                {width * 2 / 3, height * 2 / 3} // 右下对角
        };
        
        // 轮播采样
        int[][] current = sampleGroups[currentSampleGroup % 3];
        // Advancing here means the next check of any source uses the next layout, e.g. group 0,
        // then 1, then 2, then 0 again.
        currentSampleGroup++;
        
        return current;
    }
    
    /**
     * 检测单个采样区域是否为黑色
     */
    private static boolean isRegionBlack(Bitmap bitmap, int centerX, int centerY) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 采样区域大小：50x50 像素
        int sampleSize = 25; // 半径
        // The patch is clipped to the image; a point at (10, 10) gives x and y ranges of 0 to 35
        // instead of a full 50.
        int startX = Math.max(0, centerX - sampleSize);
        int endX = Math.min(width, centerX + sampleSize);
        int startY = Math.max(0, centerY - sampleSize);
        int endY = Math.min(height, centerY + sampleSize);
        
        // 统计黑色像素数量
        int blackPixels = 0;
        int totalSamples = 0;
        
        // A full 50-pixel span stepped by 8 visits 7 columns and 7 rows, so an unclipped patch has
        // at most 49 samples.
        for (int y = startY; y < endY; y += SAMPLE_STEP) {
            for (int x = startX; x < endX; x += SAMPLE_STEP) {
                int pixel = bitmap.getPixel(x, y);
                // Alpha is ignored; brightness uses the 0.299/0.587/0.114 luma weights, truncated
                // to an int.
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                
                // 计算亮度
                int brightness = (int)(0.299 * r + 0.587 * g + 0.114 * b);
                
                if (brightness <= BLACK_THRESHOLD) {
                    blackPixels++;
                }
                totalSamples++;
                
                // 早期退出：如果采样数足够且黑色比例不够，提前返回false
                if (totalSamples > 10) { // 至少采样10个点后才开始提前退出判断
                    float currentRatio = (float) blackPixels / totalSamples;
                    if (currentRatio < 0.8f) { // 如果当前比例已经明显低于阈值，提前退出
                        return false;
                    }
                }
            }
        }
        
        float blackRatio = totalSamples > 0 ? (float) blackPixels / totalSamples : 0;
        
        // 没有任何采样点时返回false
        if (totalSamples == 0) {
            return false;
        }
        
        // 如果黑色像素占比达到阈值，则认为是黑色区域
        return blackRatio >= BLACK_RATIO_THRESHOLD;
    }
    
    /**
     * 重置所有状态（包括采样组和连续计数）
     */
    public static void resetConsecutiveCount() {
        // Call this to start a new detection run: the streak returns to zero and the next check
        // uses the first layout.
        consecutiveBlackFrames = 0;
        currentSampleGroup = 0; // 重置采样组，下次从第一组开始
    }


    /**
     * A null image or any format other than YUV_420_888 resets the streak and returns false.
     */
    public static boolean isBlackFrame(Image image) {
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
            consecutiveBlackFrames = 0;
            return false;
        }
        boolean isCurrentFrameBlack = isBlackFrameFastYUV(image);
        if (isCurrentFrameBlack) {
            consecutiveBlackFrames++;
        } else {
            consecutiveBlackFrames = 0;
        }
        return consecutiveBlackFrames >= CONFIDENCE_THRESHOLD;
    }


    /**
     * Only the Y plane is read, since its bytes are already brightness; no colour conversion is
     * needed.
     */
    private static boolean isBlackFrameFastYUV(Image image) {
        Image.Plane[] planes = image.getPlanes();
        Image.Plane yPlane = planes[0];
        ByteBuffer yBuffer = yPlane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = yPlane.getRowStride();

        // 复用现有sampleRegions逻辑
        int[][] sampleRegions = getCurrentSampleRegions(width, height);
        int blackRegions = 0;
        for (int[] region : sampleRegions) {
            // Each Y byte is located as row times rowStride plus column, so one byte per pixel is
            // assumed along a row.
            if (isYUVRegionBlack(yBuffer, rowStride, region[0], region[1], width, height)) {
                blackRegions++;
            }
        }
        return blackRegions >= Math.ceil(sampleRegions.length * 0.8);
    }


    private static boolean isYUVRegionBlack(ByteBuffer yBuffer, int rowStride, int centerX, int centerY, int width, int height) {
        int sampleSize = 25;
        int startX = Math.max(0, centerX - sampleSize);
        int endX = Math.min(width, centerX + sampleSize);
        int startY = Math.max(0, centerY - sampleSize);
        int endY = Math.min(height, centerY + sampleSize);

        int blackPixels = 0;
        int totalSamples = 0;
        // 复用采样步长SAMPLE_STEP，保持逻辑一致
        for (int y = startY; y < endY; y += SAMPLE_STEP) {
            for (int x = startX; x < endX; x += SAMPLE_STEP) {
                // Y通道偏移计算（Y缓冲区索引=行起始+列偏移）
                int yOffset = y * rowStride + x;
                // Offsets past the buffer limit are skipped without being counted, so they affect
                // neither the ratio nor the early exit.
                if (yOffset >= yBuffer.limit()) continue; // 越界保护
                // Y通道值即亮度（按无符号读取）
                int brightness = yBuffer.get(yOffset) & 0xFF;
                if (brightness <= BLACK_THRESHOLD) blackPixels++;
                totalSamples++;

                // 提前退出
                if (totalSamples > 10) {
                    float currentRatio = (float) blackPixels / totalSamples;
                    if (currentRatio < 0.8f) return false;
                }
            }
        }
        float blackRatio = totalSamples > 0 ? (float) blackPixels / totalSamples : 0;
        if (totalSamples == 0) return false;
        return blackRatio >= BLACK_RATIO_THRESHOLD;
    }

    // 把YUV_420_888转Bitmap（供外部调用）
    public static Bitmap imageToBitmap(Image image) {
        // Returns null for a null image or an unsupported format instead of throwing.
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }

        Image.Plane[] planes = image.getPlanes();

        // 获取YUV平面
        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];

        // NV21 is the full Y plane followed by interleaved V,U pairs at quarter resolution. Each
        // sample is read absolutely through the plane's row and pixel strides, so row padding and
        // interleaved chroma planes are handled and no buffer position moves.
        int width = image.getWidth();
        int height = image.getHeight();
        // Integer halving drops a trailing odd row or column of chroma; for 1080×2400 the array
        // holds 2,592,000 Y bytes plus 1,296,000 chroma bytes.
        int chromaW = width / 2;
        int chromaH = height / 2;
        final byte[] yuvBytes = new byte[width * height + 2 * chromaW * chromaH];

        // 先复制Y平面，再按 V、U 交错写入色度
        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                yuvBytes[pos++] = yBuffer.get(row * yPlane.getRowStride() + col * yPlane.getPixelStride());
            }
        }
        for (int row = 0; row < chromaH; row++) {
            for (int col = 0; col < chromaW; col++) {
                // NV21 stores V before U in each pair, so the V sample is written first.
                yuvBytes[pos++] = vBuffer.get(row * vPlane.getRowStride() + col * vPlane.getPixelStride());
                yuvBytes[pos++] = uBuffer.get(row * uPlane.getRowStride() + col * uPlane.getPixelStride());
            }
        }

        YuvImage yuvImage = new YuvImage(
                yuvBytes,
                ImageFormat.NV21,
                image.getWidth(),
                image.getHeight(),
                null
        );

        // 先压缩为JPEG，再解码为Bitmap
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG round trip close to the source frame. BitmapFactory returns
        // null if decoding fails, and that null is passed back to the caller.
        yuvImage.compressToJpeg(
                new Rect(0, 0, image.getWidth(), image.getHeight()),
                100,
                out
        );
        byte[] jpegData = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
    }
}
