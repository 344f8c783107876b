/*
 * Holds the API and H5 base URLs and the default channel as mutable public statics.
 * initBaseUrlByPackage rewrites both URLs from a package name. Anything that reads them before
 * that call sees the initial api/ defaults. buildDefaultHistoryCoords builds a list of fraction
 * pairs, one per history slot.
 */
package com.example.qnjisuanqi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * API 基地址初始化。
 * - 调用 initBaseUrlByPackage(packageName) 依据包名配置 baseUrl/webBase；
 * - baseUrl/webBase 统一为 主机 + {api|freeji|zzun}/。
 */
public class Constants {
    public static String baseUrl="https://www.api-host.example/api/";     // 接口数据基地址
    public static String webBase="https://www.api-host.example/api/";           // H5 页面基地址
    // 渠道常量
    public static String CHANNEL_NAME= "and0001";
    /**
     * 依据包名选择基地址。
     * 优先级：
     * 1) 含 "free"  -> freeji/
     * 2) 含 "high"  -> zzun/
     * 3) 其他       -> api/
     */
    public static void initBaseUrlByPackage(String packageName) {
        String host = "https://www.api-host.example/";
        String path = "api/";
        // A null package name keeps the api/ path.
        if (packageName != null) {
            // The checks run in order, so a name containing both substrings, such as "x.freehigh",
            // gets freeji/.
            if (packageName.contains("free")) {
                path = "freeji/";
            } else if (packageName.contains("high")) {
                path = "zzun/";
            } else {
                path = "api/";
            }
        }
        // Both fields get the same value; the result always ends in a slash so relative paths can
        // be appended directly.
        baseUrl = host + path;
        webBase = host+ path;
        try { Log.e("Constants", "initBaseUrlByPackage: " + baseUrl); } catch (Throwable ignore) {}
    }

    /**
     * Returns count - 1 pairs of values between 0 and 1, with fixed layouts for one to five slots.
     * The inner lists come from Arrays.asList and are fixed-size; the outer list can be modified.
     */
    public static List<List<Double>> buildDefaultHistoryCoords(int count) {
        int historyCount = count - 1;
        // A count of 1 or less yields an empty list rather than null.
        if (historyCount <= 0) return new ArrayList<>(0);
        List<List<Double>> list = new ArrayList<>();
        switch (historyCount) {
            case 1:
                list.add(Arrays.asList(0.5, 0.02));
                break;
            case 2:
                list.add(Arrays.asList(0.985, 0.23));
                list.add(Arrays.asList(0.015, 0.23));
                break;
            case 3:
                list.add(Arrays.asList(0.985, 0.23));
                list.add(Arrays.asList(0.5, 0.02));
                list.add(Arrays.asList(0.015, 0.23));
                break;
            case 4:
                list.add(Arrays.asList(0.985, 0.23));
                list.add(Arrays.asList(0.985, 0.02));
                list.add(Arrays.asList(0.015, 0.02));
                list.add(Arrays.asList(0.015, 0.23));
                break;
            default:
                list.add(Arrays.asList(0.985, 0.23));
                list.add(Arrays.asList(0.985, 0.02));
                list.add(Arrays.asList(0.5, 0.02));
                list.add(Arrays.asList(0.015, 0.02));
                list.add(Arrays.asList(0.015, 0.23));
                // Past five slots the extra ones alternate by index. For count 8 (seven slots),
                // i=5 adds (0.015, 0.4) and i=6 adds (0.985, 0.4).
                for (int i = list.size(); i < historyCount; i++) {
                    list.add(i % 2 == 0 ? Arrays.asList(0.985, 0.4) : Arrays.asList(0.015, 0.4));
                }
                break;
        }
        return list;
    }
}
