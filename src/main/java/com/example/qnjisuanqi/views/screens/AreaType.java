package com.example.qnjisuanqi.views.screens;

/**
 * Logical areas inside the overlay/popwindow.
 * Callers use this to request a profile for a specific UI area.
 */
public enum AreaType {
    /**
     * Every constant gets a default through AreaProfile.defaultFor, and new constants fall to its
     * 0x0 branch.
     */
    HISTORY_SMALL,
    HISTORY_LARGE,

    AI_PANEL,   // vertical/landscape AI panel area
    NUMLIST, // like "history summary" small numeric list
    POP_WINDOW, // popup/reserve area
    SETTING,    // settings panel area
    MANUAL_RESET
}
