/**
 * Shared screen settings: the size the first GameScreen snapped to, whether touch is used, and how
 * many world updates run per frame.
 */
public final class Screen {
	public static short width, height;
	public static boolean pointerMode;
	/**
	 * MenuScene.paint runs this many world updates per frame.
	 */
	public static byte gameSpeed = 1;
}
