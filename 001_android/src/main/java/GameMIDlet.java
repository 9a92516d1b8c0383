/**
 * The start: one object, reached as instance, settings and config, holds the game's switches. It
 * shows MainCanvas with the splash and runs the frame loop; the splash hands on to the world.
 */
public final class GameMIDlet extends javax.microedition.midlet.MIDlet {
	public static GameMIDlet instance, settings, config;

	public boolean debug, debugLog, debugKeys, debugMode, showFps;
	/** prebuildClips cuts sprite clips at load; touchControls is on when touch labels are used. */
	public boolean prebuildClips, touchControls, splitImages, skipPlayerClose, pauseAfterLoad;
	public boolean npcCollision = true;

	public GameMIDlet() {
		instance = settings = config = this;
	}

	@Override
	public void startApp() {
		// mapKey turns fireKey into 1, upKey into 2, rightKey into 5, leftKey into 6 and downKey into
		// 8, so the device's UP, LEFT, RIGHT, DOWN and FIRE codes give the actions of 2, 4, 6, 8, 5.
		KeyMapper.fireKey = -1;
		KeyMapper.upKey = -3;
		KeyMapper.rightKey = -4;
		KeyMapper.leftKey = -2;
		KeyMapper.downKey = -5;
		KeyMapper.starKey = '*';
		KeyMapper.hashKey = '#';
		Screen.pointerMode = true;
		MainCanvas canvas = new MainCanvas(com.a.a.bi.j.getDisplay(this));
		canvas.introScene = new SplashScreen();
		MainCanvas.screenState = 1;
		canvas.start();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		MainCanvas.instance.stop();
	}

	/** Called once when the splash ends: the world loads through MenuLoader and shows. */
	public final void splashFinished() {
		MenuScene menu = new MenuScene();
		MainCanvas.instance.menuScene = menu;
		new MenuLoader(menu);
		MainCanvas.screenState = 4;
	}
}
