/*
 * Reads one binary resource into memory on first use and parses tagged sections of it into public
 * arrays and fields. Each loader lazily reads the file named by setPath, finds a two-byte tag
 * (0xFF followed by a section number) and decodes the bytes after it: section 2 holds image
 * references, 3 tile frames, 7 cell groups, 11 cell boxes, 1 the header and 12 an extra byte
 * block. Without a path, every loader returns false. The loaders share the cached bytes, so they
 * can run in any order, and setPath discards that cache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class ResourceReader
{
  private String path;
  private byte[] rawData;

  public ImageRes[] imageRefs;
  public TileFrame[] tileFrames;
  public StateFlags[][] cellGroups;
  public Box[][] cellBoxes;

  public byte layer;
  public byte areaType;
  public short width;
  public short height;
  public byte[] extraBytes;

  /**
   * Returns the whole resource, or null if reading fails. When available() reports a positive size
   * it reads exactly that many bytes; otherwise it copies 256-byte blocks until the end of the
   * stream.
   */
  private byte[] readResource(String filename)
  {
    byte[] buffer = null;

    try {
      InputStream stream = MIDPHelper.d(
          getClass(), filename);
      int available = stream.available();
      if (available <= 0) {
        ByteArrayOutputStream byteStream =
          new ByteArrayOutputStream(256);
        byte[] block = new byte[256];
        int read;
        while ((read = stream.read(block)) != -1) {
          byteStream.write(block, 0, read);
        }
        buffer = byteStream.toByteArray();
      } else {
        buffer = new byte[available];
        new DataInputStream(stream).readFully(buffer);
      }
      stream.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return buffer;
  }

  // Finds a section tag (0xFF followed by the marker byte) and returns the
  // index of the marker byte, or -1 if there is none.
  private int findMarker(int marker) {
    // pair holds the last two bytes seen, and n counts the first two fills, after which the window
    // slides by one per byte. For example, searching 05 FF 03 for marker 3 fills 05, then FF, then
    // shifts to FF 03 and returns 2.
    byte[] pair = new byte[2];
    int n = 0;
    int index = 0;
    while (this.rawData != null && index < this.rawData.length) {
      byte b = this.rawData[index];
      if (n <= 1) {
        pair[n] = b;
        n++;
      } else {
        pair[0] = pair[1];
        pair[1] = b;
      }
      // 0xFF read as a signed byte is -1, and the marker is compared against a signed byte too.
      // The search starts at byte 0 every time and returns the first match in the data.
      if (pair[0] == -1 && pair[1] == marker) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Returns true whenever a path is set and no IO error occurs, even if the section is absent; it
   * returns false only for a missing path or a read error.
   */
  public final boolean loadImageRefs()
  {
    try {
      if (this.path != null) {
        // The file is read only once; later loaders reuse rawData until setPath resets it.
        if (this.rawData == null) {
          this.rawData = readResource(this.path);
        }

        int offset = findMarker(2);
        if (offset >= 0) {
          // The stream starts just past the marker byte and runs to the end of the data.
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              offset + 1,
              this.rawData.length - offset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          // The count is one unsigned byte (0 to 255). Each entry is a signed index byte followed
          // by a modified-UTF-8 name. A count of 0 leaves imageRefs with its earlier value.
          int count = (stream.readByte()) & 0xFF, i = 0;
          if (count > 0)
            this.imageRefs = new ImageRes[count];

          while (i < count) {
            this.imageRefs[i] = new ImageRes();
            this.imageRefs[i].index = stream.readByte();
            this.imageRefs[i].name = stream.readUTF();
            i++;
          }

          stream.close();
          byteStream.close();
        }
        return true;
      }
    } catch (IOException ex) {
      // A truncated section throws EOFException, which lands here: entries already read stay in
      // the array and the method returns false.
      ex.printStackTrace();
    }

    return false;
  }

  public final boolean loadTileFrames()
  {
    try {
      if (this.path != null) {
        if (this.rawData == null) {
          this.rawData = readResource(this.path);
        }

        int offset = findMarker(3);
        if (offset >= 0) {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              offset + 1,
              this.rawData.length - offset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          // Each frame takes 12 bytes: id, image index, four big-endian shorts for source x, y,
          // width and height, then flip bits and transform. A count of 0 leaves tileFrames
          // unchanged.
          int count = (stream.readByte()) & 0xFF, i = 0;
          if (count > 0)
            this.tileFrames = new TileFrame[count];

          while (i < count) {
            this.tileFrames[i] = new TileFrame();

            // The mask keeps ids 128 to 255 positive instead of sign-extending them.
            this.tileFrames[i].id = (short)((stream.readByte()) & 0xFF);
            this.tileFrames[i].imageIndex = stream.readByte();
            this.tileFrames[i].srcX = stream.readShort();
            this.tileFrames[i].srcY = stream.readShort();
            this.tileFrames[i].srcW = stream.readShort();
            this.tileFrames[i].srcH = stream.readShort();
            this.tileFrames[i].flipBits = stream.readByte();
            this.tileFrames[i].transform = stream.readByte();

            i++;
          }
          stream.close();
          byteStream.close();
        }
        return true;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return false;
  }

  public final boolean loadCellGroups() {
    try {
      if (this.path != null) {
        if (this.rawData == null) {
          this.rawData = readResource(this.path);
        }

        int offset = findMarker(7);
        if (offset >= 0) {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              offset + 1,
              this.rawData.length - offset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          int groupCount = (stream.readByte()) & 0xFF, i = 0;
          // Unlike the image and frame loaders, this replaces the array even when the group count
          // is 0.
          this.cellGroups = new StateFlags[groupCount][];
          while (i < groupCount) {
            // Each group starts with a big-endian short entry count, followed by three bytes per
            // entry: column, row and tile id. A count read as negative makes the allocation throw
            // NegativeArraySizeException, which this handler does not catch.
            short count = stream.readShort();
            this.cellGroups[i] = new StateFlags[count];
            int j = 0;
            while (j < count) {
              this.cellGroups[i][j] = new StateFlags();
              this.cellGroups[i][j].column = stream.readByte();
              this.cellGroups[i][j].row = stream.readByte();
              this.cellGroups[i][j].tileId = stream.readByte();
              j++;
            }
            i++;
          }

          stream.close();
          byteStream.close();
        }
        return true;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return false;
  }

  public final boolean loadCellBoxes() {
    try {
      if (this.path != null) {
        if (this.rawData == null) {
          this.rawData = readResource(this.path);
        }

        int offset = findMarker(11);
        if (offset >= 0) {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              offset + 1,
              this.rawData.length - offset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          // Same layout as the cell groups, but each entry is nine bytes: four shorts for left,
          // top, width and height, plus one byte that is read and dropped.
          int groupCount = (stream.readByte()) & 0xFF, i = 0;
          this.cellBoxes = new Box[groupCount][];
          while (i < groupCount) {
            short count = stream.readShort();
            this.cellBoxes[i] = new Box[count];
            int j = 0;
            while (j < count) {
              this.cellBoxes[i][j] = new Box();
              this.cellBoxes[i][j].left = stream.readShort();
              this.cellBoxes[i][j].top = stream.readShort();
              this.cellBoxes[i][j].width = stream.readShort();
              this.cellBoxes[i][j].height = stream.readShort();

              // trailing byte of each box is skipped
              stream.readByte();
              j++;
            }
            i++;
          }

          stream.close();
          byteStream.close();
        }

        return true;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return false;
  }

  public final boolean loadHeader() {
    try {
      if (this.path != null) {
        if (this.rawData == null) {
          this.rawData = readResource(this.path);
        }

        // Both tags are located before either is parsed. The header and the extra block are
        // independent, so a file with either, both or neither still returns true.
        int offset = findMarker(1);
        int extraOffset = findMarker(12);
        if (offset >= 0) {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              offset + 1,
              this.rawData.length - offset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          // Section 1 holds six bytes: width, height, layer, area type.
          this.width = stream.readShort();
          this.height = stream.readShort();
          this.layer = stream.readByte();
          this.areaType = stream.readByte();

          stream.close();
          byteStream.close();
        }

        if (extraOffset >= 0) {
          ByteArrayInputStream byteStream = new ByteArrayInputStream(
              this.rawData,
              extraOffset + 1,
              this.rawData.length - extraOffset - 1);
          DataInputStream stream = new DataInputStream(byteStream);

          // The length is one unsigned byte, so the block holds at most 255 bytes; a length of 0
          // leaves extraBytes unchanged.
          int size = (stream.readByte()) & 0xFF;
          if (size > 0) {
            this.extraBytes = new byte[size];
            int i = 0;
            while (i < size) {
              this.extraBytes[i] = stream.readByte();
              i++;
            }
          }

          stream.close();
          byteStream.close();
        }

        return true;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    return false;
  }

  /**
   * Dropping rawData makes the next loader read the new file. Parsed arrays and fields keep their
   * old values until a loader replaces them.
   */
  public final void setPath(String filename) {
    this.path = filename;
    this.rawData = null;
  }
}
