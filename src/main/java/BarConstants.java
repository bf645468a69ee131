/**
 * Bar spanning the full 176 width: BAR_X parses as (176 - 176) >> 1 = 0.
 */
interface BarConstants {
    static final int BAR_WIDTH = 176;
    static final int BAR_X = 176 - BAR_WIDTH >> 1;
    static final int BAR_Y = 204;
}
