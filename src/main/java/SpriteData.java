/**
 * Holds a sprite's size, frames, tiles, indices and buffers, with scale defaulting to 1.
 */
public final class SpriteData {
  public short width;
  public short height;
  public Size info;
  public Frame[] frames;
  public Buff[] tiles;
  public byte scale = 1;
  public int[] indices;
  public byte[] bufferA;
  public byte[] bufferB;
  public byte kindA;
  public byte kindB;
}
