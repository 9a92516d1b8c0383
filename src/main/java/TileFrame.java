/**
 * Describes one tile: id, source image, source rectangle and flip settings.
 */
public final class TileFrame {
    public short id;
    public byte  imageIndex;
    public short srcX;
    public short srcY;
    public short srcW;
    public short srcH;
    public byte flipBits;
    public byte transform;
}
