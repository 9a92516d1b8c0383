/**
 * Central canvas that runs the frame loop on its own thread and routes input to the intro, game or
 * menu scene picked by the static screenState. Each frame, run paints the current scene through
 * one shared drawing object, calls setClip to request a full repaint, then sleeps so a frame takes
 * at least 33 ms. Menu painting and menu key handling lock this canvas, so they never overlap.
 * hideNotify and showNotify pause and resume the loop and the menu's mover; start and stop govern
 * the loop thread.
 */
public final class MainCanvas extends GameScreen implements Runnable {
	private com.a.a.bi.o graphics;
	private boolean running;
	public boolean paused;
	short width, height;
	public static MainCanvas instance;
	MenuScene menuScene;
	GameScene gameScene;
	SplashScreen introScene;
	private Thread loopThread = null;
	public byte frameCounter;
	/**
	 * Minimum frame period in milliseconds, used by run.
	 */
	private short frameDelay;
	/** 1：INTRO状态；3：GAME状态；4：MENU状态
	 */
	public static byte screenState;
	private com.a.a.bi.j display;
	private long frameStart;
	private long frameEnd;
	long fps;
	private long frameTime;

	public MainCanvas(com.a.a.bi.j display) {
		this.display = display;
		setFullScreenMode(true);
		// Every scene paints through this single object from offscreen, given the default font
		// once here.
		graphics = offscreen.jr();
		graphics.a(ImageLoader.defaultFont);
		frameDelay  = 0x21;
		// super is GameScreen here, so these are the adjusted logical sizes.
		width       = (short)super.getWidth();
		height      = (short)super.getHeight();
		running     = false;
		paused      = false;
		instance    = this;
	}

	public final void showScreen(com.a.a.bi.k screen) { this.display.a(screen); }
	
	@Override
	protected final void hideNotify() {
		System.out.println("hideNotify()");
		this.paused = true;
		if (this.menuScene != null && this.menuScene.mover != null) this.menuScene.mover.stop();
	}

	/**
	 * Set for the whole of keyPressed; a press arriving while it is set is dropped.
	 */
	private boolean inKeyHandler;
	@Override
	protected final void keyPressed(int keyCode) {
		if (!this.inKeyHandler) {
			this.inKeyHandler = true;
			switch (screenState) {
				case 1: /* 什么都不做呢 */ 
						if (this.introScene != null) { }
				break;
				case 3: if (this.gameScene != null) this.gameScene.keyPressed(keyCode); 
				break;
				// Takes the same lock as menu painting in run, so a key press never runs
				// mid-frame.
				case 4: synchronized (this) { if (this.menuScene  != null) this.menuScene.keyPressed(keyCode); } 
				break;
				default:
				break;
			}
			int key = KeyMapper.mapKey(keyCode);
			// Debug keys act in every screen state; 55 and 57 lower and raise Screen.gameSpeed,
			// which 55 never takes below 1.
			if (GameMIDlet.settings.debugKeys) {
				if      (key == 51) instance.menuScene.toggleMenu();
				else if (key == 49) GameMIDlet.settings.debugLog = !GameMIDlet.settings.debugLog;
				else if (key == 55) { if (Screen.gameSpeed > 1) Screen.gameSpeed--; }
				else if (key == 57) { Screen.gameSpeed++; }
				else if (key == 48) GameMIDlet.settings.showFps = !GameMIDlet.settings.showFps;
			}
			this.inKeyHandler = false;
		}
	}

	@Override
	protected final void keyReleased(int keyCode) {
		switch (screenState) {
			case 3: if (this.gameScene != null) this.gameScene.keyReleased(keyCode); 
					break;
			case 4: if (this.menuScene != null) this.menuScene.keyReleased(keyCode);
					break;
		}
	}

	@Override
    protected final void showNotify() {
		System.out.println("showNotify()");
		this.paused = false;
		if(this.menuScene != null && this.menuScene.mover != null) this.menuScene.mover.start();
	}

	public final void start() {
        this.running = true;
        // At most one loop thread runs at a time; loopThread is set and threadRunning stays true
        // until run() exits.
        if (this.loopThread == null && !this.threadRunning) { this.loopThread = new Thread(this); this.loopThread.start(); this.threadRunning = true; }
        this.display.a(this);
    }

	/**
	 * Only clears running; the thread exits after its current frame or its 2 s paused sleep.
	 */
	public final void stop() { this.running = false; }

	@Override
	public final void pointerDragged(int x, int y) {
		switch (screenState) {
			case 4: if (this.menuScene != null) { this.menuScene.pointerDragged(x, y);} 
					break;
        }
    }

	@Override
	public final void pointerPressed(int x, int y) {
		switch (screenState) {
			// The game scene gets taps without coordinates.
			case 3: if(this.gameScene != null)   this.gameScene.tap();
				break;
			case 4: if(this.menuScene != null)   this.menuScene.pointerPressed(x, y); 
				break;
			default:
				break;
		}
	}

	@Override
    public final void pointerReleased(int x, int y) {}
	
	/**
	 * True from thread start until run exits; start checks it together with loopThread.
	 */
	private boolean threadRunning;
	@Override
	public final void run() {
        com.a.a.bi.o g = this.graphics;
		while(this.running) {
            if (!this.paused) {
				this.frameStart = System.currentTimeMillis();
				switch (screenState) {
					case 1: if (this.introScene != null) this.introScene.paint(g);
					break;
					// Each game frame first requests garbage collection and pauses 20 ms; paint
					// exceptions are printed so the loop keeps going.
					case 3: System.gc();
							try        { Thread.sleep(20L); } 
							catch(Exception e) { e.printStackTrace(); }
							try { if (this.gameScene != null) this.gameScene.paint(g); } 
							catch (Exception e) { e.printStackTrace(); }
					break;
					case 4: synchronized (this) { if (this.menuScene  != null) this.menuScene.paint(g); } 
					break;
					default: break;
				}
				this.setClip(0, 0, instance.width, instance.height);
				this.frameCounter++;
				// A byte tops out at 127, so resetting at 127 keeps the counter from turning
				// negative.
				if(this.frameCounter >= 127) this.frameCounter = 0;
				this.frameEnd  = System.currentTimeMillis();
				// Sleeps the rest of the 33 ms period: a 20 ms frame sleeps 13 ms, a 40 ms frame
				// not at all.
				if ((this.frameEnd - this.frameStart) < this.frameDelay) {
					try        { Thread.sleep(this.frameDelay - (this.frameEnd - this.frameStart)); }
					catch(InterruptedException e) { e.printStackTrace(); }
				}
				this.frameTime = System.currentTimeMillis();
				// Example: a 33 ms frame gives 1000 / 33 = 30; the guard avoids dividing by zero.
				if (this.frameTime > this.frameStart) this.fps = (1000L / (this.frameTime - this.frameStart));
			} else {
				try        { Thread.sleep(2000L); } 
				catch(InterruptedException e)   { e.printStackTrace(); }
			}
		}
		// Clearing both fields lets a later start launch a fresh thread.
		this.threadRunning = false;
		this.loopThread = null;
		if(GameMIDlet.settings.debugLog) System.out.println("线程结束");
    }
}
