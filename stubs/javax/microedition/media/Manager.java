package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for MIDP's Manager and the sound device: the players it makes read their data and keep
 * their state, loop count and volume, but make no sound.
 */
public final class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) throw new MediaException("no data for " + type);
		while (stream.read() != -1) {}
		return new DevicePlayer();
	}

	private static final class DevicePlayer implements Player, VolumeControl {
		private static final int UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400, CLOSED = 0;
		private int state = UNREALIZED, loopCount = 1, level = 100;

		private void check() throws MediaException {
			// For a closed player MIDP throws IllegalStateException, from deallocate, setLoopCount
			// and getControl as well; this stub throws MediaException instead, and only where
			// check runs.
			if (this.state == CLOSED) throw new MediaException("closed");
		}

		public void kr() throws MediaException {
			check();
			if (this.state < REALIZED) this.state = REALIZED;
		}

		public void ks() throws MediaException {
			kr();
			if (this.state < PREFETCHED) this.state = PREFETCHED;
		}

		public void kt() {
			if (this.state == PREFETCHED) this.state = REALIZED;
		}

		public void start() throws MediaException {
			ks();
			this.state = STARTED;
		}

		public void stop() throws MediaException {
			check();
			if (this.state == STARTED) this.state = PREFETCHED;
		}

		public void close() {
			this.state = CLOSED;
		}

		public void setLoopCount(int count) {
			// Any count is kept, though MIDP rejects 0 with IllegalArgumentException.
			this.loopCount = count;
		}

		public Object getControl(String type) {
			return "VolumeControl".equals(type) ? this : null;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}
	}
}
