package stubs.host;

import android.content.res.AssetManager;

import com.example.qnjisuanqi.Yolov8Ncnn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native model loader of libyolov8ncnn (not in this repo): no library is
 * loaded, and model loads succeed, since the detector stand-in needs no model.
 */
@Implements(Yolov8Ncnn.class)
public class ShadowYolov8Ncnn {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean loadModel(AssetManager mgr, int modelid, int sizeid, int cpugpu) {
        return true;
    }

    @Implementation
    protected boolean loadModelFromPaths(String paramPath, String binPath, int sizeid, int cpugpu, int modelid) {
        return true;
    }
}
