/**
 * A 176 by 220 area whose centre, found by halving with shifts, is 88, 110.
 */
interface MenuConstants {
    static final int WIDTH = 176;
    static final int HEIGHT = 220;
    static final int AREA_WIDTH = WIDTH;
    static final int AREA_HEIGHT = HEIGHT;
    static final int CENTER_X = AREA_WIDTH >> 1;
    static final int CENTER_Y = AREA_HEIGHT >> 1;
}
