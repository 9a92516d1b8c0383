/**
 * Pairs a loaded resource with a name and the index TileMap looks up.
 */
public final class ImageRes {
    public com.a.a.bi.p image;
    public String name;
    public byte index;
}
