/**
 * Loads three sys images on the caller's thread, then starts a thread that runs
 * GameScene.loadAssets and sets game.loaded once it returns, for other code to poll.
 */
final class GameLoader implements Runnable {
	private final GameScene game;
	private Thread thread;
	public GameLoader(GameScene game) {
		this.game = game;
		this.game.swordImage    = ImageLoader.loadImage("/sys/sword.ps");
		this.game.swordRedImage = ImageLoader.loadImage("/sys/swordred.ps");
	    this.game.logoImage     = ImageLoader.loadImage("/sys/legamelogo.png");
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public final void run() { 
		GameScene.loadAssets(this.game); 
		this.game.loaded = true; 
	}
}
