/*
 * Drives a full encounter through GameHost on a 240x320 screen. It holds the down key until
 * screenState reaches 3, watches the top-left pixel pass from the flash to the scene, then presses
 * fire to return. The leader's position is read once the key is released, so the final asserts
 * check that the return leaves x and y unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncounterTest {
	/** Walking into an encounter flashes the screen, shows the scene, and fire returns to the world where the party stood. */
	@Test
	public void encounterFlashesShowsTheSceneAndFireReturns() {
		GameHost host = GameHost.world();
		try {
			BattleActor leader = GameData.party[0];
			leader.encounterSteps = 3;
			host.key(KeyEvent.KEYCODE_DPAD_DOWN, true);
			GameHost.waitFor("the encounter", () -> MainCanvas.screenState == 3);
			// The key is released before x and y are read, so no further step moves the leader.
			host.key(KeyEvent.KEYCODE_DPAD_DOWN, false);
			int x = leader.x, y = leader.y;
			GameScene scene = MainCanvas.instance.gameScene;
			GameHost.waitFor("the flash", () -> host.pixel(5, 5) == 0xFFFFFF);
			GameHost.waitFor("the scene", () -> host.pixel(5, 5) == 0x401010);
			// By the time the scene colour shows, the flash task's slot has been cleared.
			assertNull(GameScene.getFlashTasks(scene)[0]);

			// press sends down and up at once; the change to state 4 is checked immediately, while
			// the repaint is awaited by polling.
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			assertEquals(4, MainCanvas.screenState);
			GameHost.waitFor("the world", () -> host.pixel(5, 5) != 0x401010);
			assertEquals(x, leader.x);
			assertEquals(y, leader.y);
		} finally {
			host.close();
		}
	}
}
