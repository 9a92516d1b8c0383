/**
 * Plain holder. mode, level and flags all start at zero.
 */
public final class StateFlags {
  public byte mode;
  public byte level;
  public byte flags;
}
