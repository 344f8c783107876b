package stubs.host;

/**
 * Part of the detector stand-in: the card legend the example pictures use. Each card label has one
 * grey level (R = G = B) on a black screen.
 */
public final class Legend {
    /** Labels in legend order: 3..9, T, J, Q, K, A, 2, X (small joker), D (big joker). */
    public static final String[] LABELS = {"3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "A", "2", "X", "D"};
    static final int FIRST_LEVEL = 40;
    static final int STEP = 12;
    static final int TOLERANCE = 3;

    private Legend() {
    }

    /** The grey level of the label at this legend index. */
    public static int level(int index) {
        return FIRST_LEVEL + STEP * index;
    }

    /** The legend index of an ARGB pixel, or -1 when it is no legend grey. */
    static int indexOf(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        if (r != g || g != b) return -1;
        int offset = r - FIRST_LEVEL;
        int index = Math.round(offset / (float) STEP);
        if (index < 0 || index >= LABELS.length || Math.abs(offset - index * STEP) > TOLERANCE) return -1;
        return index;
    }
}
