/*
 * Checks the world's movement rules one call at a time. Setup builds the world through GameHost,
 * pauses its frame loop and moves the NPCs aside. Each test then places the leader and walks it
 * with step, which sets a direction, raises needsMove and calls moveTowardTarget once. It then
 * checks the coordinates, counters or flags that result. GameData.rideMode is static and shared
 * with other tests, so teardown sets it back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules the party's moves rest on, called step by step with the frame loop paused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldRulesTest {
	private GameHost host;
	private MenuScene world;
	private BattleActor leader;

	@Before
	public void startWorld() throws InterruptedException {
		this.host = GameHost.world();
		// The loop is paused first so nothing moves the leader or the NPCs while a test positions
		// them and reads the results.
		this.host.pauseLoop();
		this.world = MainCanvas.instance.menuScene;
		this.leader = GameData.party[0];
		// Every layer-5 sprite (the NPCs) goes to (40, 600), away from every spot these tests walk
		// on, so none of them can block a step.
		for (Sprite sprite : this.world.groundLayer.sprites) if (sprite.layer == 5) sprite.setPosition(40, 600);
	}

	@After
	public void close() {
		this.host.close();
		GameData.rideMode = 0;
	}

	/** Walks one step in direction d from where the leader stands. */
	private void step(int d) {
		this.leader.setDirection(d);
		this.leader.needsMove = true;
		// Each call moves the leader one 3-pixel step when nothing blocks it: from y 272 up to
		// 269, or from y 500 down to 503.
		this.leader.moveTowardTarget();
	}

	private void assertAt(int x, int y) {
		assertEquals(x, this.leader.x);
		assertEquals(y, this.leader.y);
	}

	@Test
	public void blockedStepSlidesAroundTheEdgeOfAnObstacle() {
		// the tree stands at 232..248 x 228..260; the leader's feet are 12x8 above its position
		this.leader.setPosition(228, 272);
		step(1);
		assertAt(228, 269);
		// The second step up is blocked. Because the leader stands just left of the tree's left
		// edge, the step slides it 3 pixels left instead, from x 228 to 225.
		step(1);
		assertAt(225, 269);
		this.leader.setPosition(240, 269);
		// Under the middle of the tree no edge is close enough to slide around, so the blocked
		// step leaves the leader where it was.
		step(1);
		assertAt(240, 269);
	}

	@Test
	public void followersKeepTheirSpacingOnTheTrail() {
		int[][] spacing = { { 1, 24 }, { 3, 8 }, { 5, 4 }, { 30, 1 } };
		// Each pair is an argument to updateFollowSpacing and the spacing it must give. The loop
		// leaves the spacing at 1 for the rest of the test.
		for (int[] s : spacing) {
			GameData.updateFollowSpacing(s[0]);
			assertEquals(s[1], GameData.followSpacing);
		}
		this.leader.setPosition(240, 500);
		this.leader.setDirection(0);
		this.leader.initHistory();
		assertEquals(9, this.leader.historyPositions.length);
		// The leader faces down (direction 0), so the first follower is placed 24 pixels behind
		// it: 500 - 24 = 476.
		GameData.updateFollowers();
		assertEquals(476, GameData.party[1].y);
		step(0);
		assertAt(240, 503);
		assertEquals(240, GameData.party[1].x);
		// One step moves leader and follower together, from 500 to 503 and from 476 to 479, so the
		// 24-pixel gap and the shared x are kept.
		assertEquals(479, GameData.party[1].y);
	}

	@Test
	public void encounterCountsDownStepsInTheArea() {
		this.leader.setPosition(240, 500);
		this.leader.encounterSteps = -1;
		// A negative counter means no countdown is running, and the next step draws a new one
		// between 100 and 150.
		step(0);
		assertTrue(this.leader.encounterSteps >= 100 && this.leader.encounterSteps <= 150);
		this.leader.encounterSteps = 1;
		step(0);
		assertEquals(0, this.leader.encounterSteps);
		this.world.areaType = 1;
		// With the counter at 0, a step in area type 1 switches the screen to state 4 and sets the
		// counter to -1, so the next step draws a new count. Area type 2 answers the same zero
		// counter with state 3 instead.
		step(0);
		assertEquals(-1, this.leader.encounterSteps);
		assertEquals(4, MainCanvas.screenState);
		this.world.areaType = 2;
		this.leader.encounterSteps = 0;
		step(0);
		assertEquals(3, MainCanvas.screenState);
	}

	@Test
	public void flightNeedsPurchaseAndLandingNeedsClearGround() {
		// riding without a bought flight: refused (only a completed purchase opens it: FlightPurchaseTest)
		GameData.rideMode = 1;
		this.leader.flyUp();
		assertFalse(this.leader.flyActive);
		// debug mode flies without it, on foot at step 5
		GameData.rideMode = 0;
		GameMIDlet.settings.debugMode = true;
		this.leader.flyUp();
		assertTrue(this.leader.flyActive && this.leader.flyMode);
		assertEquals(5, this.leader.moveSteps);

		this.leader.setPosition(368, 320);
		this.leader.landDown();
		assertTrue(this.leader.flyActive);
		this.leader.setPosition(240, 500);
		this.leader.landDown();
		assertFalse(this.leader.flyActive);
	}

	@Test
	public void randomMoverTargetsStayInsideItsBounds() throws InterruptedException {
		RandomMover mover = new RandomMover(new Rect(10, 20, 300, 5), new Position(0, 0));
		for (int i = 0; i < 50; i++) {
			RandomMover.randomizePosition(mover);
			// Rect(10, 20, 300, 5) allows x from 10 to 309 and y from 20 to 24, so both upper
			// bounds are exclusive.
			assertTrue("x " + mover.target.x, mover.target.x >= 10 && mover.target.x < 310);
			assertTrue("y " + mover.target.y, mover.target.y >= 20 && mover.target.y < 25);
			Thread.sleep(1);
		}
	}
}
