package javax.microedition.midlet;

/**
 * Stand-in for MIDP's MIDlet: the application class the hosting Activity (com.a.a.bi.MIDletActivity)
 * creates, starts and ends.
 */
public abstract class MIDlet {
	/**
	 * MIDP's MIDlet also declares pauseApp, and its startApp and destroyApp can throw
	 * MIDletStateChangeException, while neither appears here.
	 */
	public abstract void startApp();

	public abstract void destroyApp(boolean unconditional);
}
