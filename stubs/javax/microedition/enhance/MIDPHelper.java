package javax.microedition.enhance;

import java.io.InputStream;

/** Stand-in for the J2ME-on-Android layer's resource helper: class-path resources by path. */
public final class MIDPHelper {
	/** The resource at an absolute path, as Class.getResourceAsStream gives it; null if missing. */
	public static InputStream d(Class cls, String path) {
		return cls.getResourceAsStream(path);
	}
}
