/**
 * Keeps one shared, growable list of rectangles in static fields. add appends a box, and collides
 * reports whether a given box intersects any stored one. drawBoxes hands each box to the graphics
 * object after setting the colour to red. clear drops the list, so the next add starts again with
 * ten slots.
 */
public final class CollisionBoxList
{
  private static Rect[] boxes;
  private static short count;

  public static void drawBoxes(com.a.a.bi.o graphics) {
    int i = 0;
    while (boxes != null && i < boxes.length && i < count) {
      graphics.setColor(0xFF0000);
      graphics.e(boxes[i].left, boxes[i].top,
       boxes[i].width, boxes[i].height);
      i++;
    }
  }

  public static boolean collides(Rect box) {
    // A null box or an empty list gives false, and the loop stops at the first hit.
    boolean collides = false;
    if (box != null) {
      int i = 0;
      while (boxes != null && i < boxes.length && i < count) {
        if (ImageLoader.intersects(box, boxes[i])) {
          collides = true;
          break;
        }
        i++;
      }
    }
    return collides;
  }

  public static void add(Rect box) {
    if (boxes == null) {
      boxes = new Rect[10];
    } else {
      // The array grows by ten once count reaches capacity: with 10 slots, the eleventh add copies
      // into a 20-slot array.
      if (count > boxes.length - 1) {
        Rect[] expanded = new Rect[boxes.length + 10];
        System.arraycopy(boxes, 0, expanded, 0, boxes.length);
        boxes = expanded;
      }
    }
    boxes[count] = box;
    count++;
  }

  public static void clear() {
    boxes = null;
    count = 0;
  }
}
