package com.example.qnjisuanqi.utils;

import com.google.gson.Gson;

/**
 * One shared Gson instance; Gson is thread-safe.
 */
public final class GsonProvider {
    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson get() {
        return GSON;
    }
}
