/**
 * Mutable rectangle in shorts; the int constructor narrows each value with a plain cast.
 */
public final class Rect {
    public short left;
    public short top;
    public short width;
    public short height;
    public Rect() {}
    public Rect(int left, int top, int width, int height) { this.left = (short)left; this.top = (short)top; this.width = (short)width; this.height = (short)height; }
}
