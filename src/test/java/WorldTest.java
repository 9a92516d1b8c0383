/*
 * Drives the running world the way a player would and watches what happens. Setup starts the world
 * through GameHost and leaves the frame loop running. key and press feed key events, tap sends a
 * touch down and up to the screen view, and GameHost.waitFor polls a condition until it holds.
 * Because frames keep coming, the tests wait for effects rather than count steps, and they check
 * bounds or final resting values. Teardown closes the host and resets the shared rideMode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the party does in the world, driven by keys and taps while the frame loop runs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldTest {
	private GameHost host;
	private MenuScene world;
	private BattleActor leader;

	@Before
	public void startWorld() {
		this.host = GameHost.world();
		this.world = MainCanvas.instance.menuScene;
		this.leader = GameData.party[0];
	}

	@After
	public void close() {
		this.host.close();
		GameData.rideMode = 0;
	}

	private NpcActor npc() {
		// The first layer-5 sprite is taken as the NPC; the method returns null when that layer
		// has none.
		for (Sprite sprite : this.world.groundLayer.sprites) if (sprite.layer == 5) return (NpcActor)sprite;
		return null;
	}

	/** The frame loop ends at stop() and a new one runs after start(). */
	@Test
	public void loopRunsAgainAfterStopAndStart() throws InterruptedException {
		MainCanvas.instance.stop();
		// The pause gives the old loop time to end, so the frame read next is one that loop no
		// longer changes.
		Thread.sleep(300);
		// frameCounter is a byte and can wrap, so the check is only that it changes.
		byte frame = MainCanvas.instance.frameCounter;
		MainCanvas.instance.start();
		GameHost.waitFor("frames after start", () -> MainCanvas.instance.frameCounter != frame);
	}

	@Test
	public void directionKeyWalksLeaderAndView() throws InterruptedException {
		int x = this.leader.x, viewX = this.world.viewX;
		this.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		GameHost.waitFor("walking right", () -> this.leader.x >= x + 30);
		this.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		assertTrue(this.world.viewX > viewX);
		int stopped = this.leader.x;
		Thread.sleep(200);
		// Once the key is released, at most one more 3-pixel step may finish.
		assertTrue(this.leader.x - stopped <= 3);
		assertFalse(this.leader.needsMove);
	}

	@Test
	public void terrainStopsLeader() throws InterruptedException {
		this.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		GameHost.waitFor("reaching the rock wall at x 352", () -> this.leader.x >= 340);
		// Holding right for another 300 ms shows that the wall keeps the leader at exactly x 345
		// and that it is not just passing through.
		Thread.sleep(300);
		assertEquals(345, this.leader.x);
	}

	@Test
	public void followerWalksLeadersTrail() throws InterruptedException {
		BattleActor follower = GameData.party[1];
		this.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, true);
		GameHost.waitFor("walking right", () -> this.leader.x >= 300);
		this.host.key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
		Thread.sleep(100);
		short[] trail = this.leader.historyPositions[GameData.followSpacing];
		assertEquals(trail[0], follower.x);
		assertEquals(this.leader.y, follower.y);
		// The follower stands where the leader was followSpacing + 1 steps of 3 pixels ago. With a
		// spacing of 3 that is 3 × 4 = 12 pixels to the leader's left. Like the leader, it faces
		// right (direction 3).
		assertEquals(this.leader.x - 3 * (GameData.followSpacing + 1), follower.x);
		assertEquals(3, follower.direction);
	}

	@Test
	public void npcWandersAndItsMoverFollowsHideAndShow() throws InterruptedException {
		NpcActor npc = npc();
		int x = npc.x, y = npc.y;
		GameHost.waitFor("the NPC moving by itself", () -> npc.x != x || npc.y != y);
		assertTrue(npc.x >= 0 && npc.x <= this.world.mapWidth && npc.y >= 0 && npc.y <= this.world.mapHeight);

		// a mover that picks a new target every 50 ms
		npc.pathDelayMs = 0;
		npc.pathPeriodMs = 50;
		npc.stopPath();
		// Stopping and starting the path makes the new delay and period take effect, after which
		// the world's mover picks a target every 50 ms.
		npc.startPath();
		RandomMover mover = this.world.mover;
		Position target = new Position(mover.target.x, mover.target.y);
		GameHost.waitFor("new targets", () -> mover.target.x != target.x || mover.target.y != target.y);
		// Pausing the loop also stops the mover: its target must stay the same for 200 ms, and
		// after resuming it changes again.
		this.host.pauseLoop();
		Position hidden = new Position(mover.target.x, mover.target.y);
		Thread.sleep(200);
		assertEquals(hidden.x, mover.target.x);
		assertEquals(hidden.y, mover.target.y);
		this.host.resumeLoop();
		GameHost.waitFor("new targets after showNotify", () -> mover.target.x != hidden.x || mover.target.y != hidden.y);
	}

	@Test
	public void debugKeysAndTouchLabel() {
		// Without debugKeys, the 3 key leaves the world active.
		this.host.press(KeyEvent.KEYCODE_3);
		assertTrue(this.world.active);

		GameMIDlet.settings.debugKeys = true;
		this.host.press(KeyEvent.KEYCODE_3);
		assertFalse(this.world.active);
		this.host.press(KeyEvent.KEYCODE_3);
		assertTrue(this.world.active);
		// With debugKeys on, 3 toggles world.active, 9 and 7 set the game speed to 2 and 1, and 0
		// turns showFps on.
		this.host.press(KeyEvent.KEYCODE_9);
		assertEquals(2, Screen.gameSpeed);
		this.host.press(KeyEvent.KEYCODE_7);
		assertEquals(1, Screen.gameSpeed);
		this.host.press(KeyEvent.KEYCODE_0);
		assertTrue(GameMIDlet.settings.showFps);

		GameMIDlet.settings.debugMode = true;
		// In debug mode a label is drawn 13 pixels in from the bottom-right corner. A tap
		// elsewhere does nothing, a tap on the label starts flight, and the label then switches to
		// its landing color.
		GameHost.waitFor("the fly label", () -> this.host.pixel(Screen.width - 13, Screen.height - 13) == 0x3080FF);
		tap(100, 100);
		assertFalse(this.leader.flyActive);
		tap(Screen.width - 13, Screen.height - 13);
		assertTrue(this.leader.flyActive);
		GameHost.waitFor("the land label", () -> this.host.pixel(Screen.width - 13, Screen.height - 13) == 0xC08030);
	}

	@Test
	public void worldPlaysItsTuneUntilTheGameEnds() throws Exception {
		MidiPlayer music = this.world.music;
		Object player = field(music, "player");
		assertEquals(MenuScene.MUSIC_PATH, music.path);
		assertEquals(400, field(player, "state")); // started
		// destroyApp must release the tune's player: the field is cleared, and the old player
		// object ends in state 0.
		GameMIDlet.instance.destroyApp(true);
		assertNull(field(music, "player"));
		assertEquals(0, field(player, "state")); // closed
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared by the object's own runtime class, not
		// inherited ones.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and one point, so the screen sees a tap with no movement.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		this.host.screen().dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
		this.host.screen().dispatchTouchEvent(up);
	}
}
