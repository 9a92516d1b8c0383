import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RandomMover {
	public BattleActor actor;
	private Rect bounds;
	public Position target;
	private boolean running;
	public long delayMs;
	public long periodMs;
	public static Timer sharedTimer;
	private TimerTask task;

	public RandomMover() {
	}

	public RandomMover(Rect bounds, Position pos) {
		this.bounds = bounds;
		// The target is a new Position, so moving it leaves the caller's pos unchanged.
		this.target = new Position(pos.x, pos.y);
		this.delayMs = 3000L;
		this.periodMs = 10000L;
	}

	// Moves the position to a random point inside the bounds
	static void randomizePosition(RandomMover mover) {
		// Needs bounds and target, which only the two-argument constructor sets.
		short boundsLeft = mover.bounds.left;
		short boundsTop = mover.bounds.top;
		short boundsRight = (short) (mover.bounds.left + mover.bounds.width);
		short boundsBottom = (short) (mover.bounds.top + mover.bounds.height);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Each coordinate is drawn from left..right-1 and top..bottom-1. A span of 0 or less throws
		// IllegalArgumentException.
		int yPos = boundsTop
				+ random.nextInt(boundsBottom - boundsTop);
		mover.target.y = (short) yPos;
		int xPos = boundsLeft
				+ random.nextInt(boundsRight - boundsLeft);
		mover.target.x = (short) xPos;
	}

	public final void start() {
		// One static timer, created on the first start, runs the tasks of all movers. stop cancels
		// only this mover's task.
		if (sharedTimer == null)
			sharedTimer = new Timer();
		this.task = new RefreshTask(this);
		sharedTimer.schedule(this.task, this.delayMs, this.periodMs);
	}

	public final void stop() {
		if (this.task != null) {
			this.task.cancel();
			this.task = null;
		}
		this.running = false;
	}
}
