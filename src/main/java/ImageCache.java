/**
 * Process-wide list of loaded sprite sheets that BattleActor.loadImage searches and extends.
 */
public final class ImageCache {
	public static SpriteSheet[] entries;
}
