/*
 * paint picks one of three looks from loaded and flashing: the logo and sword while loading, the
 * flash, and then the encounter screen. load puts one FlashTimerTask into flashTasks and schedules
 * it on the shared timer. keyPressed turns the fire action into tap, which does nothing until
 * loaded is set and flashing is cleared.
 */
import java.util.Timer;

import com.a.a.bi.o;
import com.a.a.bi.p;

/**
 * The encounter scene (state 3), opened by the world's startEncounter and loaded through SplashLoader.
 * On entry the screen flashes while a FlashTimerTask toggles blinkValues[11]; then the encounter
 * shows until fire or a tap returns to the world, where the party stood. No battle is fought.
 */
public final class GameScene {
	/** Runs the flash tasks of every encounter. */
	private static final Timer timer = new Timer(true);
	public p swordImage, swordRedImage, logoImage;
	/**
	 * Volatile, so a write from another thread, such as a timer task, shows in the next paint.
	 */
	public volatile boolean loaded;
	public volatile boolean flashing;
	/**
	 * One slot only: load stores the task at flash.slot, so that slot must be 0.
	 */
	private final FlashTimerTask[] flashTasks = new FlashTimerTask[1];
	/** Values the flash tasks write; slot 11 is 1 while the screen shows white. */
	private final int[] blinkValues = new int[12];

	static FlashTimerTask[] getFlashTasks(GameScene scene) {
		return scene.flashTasks;
	}

	static void loadAssets(GameScene scene) {
		scene.load();
	}

	/** Starts the entry flash: eleven ticks of 100 ms. */
	final void load() {
		FlashTimerTask flash = new FlashTimerTask(this);
		flash.blinkValues = this.blinkValues;
		this.flashTasks[flash.slot] = flash;
		this.flashing = true;
		// Delay 0 and period 100 ms; the timer's thread is a daemon, so it does not keep the
		// process alive.
		timer.schedule(flash, 0, 100);
	}

	final void keyPressed(int keyCode) {
		if (KeyMapper.mapKey(keyCode) == 8) tap();
	}

	final void keyReleased(int keyCode) {
	}

	/** Once the flash is over, returns to the world. */
	final void tap() {
		if (this.loaded && !this.flashing) MainCanvas.screenState = 4;
	}

	final void paint(o g) {
		int w = MainCanvas.instance.getWidth(), h = MainCanvas.instance.getHeight();
		g.g(0, 0, w, h);
		// Loading gives 0; during the flash, blinkValues[11] of 1 gives 0xFFFFFF and anything else
		// 0; after the flash it is 0x401010.
		g.setColor(!this.loaded ? 0 : this.flashing ? (this.blinkValues[11] == 1 ? 0xFFFFFF : 0) : 0x401010);
		g.f(0, 0, w, h);
		if (!this.loaded) {
			// Loading screen as the world's: the logo, and below it the sword, turning red every eighth frame.
			if (this.logoImage != null) g.a(this.logoImage, w / 2, h / 2, 3);
			// Frames 0 to 7 pick swordImage, 8 to 15 swordRedImage, and so on.
			p sword = MainCanvas.instance.frameCounter / 8 % 2 == 0 ? this.swordImage : this.swordRedImage;
			if (sword != null) g.a(sword, w / 2, h / 2 + 40, 3);
		} else if (!this.flashing) {
			g.a(this.swordRedImage, w / 2, h / 2, 3);
			g.setColor(0xFFFFFF);
			g.drawString("ENCOUNTER", w / 2 - 32, h / 2 - 40);
			g.drawString("FIRE: back to the world", 8, h - 24);
		}
	}
}
