/**
 * Sizes 176 by 220 with halves 88 and 110; the _FP values are shifted left 8, so 176 << 8 = 45056.
 */
interface ScreenConstants {
    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 220;
    static final int HALF_WIDTH = 88;
    static final int HALF_HEIGHT = 110;
    static final int SCREEN_WIDTH_FP = 45056;
    static final int SCREEN_HEIGHT_FP = 56320;
    static final int HALF_WIDTH_FP = HALF_WIDTH << 8;
    static final int CENTER_X = HALF_WIDTH;
    static final int VIEW_CENTER_X = 88;
    static final int VIEW_CENTER_Y = 110;
}
