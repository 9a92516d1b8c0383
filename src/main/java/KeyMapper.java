/**
 * Translates a raw key code into a game action code, checking the configured keys first, then
 * keypad characters, and returning 0 for anything else.
 */
public final class KeyMapper {
  public static byte starKey;
  public static byte hashKey;
  public static byte upKey;
  public static byte downKey;
  public static byte leftKey;
  public static byte rightKey;
  public static byte fireKey;

  public static int mapKey(int key) {
    // Configured keys take priority over the keypad fallback, so if upKey holds the code for '8',
    // pressing it returns 1, not 6.
    if (key == upKey) return 1;
    if (key == downKey) return 6;
    if (key == leftKey) return 2;
    if (key == rightKey) return 5;
    if (key == fireKey) return 8;
    // Star and hash return their own configured codes rather than an action code.
    if (key == starKey) return starKey;
    if (key == hashKey) return hashKey;

    // Keypad digits 2, 4, 5, 6 and 8 become action codes; the other digits keep their own key codes
    switch (key) {
      case '2' : return 1;
      case '8' : return 6;
      case '4' : return 2;
      case '6' : return 5;
      case '0' : return 48;
      case '5' : return 8;
      case '1' : return 49;
      case '3' : return 51;
      case '7' : return 55;
      case '9' : return 57;
      case '*' : return starKey;
      case '#' : return hashKey;
    }
    return 0;
  }
}
