/**
 * Owns an off-screen canvas of width by height. render builds the canvas once, prepares it over
 * its full area, then has each child sprite paint into it with the graphics shifted by that
 * child's offset from the scene position. drawAt hands the canvas to a target graphics at the
 * scene position plus an offset. Static helpers compute skill values for a battle actor, append to
 * and replace in strings, group buffs by grade and sort a byte array in place.
 */
public class Scene
{
  private short x, y;
  public short width, height;
  /**
   * drawAt translates by minus these around the draw, so a positive shift moves the canvas left
   * and up.
   */
  public short shiftX, shiftY;

  public com.a.a.bi.p image;
  public Sprite[] children;

  private com.a.a.bi.o graphics;

  public Scene() {}

  public Scene(int width, int height) {
    this.width = (short)width;
    this.height = (short)height;
  }

  /**
   * index is 1-based and picks row index-1 of data; level is that of the actor's buff at
   * skillIndex. Result = (d0 + d1*level) * maxHp / 100 + d2 + d3*level. For example, row {50, 10,
   * 5, 2}, level 3 and max HP 200 give (50+30)*200/100 = 160, then 165, then 171.
   */
  public static short calcBaseValue(BattleActor actor, short[][] data, int index) {
    short base = 0;
    // Each step is narrowed to short, so a running total past 32767 wraps; the division truncates
    // toward zero.
    base = (short)(base + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.calcMaxHp() / 100);
    base = (short)(base + data[index - 1][2]);
    base = (short)(base + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    return base;
  }

  /**
   * Returns a new array one longer, with value at the end; the input array is left untouched, and
   * null input yields a one-element array.
   */
  public static String[] appendString(String[] strings, String value) {
    String[] arr;
    if (strings == null) {
      arr = new String[1];
      arr[0] = value;
    } else {
      arr = new String[strings.length + 1];
      System.arraycopy(strings, 0, arr, 0, strings.length);
      arr[arr.length - 1] = value;
    }
    return arr;
  }

  /**
   * Returns null for null input. Otherwise slot 0 collects grade 0 buffs and slot 1 collects grade
   * 1 buffs through ImageLoader.append; a slot stays null if no buff has that grade. Other grades
   * are printed and skipped.
   */
  public static Buff[][] splitByGrade(Buff[] buffs) {
    Buff[][] result = null;
    if (buffs != null) {
      result = new Buff[2][];
      int i = 0;
      while (i < buffs.length) {
        if (buffs[i].grade == 0) {
          result[0] = ImageLoader.append(result[0], buffs[i]);
        }
        else if (buffs[i].grade == 1) {
          result[1] = ImageLoader.append(result[1], buffs[i]);
        }
        else {
          System.out.println("gradeSkill err");
        }
        i++;
      }
    }
    return result;
  }

  /**
   * For example, replacing "X" with "YY" in "aXbX" gives "aYYbX", resumes at index 3 and yields
   * "aYYbYY". Skipping past the inserted text keeps a replacement that contains the search string
   * from being replaced again.
   */
  public static String replaceAll(String source, String find, String replace) {
    int index = 0;
    while (true) {
      index = source.indexOf(find, index);
      if (index == -1) {
        break;
      }
      int length = find.length();
      source = new StringBuffer()
        .append(source.substring(0, index))
        .append(replace)
        .append(source.substring(index + length, source.length()))
        .toString();
      // continue after the inserted text; an empty search string still advances
      index = index + replace.length() + (length == 0 ? 1 : 0);
    }
    return source;
  }

  /**
   * Same formula as calcBaseValue, but scaled by baseStats[34] instead of max HP.
   */
  public static short calcValueWithBonus(BattleActor actor, short[][] data, int index) {
    short base = 0;
    base = (short)(base + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.baseStats[34] / 100);
    base = (short)(base + data[index - 1][2]);
    base = (short)(base + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    return base;
  }

  /**
   * Same formula scaled by baseStats[31]. It then adds four bonus fields from every buff whose
   * type equals index, not only from the buff at skillIndex.
   */
  public static short calcValueWithBuffs(BattleActor actor, short[][] data, int index) {
    short base = 0;
    base = (short)(base + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.baseStats[31] / 100);
    base = (short)(base + data[index - 1][2]);
    base = (short)(base + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    int i = 0;
    while (i < actor.buffs.length) {
      if (actor.buffs[i].type == index) {
        base = (short)(base + actor.buffs[i].baseBonus);
        base = (short)(base + actor.buffs[i].addedBonus);
        base = (short)(base + actor.buffs[i].fixedBonus);
        base = (short)(base + actor.buffs[i].extraBonus);
      }
      i++;
    }
    return base;
  }

  /**
   * Identical computation to calcBaseValue.
   */
  public static short calcValueByMaxHp(BattleActor actor, short[][] data, int index) {
    short result = 0;
    result = (short)(result + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.calcMaxHp() / 100);
    result = (short)(result + data[index - 1][2]);
    result = (short)(result + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    return result;
  }

  /**
   * Same formula scaled by calcMagicDef().
   */
  public static short calcValueByMagicDef(BattleActor actor, short[][] data, int index) {
    short result = 0;
    result = (short)(result + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.calcMagicDef() / 100);
    result = (short)(result + data[index - 1][2]);
    result = (short)(result + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    return result;
  }

  /**
   * Same formula scaled by calcPhysicalDef().
   */
  public static short calcValueByPhysicalDef(BattleActor actor, short[][] data, int index) {
    short result = 0;
    result = (short)(result + (data[index - 1][0] + data[index - 1][1] * actor.buffs[actor.skillIndex].level) * actor.calcPhysicalDef() / 100);
    result = (short)(result + data[index - 1][2]);
    result = (short)(result + data[index - 1][3] * actor.buffs[actor.skillIndex].level);
    return result;
  }

  public final int getX() {
    return this.x;
  }

  public final int getY() {
    return this.y;
  }

  /**
   * Coordinates are stored as short, so values outside -32768 to 32767 wrap.
   */
  public final void setPosition(int x, int y) {
    this.x = (short)x;
    this.y = (short)y;
  }

  public final void drawAt(com.a.a.bi.o graphics, int offsetX, int offsetY) {
    if (this.image != null) {
      graphics.translate(-this.shiftX, -this.shiftY);
      graphics.a(this.image, this.x + offsetX, this.y + offsetY, 20);
      graphics.translate(this.shiftX, this.shiftY);
    }
  }

  public final void render() {
    // The canvas is built only once, so width or height changed afterwards does not resize it.
    if (this.image == null) {
      this.image = com.a.a.bi.p.o(this.width, this.height);
      this.graphics = this.image.jr();
    }

    if (GameMIDlet.instance.debug) {
      System.out.println("重绘");
    }

    this.graphics.g(0, 0, this.width, this.height);
    this.graphics.setColor(0);
    this.graphics.f(0, 0, this.width, this.height);

    int i = 0;
    while (this.children != null && i < this.children.length) {
      // A child at (30, 40) in a scene at (10, 10) paints with its origin at (20, 30); the
      // matching translate afterwards undoes this, so offsets do not add up across children.
      this.graphics.translate(this.children[i].x - this.x, this.children[i].y - this.y);
      this.children[i].paint(this.graphics);
      this.graphics.translate(-(this.children[i].x - this.x), -(this.children[i].y - this.y));
      i++;
    }
  }

  /**
   * Bubble sort in place on signed values, so bytes 0x80 to 0xFF sort before 0 to 127; for
   * example, {3, -1, 2} becomes {-1, 2, 3}. It returns the same array, or null for null.
   */
  public static byte[] sortBytes(byte[] data) {
    byte[] result;
    if (data == null) {
      result = null;
    } else {
      int i = 0;
      while (i < data.length) {
        int j = 0;
        while (j < data.length - 1 - i) {
          if (data[j] > data[j + 1]) {
            byte tmp = data[j];
            data[j] = data[j + 1];
            data[j + 1] = tmp;
          }
          j++;
        }
        i++;
      }
      result = data;
    }
    return result;
  }
}
