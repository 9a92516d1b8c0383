/**
 * A touch label of SelectionManager: its kind (1 to 3) and its screen rectangle.
 */
public final class HudLabel {
	/**
	 * Kinds 1 and 3 get their own colours in MenuScene.paint; every other kind shares a third.
	 */
	public byte type;
	public Rect bounds;
}
