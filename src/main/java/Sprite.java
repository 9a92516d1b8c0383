/**
 * Holds a sprite's short position and size, byte number and layer, and a visibility flag that
 * starts true; subclasses supply painting and bounds.
 */
public abstract class Sprite {
    public short x, y;
    public short width, height;
    public byte memberNumber, layer;
    public boolean visible = true;
    /**
     * Coordinates are shorts; values outside -32768..32767 wrap.
     */
    public final void setPosition(int x, int y) { this.x = (short)x; this.y = (short)y; }
    /**
     * The compound add narrows to short, so positions moved past -32768..32767 wrap like
     * setPosition.
     */
    public final void move(int dx, int dy) { this.x += dx; this.y += dy; }
    public abstract void paint(com.a.a.bi.o g);
    public abstract Rect getBounds();
}
