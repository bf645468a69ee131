/**
 * A marker cell registered by a type-46 object while a level loads: its position in 24.8 fixed
 * point, its id, and the kind, parameter and range from the object's data. Entity keeps them in
 * its cell list (findCell, clearCells).
 */
final class Cell {
    int x;
    int y;
    int id;
    int kind;
    int param;
    int range;

    Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
