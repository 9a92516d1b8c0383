/**
 * The party and what it may do in the world. Sprite pairs are {ani path, page image folder};
 * walkSprites is indexed by a member's memberNumber - 1.
 */
public final class GameData {
	/**
	 * Index 0 is the leader, whose trail the others follow; MenuScene.load fills it.
	 */
	public static BattleActor[] party;
	public static boolean flyEnabled = true;
	/** Set only by a completed flight purchase. */
	public static boolean bBuyFly;
	public static byte rideMode;
	/** Trail entries between two party members. */
	public static short followSpacing;
	/** Above 0, the leader's steps count down to encounters. */
	public static byte encounterRate = 1;

	public static String[] flySprite = { "/role/fly.ani", "/role/" };
	public static String[] rideFlySprite = flySprite;
	public static String[] rideWalkSprite = flySprite;
	public static String[][] walkSprites = { { "/role/walk1.ani", "/role/" }, { "/role/walk2.ani", "/role/" } };

	/** Keeps members about 24 px apart on the trail whatever the step size. */
	public static void updateFollowSpacing(int step) {
		// Integer division: a step of 4 gives 6 entries, a step of 5 gives 4, and a step above 24
		// gives 0, which is raised to 1.
		followSpacing = (short)Math.max(1, 24 / step);
	}

	/** Puts follower i on the leader's trail, i * followSpacing entries back, facing as the leader did there. */
	public static void updateFollowers() {
		short[][] trail = party[0].historyPositions;
		for (int i = 1; i < party.length; i++) {
			// Each entry is {x, y, direction}; the trail must hold at least (party.length - 1) *
			// followSpacing + 1 entries.
			short[] at = trail[i * followSpacing];
			BattleActor member = party[i];
			// A follower already in place neither moves nor turns, and its animation advances only
			// every actionInterval frames while it moves.
			if (member.x != at[0] || member.y != at[1]) {
				member.setPosition(at[0], at[1]);
				member.setDirection(at[2]);
				if (MainCanvas.instance.frameCounter % member.actionInterval == 0) member.nextFrame();
			}
		}
	}

	public static boolean isPartyMember(Sprite sprite) {
		for (int i = 0; party != null && i < party.length; i++) {
			// Compares identity, not equality.
			if (party[i] == sprite) return true;
		}
		return false;
	}

	/** Gives every member the animation mode of the first. */
	public static void syncParty(BattleActor[] members) {
		// Every member must be a SpritePlayer or the cast throws; members[0] is left as it is.
		for (int i = 1; i < members.length; i++) {
			((SpritePlayer)members[i]).setMode(((SpritePlayer)members[0]).mode);
		}
	}
}
