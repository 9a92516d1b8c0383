package javax.microedition.media;

/** Stand-in for MIDP's MediaException. */
public class MediaException extends Exception {
	/**
	 * MIDP's MediaException also has a no-argument constructor, which this stub lacks.
	 */
	public MediaException(String message) {
		super(message);
	}
}
