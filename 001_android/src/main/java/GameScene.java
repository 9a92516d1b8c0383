/**
 * The encounter scene (state 3), reached from the world's startEncounter. Its behaviour is still to
 * come; it holds what its loaders and MainCanvas use.
 */
public final class GameScene {
	public com.a.a.bi.p swordImage, swordRedImage, logoImage;
	public volatile boolean loaded;
	public boolean flashing;
	private FlashTimerTask[] flashTasks;

	static FlashTimerTask[] getFlashTasks(GameScene scene) {
		return scene.flashTasks;
	}

	static void loadAssets(GameScene scene) {
		scene.load();
	}

	final void load() {
	}

	final void keyPressed(int keyCode) {
	}

	final void keyReleased(int keyCode) {
	}

	final void tap() {
	}

	final void paint(com.a.a.bi.o g) {
	}
}
