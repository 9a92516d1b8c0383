import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RandomMover {
	public BattleActor actor;
	private Rect bounds;
	public Position area;
	private boolean running;
	public long delayMs;
	public long periodMs;
	public static Timer sharedTimer;
	private TimerTask task;

	public RandomMover() {
	}

	public RandomMover(Rect bounds, Position pos) {
		this.bounds = bounds;
		// Area is a new Position, so moving it leaves the caller's pos unchanged.
		this.area = new Position(pos.x, pos.y);
		this.delayMs = 3000L;
		this.periodMs = 10000L;
	}

	// Moves the position to a random point inside the bounds
	static void randomizePosition(RandomMover moverTask) {
		// Needs bounds and area, which only the two-argument constructor sets.
		short boundsLeft = moverTask.bounds.left;
		short boundsTop = moverTask.bounds.top;
		short boundsRight = (short) (moverTask.bounds.left + moverTask.bounds.width);
		short boundsBottom = (short) (moverTask.bounds.top + moverTask.bounds.height);
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Divisor is 32767 over the span, so a height of 100 gives 327. A span of 0 or above 32767
		// makes the divisor zero and throws ArithmeticException.
		int ranndomValue = 32767 / (boundsBottom - boundsTop);
		int yPos = boundsTop
				+ (short) (Math.abs(random.nextInt()) / ranndomValue);
		moverTask.area.y = (short) yPos;
		ranndomValue = 32767 / (boundsRight - boundsLeft);
		int xPos = boundsLeft
				+ (short) (Math.abs(random.nextInt()) / ranndomValue);
		moverTask.area.x = (short) xPos;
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
