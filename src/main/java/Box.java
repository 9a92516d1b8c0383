/**
 * Plain mutable holder for a box's left, top, width and height.
 */
public final class Box {
	public short left, top;
	public short width, height;
}
