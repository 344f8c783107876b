/*
 * Fixed record of one processed frame: the bitmap, its size read once at construction, and its
 * detections, with a null array counted as zero; a null bitmap throws.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;

final class FrameDetectionSnapshot {
    final Bitmap bitmap;
    final int imageWidth;
    final int imageHeight;
    final YoloAPI.Obj[] cards;
    final int detectedCount;

    FrameDetectionSnapshot(Bitmap bitmap, YoloAPI.Obj[] cards) {
        this.bitmap = bitmap;
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();
        this.cards = cards;
        this.detectedCount = cards == null ? 0 : cards.length;
    }
}
