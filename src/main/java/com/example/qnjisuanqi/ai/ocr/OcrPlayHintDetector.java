/*
 * Runs ML Kit text recognition on screen frames and turns the recognized text into either
 * keyword-triggered callbacks or screen-positioned text blocks. updateImage is fed each frame: it
 * copies the frame, keeps a full-frame snapshot in lastBitmap only in certain game states, and
 * crops a region into pendingBitmap using session bounds or a fallback box. detect, on the main
 * thread, takes pendingBitmap, recognizes it, and sends the text to the doudizhu or paodekuai
 * keyword scoring, which may fire TriggerCallback. detectRawTextBlocks and
 * detectRawTextBlocksInBounds instead copy the lastBitmap snapshot, crop it, and return
 * OcrTextBlock lists in screen coordinates. The two bitmap slots are guarded by separate locks,
 * detectInFlight allows one detect at a time, and a failure counter pauses the wakuang raw-block
 * path after repeated errors.
 */
package com.example.qnjisuanqi.ai.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.example.qnjisuanqi.DouDiZhuGameData;
import com.example.qnjisuanqi.HistoryCard;
import com.example.qnjisuanqi.ImageUtils;
import com.example.qnjisuanqi.Log;
import com.example.qnjisuanqi.Mode;
import com.example.qnjisuanqi.NewFloatingWindowService;
import com.example.qnjisuanqi.RecorderTelemetryReporter;
import com.example.qnjisuanqi.SessionManager;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class OcrPlayHintDetector {
    private static final String LOGTAG = "Detectocr";
    // 分数阈值
    private static final int SCORE_THRESHOLD = 2;
    /**
     * Once recordWakuangOcrFailure has counted WAKUANG_OCR_FAILURE_THRESHOLD failures,
     * detectRawTextBlocks returns empty lists until this many milliseconds have passed.
     */
    private static final long WAKUANG_OCR_DISABLE_MS = 5_000L;
    private static final int WAKUANG_OCR_FAILURE_THRESHOLD = 3;
    /**
     * Indices into the wakuangCf "bounds" list. Index 0 is never recognized, and this order sets
     * the order in which region blocks are appended.
     */
    private static final int[] WAKUANG_OCR_TARGET_SEATS = new int[]{1, 2};
    /**
     * Matching against this list uses String.contains. Shorter entries therefore also hit inside
     * longer ones: text holding the first entry also matches the second and the fourth.
     */
    private static final List<String> PDK_PASS_KEYWORDS = Arrays.asList(
            "要不起",
            "不起",
            "吃不起",
            "要不",
            "不出",
            "不要",
            "过"
    );
    
    private final NewFloatingWindowService service;

    /**
     * Replaced as a whole list on every reload and never mutated in place. It is empty, never
     * null, when the session has no texts.
     */
    private List<String> keywords;

    // 调试模式默认关闭
    private volatile boolean debugEnabled = false;

    /**
     * Holds a full-frame copy only while shouldKeepFullFrameSnapshot holds; otherwise it is null
     * and the raw-block methods return empty results. lastBitmapOwnedSnapshot says whether
     * replaceLastBitmap may recycle it.
     */
    private volatile Bitmap lastBitmap;
    /**
     * The latest cropped region waiting for detect. It belongs to this object until
     * takePendingBitmap hands it to detect, which recycles it once recognition completes.
     */
    private Bitmap pendingBitmap;
    private final TextRecognizer recognizer;

    private final Object pendingBitmapLock = new Object();
    private final Object lastBitmapLock = new Object();
    private volatile boolean lastBitmapOwnedSnapshot = false;
    /**
     * Screen size belonging to the latest frame. It is -1 until updateImage runs and again after
     * reset, and the raw-block methods refuse to run while it is not positive.
     */
    private volatile int lastScreenW = -1, lastScreenH = -1;
    private final AtomicInteger wakuangOcrFailureCount = new AtomicInteger(0);
    private volatile long wakuangOcrDisabledUntilMs = 0L;

    // 防并发：容器内一次 detect 进行中则跳过
    private final AtomicBoolean detectInFlight = new AtomicBoolean(false);

    // 从 Session 读取的识别区域（可选）：第一项为 x 范围，第二项为 y 范围
    private List<List<Double>> cachedBounds = null;   // [[x1,x2],[y1,y2]]
    /**
     * Pixel crop derived from cachedBounds for cachedScreenW by cachedScreenH. It is recomputed
     * when the screen size changes and cleared by reloadBounds.
     */
    private int[] cachedCrop = null;                  // [startX, startY, cropW, cropH]
    private int cachedScreenW = -1, cachedScreenH = -1;

    /**
     * tip is true for a pass-only hit and false for a play hit, as decided in detectForDdz and
     * detectForPdk.
     */
    public interface TriggerCallback {
        void onTrigger(DouDiZhuGameData data, boolean tip);
    }

    /**
     * Early exits in the raw-block methods pass an empty list here, never null.
     */
    public interface RawTextBlocksCallback {
        void onResult(List<OcrTextBlock> blocks);
    }

    /**
     * Crop rectangle in full-screen pixels for one seat. startX and startY are later added to the
     * recognized boxes to map them back to screen space.
     */
    private static final class WakuangOcrCropRegion {
        private final int seat;
        private final int startX;
        private final int startY;
        private final int cropW;
        private final int cropH;

        private WakuangOcrCropRegion(int seat, int startX, int startY, int cropW, int cropH) {
            this.seat = seat;
            this.startX = startX;
            this.startY = startY;
            this.cropW = cropW;
            this.cropH = cropH;
        }
    }

    /**
     * Pairs a region with its own cropped copy. detectRawTextBlocksForRegions recycles that copy
     * when the region's recognition finishes.
     */
    private static final class WakuangPreparedRegion {
        private final WakuangOcrCropRegion region;
        private final Bitmap bitmap;

        private WakuangPreparedRegion(WakuangOcrCropRegion region, Bitmap bitmap) {
            this.region = region;
            this.bitmap = bitmap;
        }
    }

    /**
     * left, top, right and bottom are screen pixels with the crop offset already added. The
     * centers are divided by screen width and height, so a box from x 100 to 300 on a
     * 1000-pixel-wide screen has normalizedCenterX 0.2.
     */
    public static final class OcrTextBlock {
        private final String text;
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final float normalizedCenterX;
        private final float normalizedCenterY;

        public OcrTextBlock(String text,
                            int left,
                            int top,
                            int right,
                            int bottom,
                            float normalizedCenterX,
                            float normalizedCenterY) {
            // A null text is stored as an empty string, so getText never returns null.
            this.text = text == null ? "" : text;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.normalizedCenterX = normalizedCenterX;
            this.normalizedCenterY = normalizedCenterY;
        }

        public String getText() {
            return text;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getRight() {
            return right;
        }

        public int getBottom() {
            return bottom;
        }

        public float getNormalizedCenterX() {
            return normalizedCenterX;
        }

        public float getNormalizedCenterY() {
            return normalizedCenterY;
        }
    }


    /**
     * Keywords and bounds are read from the session once here and stay cached until reloadKeywords
     * or reloadBounds is called.
     */
    public OcrPlayHintDetector(TextRecognizer recognizer, NewFloatingWindowService service) {
        this.service = service;
        this.recognizer = recognizer;
        loadKeywordsFromSession();
        loadBoundsFromSession();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Ignores null or already-recycled bitmaps and swallows errors. This lets finally blocks and
     * listeners call it on the same bitmap more than once.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        try { bitmap.recycle(); } catch (Throwable ignored) {}
    }

    private void clearPendingImage() {
        replacePendingBitmap(null);
    }

    /**
     * The swap happens under the lock, but the recycle happens outside it. The recycle is skipped
     * when the same instance is stored again, which would otherwise free the bitmap just kept.
     */
    private void replacePendingBitmap(Bitmap bitmap) {
        Bitmap oldBitmap;
        synchronized (pendingBitmapLock) {
            oldBitmap = pendingBitmap;
            pendingBitmap = bitmap;
        }
        if (oldBitmap != bitmap) recycleBitmap(oldBitmap);
    }

    /**
     * The old value is recycled only if it was an owned copy made here; snapshots not marked owned
     * are left for their owner.
     */
    private void replaceLastBitmap(Bitmap bitmap, boolean ownedSnapshot) {
        Bitmap oldBitmap;
        boolean oldOwnedSnapshot;
        synchronized (lastBitmapLock) {
            oldBitmap = lastBitmap;
            oldOwnedSnapshot = lastBitmapOwnedSnapshot;
            lastBitmap = bitmap;
            lastBitmapOwnedSnapshot = ownedSnapshot;
        }
        if (oldOwnedSnapshot && oldBitmap != null && oldBitmap != bitmap) {
            recycleBitmap(oldBitmap);
        }
    }

    /**
     * Hands ownership to the caller and empties the slot. A later clearPendingImage from
     * updateImage therefore cannot recycle the bitmap detect is working on.
     */
    private Bitmap takePendingBitmap() {
        synchronized (pendingBitmapLock) {
            Bitmap bitmap = pendingBitmap;
            pendingBitmap = null;
            return bitmap;
        }
    }

    private boolean hasPendingBitmap() {
        synchronized (pendingBitmapLock) {
            return pendingBitmap != null;
        }
    }

    /**
     * Draws the requested rectangle into a new bitmap with the source's config, or ARGB_8888 when
     * the config is null, so the copy can be recycled on its own. The rectangle is not clamped
     * here; callers pass checked bounds. Example: (10, 20, 100, 50) copies source pixels x 10–110
     * and y 20–70 into a 100×50 bitmap.
     */
    private Bitmap copyBitmapRegion(Bitmap source, int startX, int startY, int cropW, int cropH) {
        if (source == null || source.isRecycled() || cropW <= 0 || cropH <= 0) return null;
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap copy = Bitmap.createBitmap(cropW, cropH, config);
        Canvas canvas = new Canvas(copy);
        Rect src = new Rect(startX, startY, startX + cropW, startY + cropH);
        Rect dst = new Rect(0, 0, cropW, cropH);
        canvas.drawBitmap(source, src, dst, null);
        return copy;
    }

    private Bitmap copyBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) return null;
        return copyBitmapRegion(source, 0, 0, source.getWidth(), source.getHeight());
    }

    /**
     * A null or empty session list, or any exception, leaves keywords as an empty list.
     */
    private void loadKeywordsFromSession() {
        try {
            List<String> sessionTexts = SessionManager.ocrTextsListSafe();
            if (sessionTexts != null && !sessionTexts.isEmpty()) {
                keywords = new ArrayList<>(sessionTexts);
                return;
            }
        } catch (Throwable ignored) {
        }
        keywords = new ArrayList<>();
    }

    public void reloadKeywords() {
        loadKeywordsFromSession();
    }

    /**
     * Each point list is copied into cachedBounds. When the session has no bounds, cachedBounds is
     * null, and updateImage then asks the session again on every frame.
     */
    private void loadBoundsFromSession() {
        try {
            List<List<Double>> bounds = SessionManager.ocrBoundsListSafe();
            if (bounds != null && !bounds.isEmpty()) {
                cachedBounds = new ArrayList<>();
                for (List<Double> pt : bounds) cachedBounds.add(new ArrayList<>(pt));
                return;
            }
        } catch (Throwable ignored) {}
        cachedBounds = null;
    }

    /**
     * Also reloads keywords and clears the crop cache, so the next updateImage recomputes the crop
     * for the current screen.
     */
    public void reloadBounds() {
        loadBoundsFromSession();
        loadKeywordsFromSession();
        cachedCrop = null;
        cachedScreenW = -1;
        cachedScreenH = -1;
    }

    /**
     * Maps normalized bounds to a pixel crop. Example: on 1080×2400 with [[0.1,0.9],[0.5,0.7]], x
     * gives start 108 and end 972, so width min(972, 864) = 864; y gives start 1200 and end 1680,
     * so height 480. The result is [108,1200,864,480]. Missing entries or null values throw and
     * yield null.
     */
    private int[] computeCropFromBounds(List<List<Double>> bounds, int screenW, int screenH) {
        try {
            // bounds: [[x1,x2],[y1,y2]] 归一化
            double x1 = bounds.get(0).get(0);
            double x2 = bounds.get(0).get(1);
            double y1 = bounds.get(1).get(0);
            double y2 = bounds.get(1).get(1);

            // 归一化夹取
            x1 = Math.max(0.0, Math.min(1.0, x1));
            x2 = Math.max(0.0, Math.min(1.0, x2));
            y1 = Math.max(0.0, Math.min(1.0, y1));
            y2 = Math.max(0.0, Math.min(1.0, y2));

            // 映射到像素坐标
            int rawStartX = (int) (x1 * screenW);
            int rawStartY = (int) (y1 * screenH);
            int endX = (int) (x2 * screenW);
            int endY = (int) (y2 * screenH);

            // 起点夹取到屏幕边界
            int startX = Math.max(0, Math.min(rawStartX, screenW - 1));
            int startY = Math.max(0, Math.min(rawStartY, screenH - 1));

            // The width is measured from the unclamped start and capped by the remaining screen
            // width, with at least 1 pixel. Example: x1 = x2 = 1.0 gives startX = screenW - 1 and
            // cropW = 1. Reversed bounds also collapse to 1.
            int cropW = Math.max(1, Math.min(screenW - startX, endX - rawStartX));
            int cropH = Math.max(1, Math.min(screenH - startY, endY - rawStartY));
            return new int[]{startX, startY, cropW, cropH};
        } catch (Throwable t) {
            return null;
        }
    }

    // 兜底区域
    private int[] computeCropFallback(Mode mode, DouDiZhuGameData data, int screenW, int screenH) {
        int startX = (int) (screenW * 0.2f);
        int startY = (int) (screenH * 0.4f);
        int cropW  = (int) (screenW * 0.6f);
        int cropH  = (int) (screenH * 0.23f);
        try {
            if (mode == Mode.MODE1) {
                if (data != null && data.getGametype() != null && data.getHandCardYBound() > 0) {
                    int top = (int) (data.getHandCardYBound() * screenH - 280);
                    startY = top;
                    cropH = (int) (screenH * 0.18f);
                }
            } else if (mode == Mode.MODE2) {
                if (data != null && data.getGametype() != null && data.getHandCardYBound() > 0) {
                    int top = (int) (data.getHandCardYBound() * screenH + 100);
                    startY = top;
                    cropH = (int) (screenH * 0.18f);
                }
                startX = 0;
                cropW = screenW;
            }
            // Starts are only clamped from below. A top past the bottom edge still yields a
            // 1-pixel-high crop, which updateImage's bounds check then rejects. Any exception
            // yields a 1×1 crop at the origin.
            startX = Math.max(0, startX);
            startY = Math.max(0, startY);
            cropW  = Math.max(1, Math.min(screenW - startX, cropW));
            cropH  = Math.max(1, Math.min(screenH - startY, cropH));
        } catch (Throwable t) {
            startX = 0; startY = 0; cropW = 1; cropH = 1;
        }
        return new int[]{startX, startY, cropW, cropH};
    }

    // 释放缓存的图像引用
    public void reset() {
        clearPendingImage();
        replaceLastBitmap(null, false);
        lastScreenW = -1;
        lastScreenH = -1;
    }

    /**
     * A snapshot is kept for wakuang data whose getKuangzhuSeatRaw() is negative. It is also kept
     * for two-player doudizhu with no history cards yet, when twodouCf has an "ocrRbounds" list.
     * Every other case keeps no snapshot.
     */
    private boolean shouldKeepFullFrameSnapshot(DouDiZhuGameData data) {
        if (isWakuangGameData(data) && data != null && data.getKuangzhuSeatRaw() < 0) return true;
        if (!isTwodouGameData(data) || hasTwodouPlayHistory(data)) return false;
        try {
            Map<String, Object> twodouCf = data.getGametype() != null ? data.getGametype().getTwodouCf() : null;
            return twodouCf != null && !twodouCf.isEmpty() && twodouCf.get("ocrRbounds") instanceof List;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Requires both the doudizhu type and exactly 2 players; any exception counts as false.
     */
    private boolean isTwodouGameData(DouDiZhuGameData data) {
        if (!isDdzGameData(data) || data == null || data.getGametype() == null) return false;
        try {
            return data.getGametype().getPlayers() == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasTwodouPlayHistory(DouDiZhuGameData data) {
        if (data == null) return false;
        List<HistoryCard> cards = data.getHistoryCards();
        return cards != null && !cards.isEmpty();
    }

    public void updateImage(Bitmap rgbaBitmap, DouDiZhuGameData data, int screenW, int screenH) {
        Mode mode = Mode.current();
        // The size is stored before the early exits, so it reflects the latest frame even when no
        // image is kept.
        synchronized (lastBitmapLock) {
            lastScreenW = screenW;
            lastScreenH = screenH;
        }

        // A null frame or no current mode clears both slots, so neither detect nor raw-block OCR
        // sees an older frame.
        if (rgbaBitmap == null || mode == null) {
            replaceLastBitmap(null, false);
            clearPendingImage();
            return;
        }

        boolean keepFullFrameSnapshot = shouldKeepFullFrameSnapshot(data);
        Bitmap ownedRgbaBitmap = null;
        try {
            // The caller's bitmap is copied, so it is never kept or recycled here. A copy failure
            // is counted by recordWakuangOcrFailure whatever the game type.
            ownedRgbaBitmap = copyBitmap(rgbaBitmap);
        } catch (Throwable t) {
            replaceLastBitmap(null, false);
            clearPendingImage();
            recordWakuangOcrFailure("update_image_copy_frame", t);
            return;
        }

        if (ownedRgbaBitmap == null || ownedRgbaBitmap.isRecycled()) {
            replaceLastBitmap(null, false);
            clearPendingImage();
            return;
        }

        // The snapshot is a second copy, so it survives the recycling of ownedRgbaBitmap at the
        // end of this method; it is stored as owned.
        if (keepFullFrameSnapshot) {
            Bitmap ownedLastBitmap = null;
            try {
                ownedLastBitmap = copyBitmap(ownedRgbaBitmap);
            } catch (Throwable t) {
                recordWakuangOcrFailure("update_image_copy_last_bitmap", t);
            }
            if (ownedLastBitmap != null && !ownedLastBitmap.isRecycled()) {
                replaceLastBitmap(ownedLastBitmap, true);
            } else {
                replaceLastBitmap(null, false);
            }
        } else {
            replaceLastBitmap(null, false);
        }

        // While detect is running and a crop is already waiting, this frame is dropped and the
        // waiting crop is kept. If nothing is waiting, this frame's crop becomes the next one.
        if (detectInFlight.get() && hasPendingBitmap()) {
            recycleBitmap(ownedRgbaBitmap);
            return;
        }

        int[] crop = null;
        int startX = 0;
        int startY = 0;
        int cropW = 0;
        int cropH = 0;
        try {
            // Session bounds need at least two entries, the x range and the y range. The cached
            // crop is reused only while the screen size matches.
            List<List<Double>> bounds = cachedBounds != null ? cachedBounds : SessionManager.ocrBoundsListSafe();
            if (bounds != null && bounds.size() >= 2) {
                int[] tmpCrop = cachedCrop;
                if (tmpCrop == null || cachedScreenW != screenW || cachedScreenH != screenH) {
                    tmpCrop = computeCropFromBounds(bounds, screenW, screenH);
                }
                if (tmpCrop != null) {
                    cachedCrop = tmpCrop;
                    cachedScreenW = screenW;
                    cachedScreenH = screenH;
                    crop = tmpCrop;
                    startX = tmpCrop[0];
                    startY = tmpCrop[1];
                    cropW = tmpCrop[2];
                    cropH = tmpCrop[3];
                }
            }
        } catch (Throwable t) {
            // 出错时使用兜底区域
            crop = null;
        }
        if (crop == null) {
            int[] fallbackCrop = computeCropFallback(mode, data, screenW, screenH);
            startX = fallbackCrop[0];
            startY = fallbackCrop[1];
            cropW = fallbackCrop[2];
            cropH = fallbackCrop[3];
        }

        try {
            // A crop outside the frame clears the pending slot, so detect never works on a stale
            // region.
            if (ownedRgbaBitmap.getHeight() > startY && startX >= 0 && startY >= 0
                    && startX + cropW <= ownedRgbaBitmap.getWidth()
                    && startY + cropH <= ownedRgbaBitmap.getHeight()) {
                Bitmap croppedBitmap = copyBitmapRegion(ownedRgbaBitmap, startX, startY, cropW, cropH);
                // Clearing first means a null crop still leaves no old pending image behind.
                clearPendingImage();
                if (croppedBitmap != null) replacePendingBitmap(croppedBitmap);
            } else {
                clearPendingImage();
            }
        } catch (Throwable cropPendingThrowable) {
            clearPendingImage();
            recordWakuangOcrFailure("update_image_crop_pending", cropPendingThrowable);
        } finally {
            // The working copy is always recycled; the pending crop and the snapshot are separate
            // copies.
            recycleBitmap(ownedRgbaBitmap);
        }
    }

    /**
     * Calls from other threads are re-posted to the main thread, and are dropped when there is no
     * service. The compareAndSet makes overlapping calls return at once rather than queue.
     */
    public void detect(final DouDiZhuGameData data, final TriggerCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (service == null) return;
            service.postToMainThread(() -> detect(data, callback));
            return;
        }

        if (!detectInFlight.compareAndSet(false, true)) return;

        Bitmap bitmap = takePendingBitmap();
        if (bitmap == null) {
            detectInFlight.set(false);
            return;
        }

        if (recognizer == null) {
            recycleBitmap(bitmap);
            detectInFlight.set(false);
            return;
        }
        // Built at request time, so failure reports describe the data as it was when OCR was asked
        // for.
        final String requestSnapshot = buildDataSnapshot(data);

        InputImage image;
        try {
            image = InputImage.fromBitmap(bitmap, 0);
        } catch (Throwable t) {
            Map<String, String> ctx = new HashMap<>();
            ctx.put("requestSnapshot", requestSnapshot);
            if (service != null) RecorderTelemetryReporter.appendServiceContext(ctx, service);
            RecorderTelemetryReporter.reportException(
                    "ocr_detector",
                    "detect_prepare_image",
                    "mlkit_prepare_image_failed",
                    "ocr detector build input image failed",
                    t,
                    ctx,
                    30000L
            );
            recycleBitmap(bitmap);
            detectInFlight.set(false);
            return;
        }

        // The complete listener runs after either success or failure; it frees the bitmap and
        // reopens detect. Null or empty text produces no trigger.
        recognizer.process(image)
                .addOnSuccessListener(visionText -> {
                    if (visionText == null) return;
                    String resultText = visionText.getText();
                    if (TextUtils.isEmpty(resultText)) return;

                    // A null result means the game changed while OCR ran, and the result is
                    // discarded.
                    DouDiZhuGameData currentData = resolveCallbackData(data);
                    if (currentData == null) return;
                    if (keywords == null || keywords.isEmpty()) {
                        loadKeywordsFromSession();
                    }

                    String typeValue = null;
                    try {
                        if (currentData.getGametype() != null) {
                            typeValue = currentData.getGametype().getType();
                        }
                    } catch (Throwable ignored) {}
                    // String.valueOf turns a null type into "null", so data without a type goes to
                    // the doudizhu path.
                    boolean isPdk = "paodekuai".equalsIgnoreCase(String.valueOf(typeValue));

                    if (isPdk) {
                        detectForPdk(resultText, currentData, callback);
                    } else {
                        detectForDdz(resultText, currentData, callback);
                    }
                })
                .addOnFailureListener(e -> {
                    Map<String, String> ctx = new HashMap<>();
                    ctx.put("requestSnapshot", requestSnapshot);
                    if (service != null) RecorderTelemetryReporter.appendServiceContext(ctx, service);
                    RecorderTelemetryReporter.reportException(
                            "ocr_detector",
                            "detect",
                            "mlkit_recognize_failed",
                            "ocr detector recognize failed",
                            e,
                            ctx,
                            30000L
                    );
                })
                .addOnCompleteListener(task -> {
                    recycleBitmap(bitmap);
                    detectInFlight.set(false);
                });
    }

    /**
     * Prefers the service's current data and falls back to requestData when the service has none.
     * It returns null only when both ids are non-empty and differ. Example: request id "a" with
     * current "b" gives null, while an empty request id gives the current data.
     */
    private DouDiZhuGameData resolveCallbackData(DouDiZhuGameData requestData) {
        DouDiZhuGameData currentData = service == null ? null : service.getGameData();
        if (currentData == null) return requestData;

        String requestId = requestData == null ? "" : safeString(requestData.getGameLocalId()).trim();
        String currentId = safeString(currentData.getGameLocalId()).trim();
        if (!requestId.isEmpty() && !currentId.isEmpty() && !requestId.equals(currentId)) {
            return null;
        }
        return currentData;
    }

    /**
     * Builds one line for telemetry. Sizes are -1 when a getter returned null or threw, and the
     * identity hash tells apart instances that share an id.
     */
    private String buildDataSnapshot(DouDiZhuGameData data) {
        if (data == null) {
            return "null";
        }
        List<HistoryCard> historyCards = null;
        List<String> landlordCards = null;
        List<String> handCards = null;
        try {
            historyCards = data.getHistoryCards();
        } catch (Throwable ignored) {
        }
        try {
            landlordCards = data.getLandlordCards();
        } catch (Throwable ignored) {
        }
        try {
            handCards = data.getHandCards();
        } catch (Throwable ignored) {
        }
        StringBuilder builder = new StringBuilder();
        builder.append("pid=").append(safeString(data.getGameLocalId()));
        builder.append(",hash=").append(System.identityHashCode(data));
        builder.append(",historySize=").append(historyCards == null ? -1 : historyCards.size());
        builder.append(",lastHistory=").append(describeLastHistory(historyCards));
        builder.append(",landlordSize=").append(landlordCards == null ? -1 : landlordCards.size());
        builder.append(",handSize=").append(handCards == null ? -1 : handCards.size());
        return builder.toString();
    }

    /**
     * Scans from the end and returns the latest non-null entry as player=cards.
     */
    private String describeLastHistory(List<HistoryCard> historyCards) {
        if (historyCards == null || historyCards.isEmpty()) {
            return "none";
        }
        for (int i = historyCards.size() - 1; i >= 0; i--) {
            HistoryCard historyCard = historyCards.get(i);
            if (historyCard == null) {
                continue;
            }
            return historyCard.getPlayer() + "=" + safeString(historyCard.getCards());
        }
        return "none";
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    private boolean isWakuangGameData(DouDiZhuGameData data) {
        if (data == null || data.getGametype() == null) return false;
        try {
            return "wakuang".equalsIgnoreCase(String.valueOf(data.getGametype().getType()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isDdzGameData(DouDiZhuGameData data) {
        if (data == null || data.getGametype() == null) return false;
        try {
            return "doudizhu".equalsIgnoreCase(String.valueOf(data.getGametype().getType()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isWakuangOcrTemporarilyDisabled() {
        return System.currentTimeMillis() < wakuangOcrDisabledUntilMs;
    }

    /**
     * Every third failure, the threshold, starts a 5-second pause and resets the count to zero.
     * The context's disabledUntilMs is 0 or a past time when no pause has been set.
     */
    private void recordWakuangOcrFailure(String operation, Throwable throwable) {
        int failureCount = wakuangOcrFailureCount.incrementAndGet();
        if (failureCount >= WAKUANG_OCR_FAILURE_THRESHOLD) {
            wakuangOcrDisabledUntilMs = System.currentTimeMillis() + WAKUANG_OCR_DISABLE_MS;
            wakuangOcrFailureCount.set(0);
        }
        Map<String, String> ctx = new HashMap<>();
        ctx.put("stage", safeString(operation));
        ctx.put("disabledUntilMs", String.valueOf(wakuangOcrDisabledUntilMs));
        if (service != null) RecorderTelemetryReporter.appendServiceContext(ctx, service);
        RecorderTelemetryReporter.reportException(
                "ocr_detector",
                safeString(operation),
                "wakuang_ocr_runtime_failed",
                "wakuang ocr runtime failure",
                throwable,
                ctx,
                30000L
        );
    }

    /**
     * Called after a successful region recognition; it clears both the count and any pause still
     * running.
     */
    private void resetWakuangOcrFailureState() {
        wakuangOcrFailureCount.set(0);
        wakuangOcrDisabledUntilMs = 0L;
    }

    /**
     * Uses the service's current data, or null when there is no service, which then yields an
     * empty result.
     */
    public void detectRawTextBlocks(RawTextBlocksCallback callback) {
        DouDiZhuGameData data = service == null ? null : service.getGameData();
        detectRawTextBlocks(data, callback);
    }

    /**
     * Snapshot bitmaps are copied inside lastBitmapLock, so replaceLastBitmap cannot swap one out
     * and recycle it during the copy. Bitmaps for which ImageUtils.isManagedReusableBitmap returns
     * true are not copied. Only wakuang data goes on to region OCR.
     */
    public void detectRawTextBlocks(DouDiZhuGameData data,
                                    RawTextBlocksCallback callback) {
        if (callback == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (service == null) {
                callback.onResult(Collections.emptyList());
                return;
            }
            service.postToMainThread(() -> detectRawTextBlocks(data, callback));
            return;
        }

        if (isWakuangOcrTemporarilyDisabled()) {
            callback.onResult(Collections.emptyList());
            return;
        }

        try {
            Bitmap ownedBitmap;
            int screenW;
            int screenH;
            synchronized (lastBitmapLock) {
                Bitmap sourceBitmap = lastBitmap;
                screenW = lastScreenW;
                screenH = lastScreenH;
                ownedBitmap = (recognizer != null
                        && sourceBitmap != null
                        && !sourceBitmap.isRecycled()
                        && !ImageUtils.isManagedReusableBitmap(sourceBitmap)
                        && screenW > 0
                        && screenH > 0) ? copyBitmap(sourceBitmap) : null;
            }
            if (recognizer == null || ownedBitmap == null || ownedBitmap.isRecycled() || screenW <= 0 || screenH <= 0) {
                callback.onResult(Collections.emptyList());
                return;
            }

            if (!isWakuangGameData(data)) {
                recycleBitmap(ownedBitmap);
                callback.onResult(Collections.emptyList());
                return;
            }

            List<WakuangOcrCropRegion> ocrRegions = resolveWakuangCropRegions(data, screenW, screenH);
            if (ocrRegions.isEmpty()) {
                callback.onResult(Collections.emptyList());
                recycleBitmap(ownedBitmap);
                return;
            }

            // Region copies are made before the full copy is freed. The finally block frees that
            // full copy even if a region copy throws.
            List<WakuangPreparedRegion> preparedRegions = new ArrayList<>();
            try {
                for (WakuangOcrCropRegion region : ocrRegions) {
                    Bitmap regionBitmap = copyBitmapRegion(ownedBitmap, region.startX, region.startY, region.cropW, region.cropH);
                    if (regionBitmap != null && !regionBitmap.isRecycled()) {
                        preparedRegions.add(new WakuangPreparedRegion(region, regionBitmap));
                    } else {
                        recycleBitmap(regionBitmap);
                    }
                }
            } finally {
                recycleBitmap(ownedBitmap);
            }
            if (preparedRegions.isEmpty()) {
                callback.onResult(Collections.emptyList());
                return;
            }

            detectRawTextBlocksForRegions(
                    screenW,
                    screenH,
                    data,
                    preparedRegions,
                    0,
                    new ArrayList<>(),
                    callback
            );
        } catch (Throwable t) {
            // A thrown error counts toward the pause and yields an empty list.
            recordWakuangOcrFailure("detect_raw_blocks", t);
            callback.onResult(Collections.emptyList());
        }
    }

    /**
     * Unlike detectRawTextBlocks, this works for any game type and is not subject to the wakuang
     * pause. A boundsObject that is not a list parses to an empty list, makes
     * computeCropFromBounds return null, and ends in an empty result.
     */
    public void detectRawTextBlocksInBounds(DouDiZhuGameData data,
                                            Object boundsObject,
                                            RawTextBlocksCallback callback) {
        if (callback == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (service == null) {
                callback.onResult(Collections.emptyList());
                return;
            }
            service.postToMainThread(() -> detectRawTextBlocksInBounds(data, boundsObject, callback));
            return;
        }
        Bitmap ownedBitmap;
        int screenW;
        int screenH;
        synchronized (lastBitmapLock) {
            Bitmap sourceBitmap = lastBitmap;
            screenW = lastScreenW;
            screenH = lastScreenH;
            ownedBitmap = (recognizer != null
                    && sourceBitmap != null
                    && !sourceBitmap.isRecycled()
                    && !ImageUtils.isManagedReusableBitmap(sourceBitmap)
                    && screenW > 0
                    && screenH > 0) ? copyBitmap(sourceBitmap) : null;
        }
        if (recognizer == null || ownedBitmap == null || ownedBitmap.isRecycled()) {
            callback.onResult(Collections.emptyList());
            return;
        }
        List<List<Double>> bounds = boundsObject instanceof List<?> ? parseBoundsList((List<?>) boundsObject) : Collections.emptyList();
        int[] crop = computeCropFromBounds(bounds, screenW, screenH);
        if (crop == null) {
            recycleBitmap(ownedBitmap);
            callback.onResult(Collections.emptyList());
            return;
        }
        Bitmap croppedBitmap;
        try {
            croppedBitmap = copyBitmapRegion(ownedBitmap, crop[0], crop[1], crop[2], crop[3]);
        } finally {
            recycleBitmap(ownedBitmap);
        }
        if (croppedBitmap == null || croppedBitmap.isRecycled()) {
            recycleBitmap(croppedBitmap);
            callback.onResult(Collections.emptyList());
            return;
        }
        try {
            InputImage image = InputImage.fromBitmap(croppedBitmap, 0);
            recognizer.process(image)
                    .addOnSuccessListener(visionText -> {
                        // Block coordinates are shifted by the crop origin, so they are screen
                        // pixels. Failure gives an empty list, and completion recycles the crop in
                        // either case.
                        List<OcrTextBlock> blocks = toOcrTextBlocks(visionText, screenW, screenH, crop[0], crop[1]);
                        callback.onResult(blocks);
                    })
                    .addOnFailureListener(e -> {
                        Log.w(LOGTAG, "detectRawTextBlocksInBounds failed", e);
                        callback.onResult(Collections.emptyList());
                    })
                    .addOnCompleteListener(task -> recycleBitmap(croppedBitmap));
        } catch (Throwable t) {
            recycleBitmap(croppedBitmap);
            Log.w(LOGTAG, "detectRawTextBlocksInBounds dispatch failed", t);
            callback.onResult(Collections.emptyList());
        }
    }

    /**
     * Recursion through the complete listener makes the regions run one after another. Blocks are
     * appended to the shared accumulated list in seat order, and the callback gets the whole list
     * once index passes the end. A failed region is reported and skipped, not fatal.
     */
    private void detectRawTextBlocksForRegions(int screenW,
                                               int screenH,
                                               DouDiZhuGameData data,
                                               List<WakuangPreparedRegion> regions,
                                               int index,
                                               List<OcrTextBlock> accumulated,
                                               RawTextBlocksCallback callback) {
        if (index >= regions.size()) {
            callback.onResult(accumulated);
            return;
        }

        WakuangPreparedRegion preparedRegion = regions.get(index);
        WakuangOcrCropRegion region = preparedRegion.region;
        Bitmap regionBitmap = preparedRegion.bitmap;
        try {
            // A missing or recycled region bitmap is skipped, and the chain moves on to the next
            // index.
            if (regionBitmap == null || regionBitmap.isRecycled()) {
                detectRawTextBlocksForRegions(screenW, screenH, data, regions, index + 1, accumulated, callback);
                return;
            }

            InputImage image = InputImage.fromBitmap(regionBitmap, 0);
            recognizer.process(image)
                    .addOnSuccessListener(visionText -> {
                        List<OcrTextBlock> regionBlocks = toOcrTextBlocks(visionText, screenW, screenH,
                                region.startX, region.startY);
                        accumulated.addAll(regionBlocks);
                    })
                    .addOnFailureListener(e -> {
                        Map<String, String> ctx = new HashMap<>();
                        ctx.put("screenW", String.valueOf(screenW));
                        ctx.put("screenH", String.valueOf(screenH));
                        ctx.put("seat", String.valueOf(region.seat));
                        if (service != null) RecorderTelemetryReporter.appendServiceContext(ctx, service);
                        RecorderTelemetryReporter.reportException(
                                "ocr_detector",
                                "detect_raw_blocks_region",
                                "mlkit_recognize_failed",
                                "wakuang raw text blocks OCR failed",
                                e,
                                ctx,
                                30000L
                        );
                    })
                    .addOnCompleteListener(task -> {
                        recycleBitmap(regionBitmap);
                        // Any successful recognition clears the failure count and any active
                        // pause.
                        if (task.isSuccessful()) {
                            resetWakuangOcrFailureState();
                        }
                        detectRawTextBlocksForRegions(screenW, screenH, data, regions, index + 1, accumulated, callback);
                    });
        } catch (Throwable t) {
            recycleBitmap(regionBitmap);
            recordWakuangOcrFailure("detect_raw_blocks_region", t);
            detectRawTextBlocksForRegions(screenW, screenH, data, regions, index + 1, accumulated, callback);
        }
    }

    /**
     * wakuangCf "bounds" is indexed by seat, and each entry holds [[x1,x2],[y1,y2]]. Seats out of
     * range, non-list entries and crops that fail are skipped. Example: a bounds list of size 2
     * yields at most the seat-1 region.
     */
    private List<WakuangOcrCropRegion> resolveWakuangCropRegions(DouDiZhuGameData data, int screenW, int screenH) {
        List<WakuangOcrCropRegion> regions = new ArrayList<>();
        if (!isWakuangGameData(data) || data == null || data.getGametype() == null) return regions;
        Map<String, Object> wakuangCf = data.getGametype().getWakuangCf();
        if (wakuangCf == null || wakuangCf.isEmpty()) return regions;
        Object boundsObject = wakuangCf.get("bounds");
        if (!(boundsObject instanceof List)) return regions;
        List<?> rawBounds = (List<?>) boundsObject;
        for (int seat : WAKUANG_OCR_TARGET_SEATS) {
            if (seat < 0 || seat >= rawBounds.size()) continue;
            Object rawSeatBounds = rawBounds.get(seat);
            if (!(rawSeatBounds instanceof List)) continue;
            List<List<Double>> seatBounds = parseBoundsList((List<?>) rawSeatBounds);
            int[] crop = computeCropFromBounds(seatBounds, screenW, screenH);
            if (crop != null) {
                regions.add(new WakuangOcrCropRegion(seat, crop[0], crop[1], crop[2], crop[3]));
            }
        }
        return regions;
    }

    /**
     * Keeps the first two parsable numbers of each list item and drops items with fewer. A bad
     * point shifts the later ones down. Example: [[0.1,"x"],[0.2,0.8],[0.3,0.6]] becomes
     * [[0.2,0.8],[0.3,0.6]], so 0.2–0.8 is read as the x range.
     */
    private List<List<Double>> parseBoundsList(List<?> rawBounds) {
        List<List<Double>> bounds = new ArrayList<>();
        for (Object item : rawBounds) {
            if (!(item instanceof List)) continue;
            List<?> pointRaw = (List<?>) item;
            List<Double> point = new ArrayList<>();
            for (Object value : pointRaw) {
                Double parsed = parseDouble(value);
                if (parsed != null) point.add(parsed);
                if (point.size() == 2) break;
            }
            if (point.size() == 2) bounds.add(point);
        }
        return bounds;
    }

    /**
     * Accepts any Number or a numeric String; anything else, or a string that fails to parse,
     * returns null.
     */
    private Double parseDouble(Object value) {
        if (value instanceof Double) return (Double) value;
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Zero offsets suit text recognized on an image that starts at the screen origin.
     */
    private List<OcrTextBlock> toOcrTextBlocks(Text visionText, int screenW, int screenH) {
        return toOcrTextBlocks(visionText, screenW, screenH, 0, 0);
    }

    /**
     * ML Kit boxes are relative to the cropped image, and the offsets map them back to the screen.
     * Example: crop origin (108, 1200) with a box from x 10 to 110 gives 118–218 and a center of
     * 168/1080 ≈ 0.156. Blocks with empty text or no box are skipped.
     */
    private List<OcrTextBlock> toOcrTextBlocks(Text visionText, int screenW, int screenH, int offsetX, int offsetY) {
        List<OcrTextBlock> blocks = new ArrayList<>();
        if (visionText == null || screenW <= 0 || screenH <= 0) return blocks;
        for (Text.TextBlock block : visionText.getTextBlocks()) {
            if (block == null) continue;
            String text = block.getText();
            if (TextUtils.isEmpty(text)) continue;
            Rect rect = block.getBoundingBox();
            if (rect == null) continue;
            int left = rect .left + offsetX;
            int top = rect .top + offsetY;
            int right = rect .right + offsetX;
            int bottom = rect .bottom + offsetY;
            float normalizedCenterX = ((left + right) / 2f) / screenW;
            float normalizedCenterY = ((top + bottom) / 2f) / screenH;
            blocks.add(new OcrTextBlock(text, left, top, right, bottom, normalizedCenterX, normalizedCenterY));
        }
        return blocks;
    }

    // ===== 斗地主：按关键词评分触发 =====
    private void detectForDdz(String resultText, DouDiZhuGameData data, TriggerCallback callback) {
        int score = computeScore(resultText, keywords);
        if (score >= SCORE_THRESHOLD) {
            List<String> matchedKeywords = collectMatchedKeywords(resultText, keywords);
            if (shouldTreatLandlordLikeAsPassOnlyHit(data, matchedKeywords)) {
                try { service.notifyAiRuntimeOcrHit(data, true, resultText, matchedKeywords); } catch (Throwable ignored) {}
                if (callback != null) callback.onTrigger(data, true);
                return;
            }
            try { service.notifyAiRuntimeOcrHit(data, false, resultText, matchedKeywords); } catch (Throwable ignored) {}
            if (callback != null) callback.onTrigger(data, false);
        }
    }

    // ===== 跑得快：先判断“要不起类”关键词，否则按跑法关键词评分触发 =====
    private void detectForPdk(String resultText, DouDiZhuGameData data, TriggerCallback callback) {
        // 从 keywords 中剔除“要不起类”，剩下的为“跑法类”
        List<String> allKeywords = keywords == null ? new ArrayList<>() : keywords;
        // Play keywords are the session keywords minus exact pass entries. Pass hits are matched
        // against the fixed list, not against the session keywords.
        List<String> playKeywords = new ArrayList<>();
        for (String kw : allKeywords) {
            if (kw == null || kw.length() == 0) continue;
            boolean isPass = false;
            for (String pass : PDK_PASS_KEYWORDS) {
                if (pass != null && pass.equals(kw)) { isPass = true; break; }
            }
            if (!isPass) playKeywords.add(kw);
        }

        List<String> matchedPassKeywords = collectMatchedKeywords(resultText, PDK_PASS_KEYWORDS);
        List<String> matchedPlayKeywords = collectMatchedKeywords(resultText, playKeywords);
        // 被命中的“要不起类”关键词包含的两字跑法关键词不作为反例
        List<String> effectivePassKeywords = filterPdkPassOnlyCounterKeywords(matchedPlayKeywords, matchedPassKeywords);

        // A pass trigger needs at least one pass match and no effective play keyword. Example:
        // text holding only the first pass entry matches three pass entries; with no play keyword
        // matched, effective is empty and tip is true.
        if (!matchedPassKeywords.isEmpty() && effectivePassKeywords.isEmpty()) {
            try { service.notifyAiRuntimeOcrHit(data, true, resultText, matchedPassKeywords); } catch (Throwable ignored) {}
            if (callback != null) callback.onTrigger(data, true);
        } else {
            // 第二步：未命中要不起时，跑法关键词评分达到阈值则触发
            if (computeScore(resultText, playKeywords) >= SCORE_THRESHOLD && !matchedPlayKeywords.isEmpty()) {
                try { service.notifyAiRuntimeOcrHit(data, false, resultText, matchedPlayKeywords); } catch (Throwable ignored) {}
                if (callback != null) callback.onTrigger(data, false);
            }
        }
    }

    /**
     * Returns the matched play keywords that count against a pass hit. Single-character ones are
     * dropped, and two-character ones are dropped when a matched pass keyword contains them.
     * Example: play keyword "AB" with matched pass "XAB" is dropped, while "ABC" is kept.
     */
    private List<String> filterPdkPassOnlyCounterKeywords(List<String> semanticKeywords,
                                                          List<String> passKeywords) {
        if (semanticKeywords == null || semanticKeywords.isEmpty()) return Collections.emptyList();
        if (passKeywords == null || passKeywords.isEmpty()) return Collections.emptyList();

        List<String> filtered = new ArrayList<>();
        for (String semanticKeyword : semanticKeywords) {
            if (TextUtils.isEmpty(semanticKeyword) || semanticKeyword.length() <= 1) continue;

            if (semanticKeyword.length() == 2) {
                boolean coveredByPassKeyword = false;
                for (String passKeyword : passKeywords) {
                    if (TextUtils.isEmpty(passKeyword)) continue;
                    if (!passKeyword.contains(semanticKeyword)) continue;
                    coveredByPassKeyword = true;
                    break;
                }
                if (coveredByPassKeyword) continue;
            }

            filtered.add(semanticKeyword);
        }
        return filtered;
    }

    /**
     * Each list entry counts once however often it appears in the text, so a duplicated entry
     * counts twice. Five listed strings score 2 and the others 1. Example: text containing one
     * weighted and one plain keyword scores 3.
     */
    private int computeScore(String text, List<String> kws) {
        if (kws == null || kws.isEmpty()) return 0;
        int s = 0;
        for (String kw : kws) {
            if (kw == null || kw.length() == 0) continue;
            if (text.contains(kw)) {
                if ("要不起".equals(kw) || "出牌".equals(kw) || "提示".equals(kw) || "不要".equals(kw) || "田牌".equals(kw)) s += 2;
                else s += 1;
            }
        }
        return s;
    }

    /**
     * Returns substring matches in list order, with duplicates kept. Null or empty text gives an
     * empty list.
     */
    private List<String> collectMatchedKeywords(String text, List<String> kws) {
        List<String> matched = new ArrayList<>();
        if (text == null || text.isEmpty() || kws == null || kws.isEmpty()) return matched;
        for (String kw : kws) {
            if (kw == null || kw.isEmpty()) continue;
            if (text.contains(kw)) matched.add(kw);
        }
        return matched;
    }

    /**
     * True only for wakuang or doudizhu data with at least one matched keyword, where every
     * matched keyword equals a PDK_PASS_KEYWORDS entry exactly; a substring match is not enough.
     */
    private boolean shouldTreatLandlordLikeAsPassOnlyHit(DouDiZhuGameData data, List<String> matchedKeywords) {
        if (!isWakuangGameData(data) && !isDdzGameData(data)) return false;
        if (matchedKeywords == null || matchedKeywords.isEmpty()) return false;
        for (String keyword : matchedKeywords) {
            if (keyword == null || keyword.isEmpty()) continue;
            boolean passKeyword = false;
            for (String passKw : PDK_PASS_KEYWORDS) {
                if (keyword.equals(passKw)) {
                    passKeyword = true;
                    break;
                }
            }
            if (!passKeyword) return false;
        }
        return true;
    }
}
