/**
 * Sprite that hands its image to the graphics object only while visible and loaded. Its bounds are
 * 16 wide, centred on x and ending at y: 16 tall for kind 2 and 32 tall otherwise.
 */
public final class ImageSprite
extends Sprite {
    public short id;
    public byte kind;

    private com.a.a.bi.p image;

    public ImageSprite(com.a.a.bi.p image) {
        this.image = image;
    }

    @Override
    public final void paint(com.a.a.bi.o graphics) {
        if (this.visible && this.image != null) {
            graphics.a(this.image, this.x, this.y, 33);
        }
    }

    @Override
    public final Rect getBounds() {
        // For example, at (100, 50) kind 2 covers x 92 to 108 and y 34 to 50.
        if (this.kind == 2) {
            return new Rect(this.x - 8, this.y - 16, 16, 16);
        }
        return new Rect(this.x - 8, this.y - 32, 16, 32);
    }
}
