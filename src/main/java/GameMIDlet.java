/*
 * Sets the key codes and touch mode, inits the payment SDK and starts MainCanvas in state 1 with a
 * SplashScreen. splashFinished moves the canvas to state 4 with a MenuScene that MenuLoader fills.
 * destroyApp stops the canvas, closes the world's music once the world exists and shuts the SDK.
 * The MIDlet is its own payment listener, so the flight purchase's outcome comes back here.
 */
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

/**
 * The start: one object, reached as instance, settings and config, holds the game's switches. It
 * shows MainCanvas with the splash and runs the frame loop; the splash hands on to the world. It
 * inits the payment SDK and sells flight through it.
 */
public final class GameMIDlet extends javax.microedition.midlet.MIDlet implements TotalPayManager.TotalPayListener {
	public static GameMIDlet instance, settings, config;

	public boolean debug, debugLog, debugKeys, debugMode, showFps;
	/** prebuildClips cuts sprite clips at load; touchControls is on when touch labels are used. */
	public boolean prebuildClips, touchControls, splitImages, skipPlayerClose, pauseAfterLoad;
	public boolean npcCollision = true;
	/** The payment SDK's channel id and test mode. */
	public String payChannel = "1";
	public boolean payTestMode = true;
	/** Price of flight in fen (1 yuan). */
	static final int FLY_PRICE = 100;

	public GameMIDlet() {
		// All three names refer to this one object, so settings and config read the same switches.
		instance = settings = config = this;
	}

	@Override
	public void startApp() {
		// mapKey turns upKey into 1, leftKey into 2, rightKey into 5, downKey into 6 and fireKey into
		// 8, so the device's UP, LEFT, RIGHT, DOWN and FIRE codes give the actions of 2, 4, 6, 8, 5.
		KeyMapper.upKey = -1;
		KeyMapper.leftKey = -3;
		KeyMapper.rightKey = -4;
		KeyMapper.downKey = -2;
		KeyMapper.fireKey = -5;
		KeyMapper.starKey = '*';
		KeyMapper.hashKey = '#';
		Screen.pointerMode = true;
		com.a.a.bi.j display = com.a.a.bi.j.getDisplay(this);
		// The SDK is initialised before the canvas starts, so a purchase offered from the world
		// finds it ready.
		TotalPayManager.init(display.activity, this.payChannel, this.payTestMode);
		MainCanvas canvas = new MainCanvas(display);
		canvas.introScene = new SplashScreen();
		MainCanvas.screenState = 1;
		canvas.start();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		MainCanvas.instance.stop();
		// menuScene stays null until the splash ends, so the music is closed only once the world
		// exists.
		if (MainCanvas.instance.menuScene != null) MainCanvas.instance.menuScene.music.close();
		TotalPayManager.destroy();
	}

	/** Called once when the splash ends: the world loads through MenuLoader and shows. */
	public final void splashFinished() {
		MenuScene menu = new MenuScene();
		MainCanvas.instance.menuScene = menu;
		new MenuLoader(menu);
		MainCanvas.screenState = 4;
	}

	/** Asks the payment SDK to sell flight; only a completed purchase sets GameData.bBuyFly. */
	final void buyFlight() {
		// Passes this as the listener: onSuccess, or onComplete with a positive amount, sets the
		// flag, while onFail and onCancel leave it, so the next refused take-off offers flight
		// again.
		TotalPayManager.pay(FLY_PRICE, "飞行", null, TotalPayManager.TYPE_ALL, "开启飞行", null, this);
	}

	public void onSuccess(PaymentDetail payment) {
		GameData.bBuyFly = true;
	}

	public void onComplete(int amount) {
		if (amount > 0) GameData.bBuyFly = true;
	}

	public void onFail(String message, PaymentDetail payment) {
	}

	public void onCancel() {
	}
}
