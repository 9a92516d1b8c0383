/*
 * Draws one of two side-by-side frames of a 16x16 sprite image, either from halves cut once at
 * construction or by clipping the source image at paint time, and reports bounds anchored at the
 * same point.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

public final class FlipSprite extends Sprite {
  private p[] halves;
  private byte hidden;
  public short width2;
  public short height2;
  public byte frameIndex;
  public byte row;
  public byte[] bufferA;
  public byte[] bufferB;
  private p image;

  public FlipSprite(int width, int height) {
    this.width = 16;
    this.height = 16;
  }

  public FlipSprite(p image, int width, int height) {
    this.image = image;
    this.width = 16;
    this.height = 16;
    if (GameMIDlet.instance.splitImages) {
      byte byteW = (byte) image.getWidth();
      byte byteH = (byte) image.getHeight();
      // With splitting on, the image is cut once into left and right halves, so paint only indexes
      // halves by frameIndex, which must then be 0 or 1.
      halves = new p[2];
      halves[0] = p.a(image, 0, 0, byteW / 2, byteH, 0);
      halves[1] = p.a(image, byteW / 2, 0, byteW / 2, byteH, 0);
    }
  }

  @Override
  public final void paint(o g) {
    if (visible) {
      if (GameMIDlet.instance.splitImages) {
        g.a(halves[this.frameIndex], x, y, 33);
      } else {
        // Clips the frame from the source, so frameIndex 1 at width 16 reads from source x 16.
        g.a(this.image, this.width * this.frameIndex, this.height * 0, this.width, this.height, 0, x, y, 33);
      }
    }
  }

  @Override
  public final Rect getBounds() {
    // x is the horizontal centre and y the bottom edge: at x=50, y=80 the box spans 42 to 58 and
    // 64 to 80.
    return new Rect(x - this.width / 2, y - this.height, this.width, this.height);
  }

  public final void reset() {
    hidden = 0;
  }
}
