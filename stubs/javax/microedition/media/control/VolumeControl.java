package javax.microedition.media.control;

/** Stand-in for MIDP's VolumeControl. */
public interface VolumeControl {
	/**
	 * MIDP's VolumeControl also has getLevel, setMute and isMuted, but only setLevel is declared
	 * here.
	 */
	int setLevel(int level);
}
