/*
 * Runs a splash sequence driven by paint calls: each path is loaded on its first display, then
 * shown until frameTick reaches 35, after which the next path starts; after the last one, the
 * MIDlet is told the splash is over. Still images count one tick per paint, while the animation
 * advances one frame every third canvas frame and counts ticks only once it sits on its last
 * frame.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

public final class SplashScreen {
  private String[] paths = {"/sys/lg.png", "/sys/lg.png", "/sys/legame.ani"};
  /**
   * One flag per path, so each resource loads once, and the two identical image entries still load
   * separately.
   */
  private boolean[] loaded = new boolean[paths.length];
  private byte stepIndex;
  private p image;
  private SpriteSheet resource;
  private SpritePlayer player;
  private byte frameTick;
  private boolean finished;

  public final void paint(o g) {
    synchronized (this) {
      g.setColor(16777215);
      g.g(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
      g.f(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
      g.g(0, 0, Screen.width, Screen.height);
      if (!finished) {
        if (frameTick < 35) {
          byte i = this.stepIndex;
          if (!loaded[i]) {
            if (paths[i].toLowerCase().endsWith(".ani")) {
              resource = new SpriteSheet(paths[i]);
              resource.loadImages("/sys/");
              player = new SpritePlayer();
              player.setAnimation(resource);
              player.setPosition(Screen.width / 2, Screen.height / 2);
            } else if (paths[i].toLowerCase().endsWith(".ps") || paths[i].toLowerCase().endsWith(".png")) {
              image = ImageLoader.loadImage(paths[i]);
            }
            loaded[i] = true;
          }
          if (paths[i].toLowerCase().endsWith(".ps") || paths[i].toLowerCase().endsWith(".png")) {
            if (image != null) {
              g.a(image, Screen.width / 2, Screen.height / 2, 3);
            }
            frameTick++;
          } else if (paths[i].toLowerCase().endsWith(".ani")) {
            if (player != null) {
              g.setColor(0);
              g.g(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
              g.f(0, 0, MainCanvas.instance.width, MainCanvas.instance.height);
              player.paint(g);
              // With 10 frames, nextFrame runs until frame 9, about 27 canvas frames, and then 35
              // more paints pass on that last frame.
              if (player.getFrame() < player.getFrameCount(0) - 1) {
                if (MainCanvas.instance.frameCounter % 3 == 0) {
                  player.nextFrame();
                }
              } else {
                frameTick++;
              }
            }
          }
        } else if (this.stepIndex < paths.length - 1) {
          this.stepIndex++;
          frameTick = 0;
        } else {
          // Setting finished stops every later step, so splashFinished is called only once.
          finished = true;
          GameMIDlet.instance.splashFinished();
        }
      }
    }
  }
}
