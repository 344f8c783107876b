package stubs.host;

import android.graphics.Bitmap;

import com.example.qnjisuanqi.YoloAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native card detector libyolov8ncnn (not in this repo): no library is loaded.
 * Detect reads the bitmap's pixels and returns one Obj per connected region of a legend grey
 * level (see Legend), with its bounding box in pixels, the legend label and probability 1.
 * Regions under MIN_AREA pixels are taken for noise.
 */
@Implements(YoloAPI.class)
public class ShadowYoloAPI {
    static final int MIN_AREA = 16;

    @RealObject
    private YoloAPI realApi;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean Init() {
        return true;
    }

    @Implementation
    protected YoloAPI.Obj[] Detect(Bitmap bitmap, boolean useGpu) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] index = new int[w * h];
        for (int i = 0; i < pixels.length; i++) index[i] = Legend.indexOf(pixels[i]);
        boolean[] seen = new boolean[w * h];
        List<YoloAPI.Obj> found = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < index.length; start++) {
            if (index[start] < 0 || seen[start]) continue;
            int label = index[start];
            int minX = w, minY = h, maxX = -1, maxY = -1, area = 0;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                int x = p % w, y = p / w;
                area++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && index[q] == label) {
                        seen[q] = true;
                        queue.add(q);
                    }
                }
            }
            if (area < MIN_AREA) continue;
            YoloAPI.Obj obj = realApi.new Obj();
            obj.x = minX;
            obj.y = minY;
            obj.w = maxX - minX + 1;
            obj.h = maxY - minY + 1;
            obj.label = label;
            obj.labelName = Legend.LABELS[label];
            obj.prob = 1f;
            found.add(obj);
        }
        return found.toArray(new YoloAPI.Obj[0]);
    }
}
