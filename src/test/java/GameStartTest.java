/*
 * Starts the game and checks its startup screens, then tests parts of it in isolation: clip
 * building for a sprite sheet, the key mapping and the snapping of display sizes. The expected
 * pixel positions and colours assume the 240x320 qualifiers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {
	/** The host starts GameMIDlet: white splash with lg.png, the animation on black, the world's loading screen. */
	@Test
	public void startShowsSplashAnimationAndLoadingScreen() {
		GameHost host = new GameHost();
		try {
			GameHost.waitFor("lg.png on white", () -> host.pixel(120, 160) == 0x203080 && host.pixel(5, 5) == 0xFFFFFF);
			host.press(KeyEvent.KEYCODE_DPAD_CENTER);
			// After both presses screenState is 1 and no menu scene exists yet; the world appears
			// only after the loading screen.
			host.press(KeyEvent.KEYCODE_5);
			assertEquals(1, MainCanvas.screenState);
			assertNull(MainCanvas.instance.menuScene);
			GameHost.waitFor("animation on black", () -> host.pixel(120, 160) == 0xF08020 && host.pixel(5, 5) == 0);
			GameHost.waitFor("loading screen", () -> MainCanvas.screenState == 4 && host.pixel(120, 160) == 0xE0B030);
			int sword = host.pixel(120, 200);
			assertTrue(sword == 0xD0D0D0 || sword == 0xE02020);
			GameHost.waitFor("world", () -> MainCanvas.instance.menuScene.loaded);
		} finally {
			host.close();
		}
	}

	/** Clips cut from the page images paint every frame; frame 0 of the splash animation uses clip 0. */
	@Test
	public void builtClipsPaintFirstFrame() {
		new GameMIDlet();
		SpriteSheet sheet = new SpriteSheet("/sys/legame.ani");
		sheet.loadImages("/sys/");
		sheet.buildClips();
		assertEquals(1, sheet.paint(com.a.a.bi.p.o(32, 32).jr(), 0, 0, 16, 16));
	}

	/** The device's game keys give the MIDP actions of the keypad digits. */
	@Test
	public void keyMapperGivesKeypadActions() {
		GameHost host = new GameHost();
		host.close();
		// Device codes -1, -3, -4, -2 and -5 give the same actions as '2', '4', '6', '8' and '5'.
		// '3' maps to 51, its own character code, as '*' and '#' map to theirs, and an unmapped 99
		// gives 0.
		int[][] cases = { { -1, 1 }, { -3, 2 }, { -4, 5 }, { -2, 6 }, { -5, 8 }, { '2', 1 }, { '4', 2 }, { '6', 5 },
			{ '8', 6 }, { '5', 8 }, { '3', 51 }, { '*', '*' }, { '#', '#' }, { 99, 0 } };
		for (int[] c : cases) assertEquals("key " + c[0], c[1], KeyMapper.mapKey(c[0]));
	}

	/** GameScreen snaps the display size to the sizes the game is drawn for. */
	@Test
	public void gameScreenSnapsSize() {
		// Screen.width and Screen.height are static, so they are saved here and restored in
		// finally for later tests.
		short width = Screen.width, height = Screen.height;
		new GameMIDlet();
		String[] qualifiers = { "w120dp-h140dp", "w120dp-h150dp", "w160dp-h200dp", "w240dp-h300dp", "w200dp-h300dp" };
		// Each row holds the width and height expected for the qualifier at the same index:
		// w120dp-h140dp gives 128 by 149, while w200dp-h300dp stays 200 by 300.
		int[][] sizes = { { 128, 149 }, { 128, 160 }, { 176, 208 }, { 240, 320 }, { 200, 300 } };
		try {
			for (int i = 0; i < qualifiers.length; i++) {
				RuntimeEnvironment.setQualifiers(qualifiers[i]);
				Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
				new com.a.a.bi.j(activity);
				// An empty anonymous subclass is created after the activity for each qualifier,
				// and its size is read right away.
				GameScreen screen = new GameScreen() {};
				assertEquals(qualifiers[i], sizes[i][0], screen.getWidth());
				assertEquals(qualifiers[i], sizes[i][1], screen.getHeight());
			}
		} finally {
			Screen.width = width;
			Screen.height = height;
		}
	}
}
