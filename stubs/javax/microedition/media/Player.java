/*
 * MIDP's Player also has getState, getDuration, media-time and listener methods, which this
 * interface lacks.
 */
package javax.microedition.media;

/**
 * Stand-in for MIDP's Player as the J2ME-on-Android layer names it: kr realize, ks prefetch,
 * kt deallocate.
 */
public interface Player {
	void kr() throws MediaException;

	void ks() throws MediaException;

	void kt();

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	void setLoopCount(int count);

	Object getControl(String type);
}
