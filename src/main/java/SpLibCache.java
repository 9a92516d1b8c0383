/**
 * Caches sprite sheets in a static array, keyed by tag. getOrCreate returns the first cached sheet
 * whose sourceName equals the tag. Otherwise it builds one by loading the tag, then images from
 * path, then clips when the prebuildClips flag is set. The new sheet is appended at the end of the
 * cache.
 */
public final class SpLibCache
{
  public static SpriteSheet[] libs;

  public static SpriteSheet getOrCreate(String tag, String path) {
    SpriteSheet library = null;
    boolean reused = false;

    int i = 0;
    // path is not part of the lookup: a later call with the same tag but another path returns the
    // sheet built earlier.
    while (libs != null && i < libs.length) {
      if (libs[i].sourceName.equals(tag)) {
        if (GameMIDlet.instance.debug) {
          System.out.println(new StringBuffer()
              .append("重用旧的spLib:")
              .append(tag)
              .toString());
        }
        library = libs[i];
        reused = true;
        break;
      }
      i++;
    }

    if (!reused) {
      if (GameMIDlet.instance.debug) {
        System.out.println(new StringBuffer()
            .append("生成新的spLib:")
            .append(tag)
            .toString());
      }
      library = new SpriteSheet();
      library.load(tag);
      library.loadImages(path);
      if (GameMIDlet.instance.prebuildClips) {
        library.buildClips();
      }
      // The array grows by exactly one slot per new sheet, so cache order matches creation order.
      if (libs == null) {
        libs = new SpriteSheet[1];
      } else {
        SpriteSheet[] expanded = new SpriteSheet[libs.length + 1];
        System.arraycopy(libs, 0, expanded, 0, libs.length);
        libs = expanded;
      }
      libs[libs.length - 1] = library;
    }

    return library;
  }
}
