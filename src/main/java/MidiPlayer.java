/*
 * Wraps one looping MIDI player. load opens the named resource, creates the player, sets it to
 * loop without end and reapplies the stored volume. play and stop are guarded by a playing flag,
 * so repeated calls are ignored. close releases the player and resets all player state. The volume
 * is kept even while there is no player, so a level set before load takes effect when load runs.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
  public String path;
  private Player player;
  private VolumeControl volumeControl;
  /**
   * Starts at 100, the top of the VolumeControl 0 to 100 range.
   */
  private byte volume = 100;
  private boolean playing;

  public final void load(String filename) {
    // The stream is closed when the block ends, whether creation succeeded or not. IO and media
    // errors are only printed, so callers get no failure signal, and player keeps its previous
    // value.
    try (InputStream stream = MIDPHelper.d(getClass(), filename)) {
      this.path = filename;
      this.player = Manager.createPlayer(stream, "audio/midi");
      this.player.kr();
      // A loop count of -1 makes playback repeat indefinitely.
      this.player.setLoopCount(-1);
      this.player.ks();
      setVolume(this.volume);
    } catch (IOException ex) {
      ex.printStackTrace();
    } catch (MediaException ex) {
      ex.printStackTrace();
    }
  }

  public final void setLoop(int loops) {
    if (this.player != null) {
      this.player.setLoopCount(loops);
    }
  }

  public final void setVolume(int level) {
    this.volume = (byte)level;
    // The control is looked up once per player and cached; close clears it so the next player's
    // control is fetched again.
    if (this.volumeControl == null && this.player != null) {
      this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
    }
    if (this.volumeControl != null) {
      this.volumeControl.setLevel(this.volume);
    }
  }

  public final void play() {
    if (this.player != null && !this.playing) {
      try {
        this.player.start();
        this.playing = true;
      } catch (MediaException ex) {
        ex.printStackTrace();
      }
    }
  }

  public final void stop() {
    if (this.player != null && this.playing) {
      try {
        this.player.stop();
      } catch (MediaException ex) {
        ex.printStackTrace();
      }
      // playing is cleared even if stop throws, so a later play will try start again.
      this.playing = false;
    }
  }

  public final void close() {
    if (this.player != null) {
      this.player.kt();
      // When the MIDlet's skipPlayerClose flag is set, the player is dropped without being closed.
      if (!GameMIDlet.instance.skipPlayerClose) {
        this.player.close();
      }
      this.player = null;
      this.volumeControl = null;
      this.playing = false;
    }

    // Runs on every call, even when no player was loaded: it requests garbage collection and then
    // pauses 20 ms.
    System.gc();
    try {
      Thread.sleep(20L);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }
}
