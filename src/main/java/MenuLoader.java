/**
 * Loads the menu's three sys images on the caller's thread, then starts a thread that runs
 * menu.load, waits 500 ms and sets menu.loaded for callers to poll.
 */
final class MenuLoader implements Runnable {
    private final MenuScene menu;
    private Thread thread;
    public MenuLoader(MenuScene menu) {
        this.menu = menu;
        MenuScene.setSwordImage(this.menu, ImageLoader.loadImage("/sys/sword.ps"));
        MenuScene.setSwordRedImage(this.menu, ImageLoader.loadImage("/sys/swordred.ps"));
        MenuScene.setLogoImage(this.menu, ImageLoader.loadImage("/sys/legamelogo.png"));
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    @Override
    public final void run() { 
    this.menu.load(); 
    // loaded turns true only after this pause, even when load returns at once.
    try { Thread.sleep(500L); } catch(InterruptedException e) { e.printStackTrace(); }
    this.menu.loaded = true; }
}
