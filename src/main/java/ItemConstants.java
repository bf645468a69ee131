/**
 * Holds a single count, 396, used as the number of items.
 */
interface ItemConstants {
    static final int ITEM_COUNT = 396;
}
