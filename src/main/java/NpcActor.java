/**
 * A character of the world on ground layer 5, drawn from a grid image (one row per direction).
 * npcState 0 blocks the party.
 */
public final class NpcActor extends BattleActor {
	/**
	 * Keeps its default 0, so a new NPC blocks the party.
	 */
	public byte npcState;

	public NpcActor(com.a.a.bi.p image, int w, int h) {
		super(image, w, h);
		this.layer = 5;
		initFrameGrid(0);
	}
}
