package com.example.qnjisuanqi.views.screens;

/**
 * Layout result container. Contains final pixel sizes and window gravity/position hints.
 * historyBaseHeightPx and historyIncluded let callers reason about whether
 * caller-measured base height should be added to width/height.
 */
public final class LayoutResult {
    public final int widthPx;
    public final int heightPx;
    public final int x;
    public final int y;
    public final int gravity;
    public final int layoutType;

    // The history base height (px) and whether the profile included it.
    public final int historyBaseHeightPx;
    public final boolean historyIncluded;

    /**
     * This is for results without a history area: the base height is 0 and it is not included.
     */
    public LayoutResult(int widthPx, int heightPx, int x, int y, int gravity, int layoutType) {
        this(widthPx, heightPx, x, y, gravity, layoutType, 0, false);
    }

    /**
     * ModeProfile.compute sets historyIncluded only for MODE2, MODE3 and MODE4 when history is
     * shown. historyBaseHeightPx is filled whenever history is shown, even if it is not included.
     */
    public LayoutResult(int widthPx, int heightPx, int x, int y, int gravity, int layoutType,
                        int historyBaseHeightPx, boolean historyIncluded) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.x = x;
        this.y = y;
        this.gravity = gravity;
        this.layoutType = layoutType;
        this.historyBaseHeightPx = historyBaseHeightPx;
        this.historyIncluded = historyIncluded;
    }

    @Override
    public String toString() {
        return "LayoutResult{" +
                "w=" + widthPx + ", h=" + heightPx + ", x=" + x + ", y=" + y +
                ", g=" + gravity + ", type=" + layoutType +
                ", historyBasePx=" + historyBaseHeightPx + ", historyIncluded=" + historyIncluded +
                '}';
    }
}
