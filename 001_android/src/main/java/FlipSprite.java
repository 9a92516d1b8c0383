import com.platform.ui.gfx.Graphics;
import com.platform.ui.gfx.Image;

public final class FlipSprite extends Sprite {
  private Image[] halves;
  private byte hidden;
  public short width2;
  public short height2;
  public byte frameIndex;
  public byte row;
  public byte[] bufferA;
  public byte[] bufferB;
  private Image image;

  /**
   * The size arguments are ignored, and the sprite is always 16x16.
   */
  public FlipSprite(int width, int height) {
    this.width = 16;
    this.height = 16;
  }

  public FlipSprite(Image image, int width, int height) {
    this.image = image;
    this.width = 16;
    this.height = 16;
    if (GameMIDlet.instance.splitImages) {
      byte byteW = (byte) image.getWidth();
      byte byteH = (byte) image.getHeight();
      halves = new Image[2];
      // With splitting on, the image becomes left and right halves, so frameIndex must be 0 or 1.
      halves[0] = Image.createImage(image, 0, 0, byteW / 2, byteH, 0);
      halves[1] = Image.createImage(image, byteW / 2, 0, byteW / 2, byteH, 0);
    }
  }

  @Override
  public final void paint(Graphics g) {
    if (visible) {
      if (GameMIDlet.instance.splitImages) {
        // Anchor 33 is BOTTOM|HCENTER, so (x, y) is the bottom-centre point, matching getBounds().
        g.drawImage(halves[this.frameIndex], x, y, 33);
      } else {
        g.drawRegion(this.image, this.width * this.frameIndex, this.height * 0, this.width, this.height, 0, x, y, 33);
      }
    }
  }

  @Override
  public final Rect getBounds() {
    // Example: x=50, y=80 gives Rect(42, 64, 16, 16).
    return new Rect(x - this.width / 2, y - this.height, this.width, this.height);
  }

  public final void reset() {
    hidden = 0;
  }
}
