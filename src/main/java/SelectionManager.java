/*
 * Keeps a list of touch regions for on-screen buttons, active only while the MIDlet's
 * touchControls flag is on; with it off, setState and the label helpers do nothing and findLabelAt
 * returns null. setState empties the list and, for modes 1 to 3, adds one 26x26 region in the
 * bottom-right screen corner with type 1, 3 or 2 respectively. findLabelAt then looks up the
 * region under a touched point.
 */
import java.util.Vector;

public final class SelectionManager
{
  public static com.a.a.bi.p bgImage;
  public static com.a.a.bi.p overlayImage;

  public static com.a.a.bi.p iconImage;
  private static Vector labels;
  /**
   * Records the last mode applied; it stays unchanged for modes other than 0 to 3 or while touch
   * controls are off.
   */
  public static byte state = 0;

  private static void addLabel(HudLabel label) {
    if (GameMIDlet.instance.touchControls &&
        label != null) {
      if (labels == null) {
        labels = new Vector(1, 1);
      }
      labels.addElement(label);
    }
  }

  public static void setState(int mode) {
    if (GameMIDlet.instance.touchControls) {
      if (mode == 0) {
        clearLabels();
        state = 0;
      } else if (mode == 1) {
        clearLabels();

        HudLabel label = new HudLabel();
        label.type = 1;
        label.bounds = new Rect(
            Screen.width - 26,
            Screen.height - 26,
            26,
            26);
        addLabel(label);
        state = 1;
      } else if (mode == 2) {
        clearLabels();

        HudLabel label = new HudLabel();
        label.type = 3;
        label.bounds = new Rect(
            Screen.width - 26,
            Screen.height - 26,
            26,
            26);
        addLabel(label);
        state = 2;
      } else if (mode == 3) {
        clearLabels();

        HudLabel label = new HudLabel();
        label.type = 2;
        label.bounds = new Rect(
            Screen.width - 26,
            Screen.height - 26,
            26,
            26);
        addLabel(label);
        state = 3;
      }
    }
  }

  public static HudLabel findLabelAt(int x, int y) {
    HudLabel value = null;
    if (GameMIDlet.instance.touchControls) {
      int i = 0;
      while (labels != null && i < labels.size()) {
        Rect probe = new Rect(x, y, 0, 0);
        // A zero-size rectangle at the point serves as the probe. The loop does not stop on a hit,
        // so when regions overlap, the last match in the list is returned.
        if (ImageLoader.intersects(((HudLabel)labels.elementAt(i)).bounds, probe)) {
          value = (HudLabel)labels.elementAt(i);
        }
        i++;
      }
    }
    return value;
  }

  /**
   * Drops the whole list; addLabel creates a new one on the next add.
   */
  private static void clearLabels() {
    if (GameMIDlet.instance.touchControls) {
      labels = null;
    }
  }
}
