/*
 * Loads the native yolov8ncnn library on class load and exposes its Init and Detect calls; Detect
 * returns Obj entries with box, label and probability.
 */
package com.example.qnjisuanqi;

import android.graphics.Bitmap;

public class YoloAPI{
    public native boolean Init();

    public class Obj
    {
        public float x;
        public float y;
        public float w;
        public float h;
        public String labelName;
        public int label;
        public float prob;
    }

    public native Obj[] Detect(Bitmap bitmap, boolean use_gpu);

    static {
        System.loadLibrary("yolov8ncnn");
    }
}
