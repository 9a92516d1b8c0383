/**
 * The party's map mode: 0 in the sky after take-off, 1 on the ground after landing.
 */
public final class MapMode {
	public static byte mode = 1;

	/**
	 * Truncates to a byte; MenuScene.load sets 1 as the world opens.
	 */
	public static void set(int value) {
		mode = (byte)value;
	}
}
