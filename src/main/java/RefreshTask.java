/*
 * Timer task that re-randomizes its RandomMover's position on each run, then marks the mover's
 * actor, when present, as waiting.
 */
import java.util.TimerTask;

/** @see RandomMover */
final class RefreshTask extends TimerTask {
    private final RandomMover owner;
    RefreshTask(RandomMover owner){ this.owner = owner;}
    @Override
    public final void run() {
        RandomMover.randomizePosition(this.owner);
        if(this.owner.actor!= null) this.owner.actor.waiting = true;
    }
}
