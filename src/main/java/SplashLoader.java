final class SplashLoader implements Runnable {
  private final GameScene game;
  private Thread thread;

  /**
   * The three images are set on the calling thread before the worker starts, so they exist before
   * load() runs.
   */
  public SplashLoader(GameScene game) {
    this.game = game;
    game.swordImage = ImageLoader.loadImage("/sys/sword.ps");
    game.swordRedImage = ImageLoader.loadImage("/sys/swordred.ps");
    game.logoImage = ImageLoader.loadImage("/sys/legamelogo.png");
    thread = new Thread(this);
    thread.start();
  }

  @Override
  public final void run() {
    game.load();
    if (GameMIDlet.instance.pauseAfterLoad) {
      try {
        Thread.sleep(200L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // loaded turns true only after load() returns, even if the optional pause is interrupted.
    game.loaded = true;
  }
}
