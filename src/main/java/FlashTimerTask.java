/*
 * Timer task that flips element 11 of a shared int array between 1 and 0, starting with 1. On its
 * eleventh run it cancels itself, zeroes that element, empties its slot in the owner's flash-task
 * table and clears the owner's flashing flag.
 */
import java.util.TimerTask;

final class FlashTimerTask
extends TimerTask
{
  byte slot;
  int[] blinkValues;

  private final GameScene owner;
  private short phase;
  private byte ticks;

  FlashTimerTask(GameScene owner) {
    this.owner = owner;
    this.phase = 1;
  }

  @Override
  public final void run() {
    this.blinkValues[11] = this.phase;
    this.phase = (short)(1 - this.phase);
    this.ticks++;
    if (this.ticks > 10) {
      cancel();
      this.blinkValues[11] = 0;
      GameScene.getFlashTasks(this.owner)[this.slot] = null;
      this.owner.flashing = false;
    }
  }
}
