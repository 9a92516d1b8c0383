/**
 * Base screen that fixes a logical size once, in the constructor, and keeps a buffer named
 * offscreen of that size, which MainCanvas takes its drawing object from. setClip stores a pending
 * rectangle and asks for a repaint, and paint passes that rectangle to g.c once before handing
 * offscreen to g.a. Key input is tracked as one bit per mapped key in pressedKeys, with releases
 * staged in releasedKeys.
 */
public abstract class GameScreen extends com.a.a.bi.c {
    private int clipHeight;
    private int clipWidth;
    private int clipX;
    private int clipY;
    private boolean clipPending;
    protected int pressedKeys;
    protected int releasedKeys;
    public com.a.a.bi.p offscreen;
    private int screenHeight;
    private int screenWidth;

    protected GameScreen() {
        setFullScreenMode(true);
        // Only when Screen.pointerMode is on does pointer support decide settings.touchControls;
        // otherwise the setting is left as it was.
        if (Screen.pointerMode) {
            if (hasPointerEvents()) {
                GameMIDlet.settings.touchControls = true;
            } else {
                GameMIDlet.settings.touchControls = false;
            }
        }
        this.screenWidth  = super.getWidth();
        this.screenHeight = super.getHeight();
        // Widths up to 128 become 128, with heights below 149 raised to 149 and heights 149 to 159
        // raised to 160; widths 129 to 176 become 176 with height at least 208; a width of exactly
        // 240 gets height at least 320; any other width is kept. Example: 128 by 150 becomes 128
        // by 160.
        if      (this.screenWidth <= 128) { this.screenWidth = 128; if (this.screenHeight < 0x95) { this.screenHeight = 0x95; } else if (this.screenHeight < 160) { this.screenHeight = 160; } }
        else if (this.screenWidth > 128  && this.screenWidth <= 176) { this.screenWidth = 176; if(this.screenHeight < 208) { this.screenHeight = 208;} }
        else if (this.screenWidth > 176  && this.screenWidth == 240) { if(this.screenHeight < 320) { this.screenHeight = 320; } }

        // The first values written win, so a later screen never overwrites them.
        if (Screen.width  == 0) Screen.width  = (short)this.screenWidth;
        if (Screen.height == 0) Screen.height = (short)this.screenHeight;
        this.offscreen = com.a.a.bi.p.o(this.screenWidth, this.screenHeight);
    }

    /**
     * Removes every released bit from pressedKeys, clears releasedKeys and returns pressedKeys as
     * it was before.
     */
    private int flushKeys() {
        int state = this.pressedKeys;
        this.pressedKeys &= ~this.releasedKeys;
        this.releasedKeys = 0;
        return state;
    }

    public final void setClip(int x, int y, int w, int h) {
        // The pending rectangle always starts at 0,0 with the given width and height.
        this.clipPending = true; this.clipX = 0; this.clipY = 0; this.clipWidth = w; this.clipHeight = h;
        repaint(); serviceRepaints();
    }

    /**
     * Callers, subclasses included, see the adjusted logical size, not the device size.
     */
    @Override
    public int getHeight() { return this.screenHeight; }
    @Override
    public int getWidth() { return this.screenWidth; }
    @Override
    protected void sizeChanged(int w, int h) { }

    @Override
    protected void keyPressed(int keyCode) {
        int key = KeyMapper.mapKey(keyCode);
        if (key != 0) {
            // Example: mapped key 5 sets bit 32 in pressedKeys and clears it from releasedKeys;
            // mapped value 0 is ignored.
            int bit = 1 << key;
            this.pressedKeys |= bit;
            this.releasedKeys = (~bit & this.releasedKeys);
            flushKeys();
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        int key = KeyMapper.mapKey(keyCode);
        if (key != 0) {
            // flushKeys then clears the same bit from pressedKeys, so after pressing and releasing
            // key 5 bit 32 is off again.
            this.releasedKeys = 1 << key | this.releasedKeys;
            flushKeys();
        }
    }

    @Override
    public void setFullScreenMode(boolean enabled) { super.setFullScreenMode(enabled); }

    @Override
    public void paint(com.a.a.bi.o g) {
        if (this.clipPending) {
            g.c(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.clipPending = false;
        }
        g.a(this.offscreen, 0, 0, 20);
    }
}
