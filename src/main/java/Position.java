/**
 * Mutable pair of short coordinates; the int constructor narrows, so 40000 is stored as -25536.
 */
public final class Position {
    public short x;
    public short y;

    public Position() {}

    public Position(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }
}
