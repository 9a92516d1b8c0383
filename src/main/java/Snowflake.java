/*
 * Falling snow particle: each visible paint passes its corner and rectW/rectH offsets to g.d,
 * respawns it once it leaves a margin around the screen, then moves it 5 pixels left and 10 down.
 * Start positions take x from up to twice the canvas width and y from 0 to 49 above the top.
 */
import java.util.Random;

public final class Snowflake extends Sprite {
	private static Random random;
	private byte rectW = -3, rectH = 6, speedX, speedY;
	
	public Snowflake() {
		this.layer = 6;
		if (random == null) random = new Random();
		this.x = (short)(Math.abs(random.nextInt()) % (MainCanvas.instance.width + MainCanvas.instance.width));
		this.y = (short)(-Math.abs(random.nextInt() % 50));
		this.speedX = -5;
		this.speedY = 10;
	}

	@Override
	public final void paint(com.a.a.bi.o g) {
		if (this.visible) {
			g.setColor(16777215);
			g.d(this.x, this.y, this.x + this.rectW, this.y + this.rectH);
			// The margin spans 50 pixels left, 150 right and 200 below the screen; no upward exit
			// is checked.
			if (this.x < -50 || this.x > (Screen.width + 150) || this.y > (Screen.height + 200)) { 
				this.x = (short)(Math.abs(random.nextInt()) % (MainCanvas.instance.width + MainCanvas.instance.width));
				this.y = (short)(-Math.abs(random.nextInt() % 50));
			}
			this.x += this.speedX;
			this.y += this.speedY;
		}
	}

	@Override
	public final Rect getBounds() { return null; }
}
