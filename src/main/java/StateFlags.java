/**
 * A map cell: its column, its row and the id of the tile frame it shows.
 */
public final class StateFlags {
  public byte column;
  public byte row;
  public byte tileId;
}
