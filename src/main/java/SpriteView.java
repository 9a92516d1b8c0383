/**
 * A view of a shared SpriteSheet, as BattleActor.loadImage gives it.
 */
public final class SpriteView {
	/**
	 * Stored as given, so views made from one sheet share it.
	 */
	public final SpriteSheet sheet;

	public SpriteView(SpriteSheet sheet) {
		this.sheet = sheet;
	}
}
