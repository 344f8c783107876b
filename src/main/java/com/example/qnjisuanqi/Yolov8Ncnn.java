package com.example.qnjisuanqi;

import android.content.res.AssetManager;
import android.view.Surface;

/**
 * loadModelFromPaths takes modelid last, unlike loadModel, so keep the argument order in step with
 * the native side.
 */
public class Yolov8Ncnn
{
    /**
     * 从 assets 目录加载模型文件
     * @param mgr AssetManager
     * @param modelid 模型ID
     * @param sizeid 输入尺寸
     * @param cpugpu CPU/GPU选择
     */
    public native boolean loadModel(AssetManager mgr, int modelid, int sizeid, int cpugpu);
    
    /**
     * 从外部路径加载模型文件
     * @param paramPath param 文件的完整路径
     * @param binPath bin 文件的完整路径
     * @param sizeid 输入尺寸
     * @param cpugpu CPU/GPU选择
     * @param modelid 模型ID
     */
    public native boolean loadModelFromPaths(String paramPath, String binPath, int sizeid, int cpugpu, int modelid);
    
    public native boolean openCamera(int facing);
    public native boolean closeCamera();
    public native boolean setOutputWindow(Surface surface);
    
    static {
        // Same library as YoloAPI. Loading it again from the same class loader has no further
        // effect.
        System.loadLibrary("yolov8ncnn");
    }
}
