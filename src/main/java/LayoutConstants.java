/**
 * Holds a pair of insets: 22 along x and 27 along y.
 */
interface LayoutConstants {
    static final int INSET_X = 22;
    static final int INSET_Y = 27;
}
