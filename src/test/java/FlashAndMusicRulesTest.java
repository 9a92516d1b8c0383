/*
 * Checks two rules without starting the game: a FlashTimerTask run by hand on a bare GameScene,
 * and a MidiPlayer whose player field is replaced by a recording proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** The flash that opens an encounter, and the music player's repeated calls. */
public class FlashAndMusicRulesTest {
	/** Slot 11 alternates 1, 0 for ten ticks; the eleventh clears it, the task and flashing, and only then does a tap leave. */
	@Test
	public void flashRunsElevenTicksBeforeTheSceneLetsGo() {
		GameScene scene = new GameScene();
		scene.loaded = true;
		scene.flashing = true;
		FlashTimerTask flash = new FlashTimerTask(scene);
		flash.blinkValues = new int[12];
		GameScene.getFlashTasks(scene)[0] = flash;
		MainCanvas.screenState = 3;
		for (int i = 0; i < 10; i++) {
			flash.run();
			// At i = 0 the slot holds 1 and at i = 1 it holds 0, alternating through the tenth
			// tick.
			assertEquals(1 - i % 2, flash.blinkValues[11]);
		}
		// While flashing is still set, a tap leaves screenState at 3.
		scene.tap();
		assertEquals(3, MainCanvas.screenState);
		flash.run();
		assertEquals(0, flash.blinkValues[11]);
		assertNull(GameScene.getFlashTasks(scene)[0]);
		assertFalse(scene.flashing);
		scene.tap();
		assertEquals(4, MainCanvas.screenState);
	}

	/** Repeated play or stop reaches the player once; before a load both do nothing; setLoop passes its count on. */
	@Test
	public void repeatedPlayAndStopAreNoOps() throws Exception {
		// Both calls run with no player loaded and must not throw.
		new MidiPlayer().play();
		new MidiPlayer().stop();
		MidiPlayer music = new MidiPlayer();
		List<String> calls = new ArrayList<>();
		Field player = MidiPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(music, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
			(proxy, method, args) -> {
				// The proxy logs every Player method called on it, with its arguments, and returns
				// null.
				calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			}));
		// This first stop finds nothing playing, and each second play or stop repeats the current
		// state, so only the four listed calls reach the player.
		music.stop();
		music.play();
		music.play();
		music.stop();
		music.stop();
		music.play();
		music.setLoop(3);
		assertEquals(Arrays.asList("start", "stop", "start", "setLoopCount[3]"), calls);
	}
}
