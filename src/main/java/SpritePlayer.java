/*
 * Plays one animation from a SpriteSheet by tracking a sequence index and a frame index inside it.
 * The mode (1 or 2) and a direction (0 to 3) pick the sequence, advanceFrame and nextFrame step
 * the frame against that sequence's length in the sheet, and paint and setCenteredBox read the
 * current frame from the sheet. setAnimation must come before any frame-count, stepping or
 * sequence call, since those read the sheet's arrays directly.
 */
import com.a.a.bi.o;

final class SpritePlayer extends BattleActor {
	private byte sequence;
	private short frame;
	public int loopCount;
	private SpriteSheet animation;
	public byte mode;

	public SpritePlayer() {
        super(0, 0);
		this.mode = 1;
		resetState();
	}

	@Override
	public final void advanceFrame() {
		// At the last frame, loopCount decides: above 1 it drops by one and the frame restarts at
		// 0, otherwise the sprite is marked dead and menuScene.setMode(2) is called. With 4 frames
		// and loopCount 2, frames 0 to 3 play twice and then it ends; a loopCount of 0 or 1 ends
		// after one pass.
		if (this.frame < getFrameCount(this.sequence) - 1)
			advanceOne();
		else if (this.loopCount <= 1) {
			this.dead = true;
			MainCanvas.instance.menuScene.setMode(2);
		} else {
			this.loopCount -= 1;
			this.frame = 0;
		}
	}

	public final void setAnimation(SpriteSheet animation) {
		this.animation = animation;
	}

	@Override
	public final void paint(o g) {
		if (this.animation != null)
			this.animation.paint(g, this.sequence, this.frame, this.x, this.y);
	}

	@Override
	public final void setCenteredBox(boolean flag) {
		short width = 14;
		short height = 14;
		// With no animation nothing changes. Otherwise the frame's first four bounds values give
		// offset and size, a frame without bounds falls back to a 14 by 14 box at (-7,-14), and
		// width and height take whichever size was used.
		if (this.animation != null) {
			short[] frameInfo = this.animation.getFrameInfo(
							this.sequence, this.frame, 0, 0, 0);
			if (frameInfo != null) {
				short offsetX = frameInfo[0];
				short offsetY = frameInfo[1];
				width = frameInfo[2];
				height = frameInfo[3];
				setCollisionBox(offsetX, offsetY, width,
						height);
			} else
				setCollisionBox(-7, -14, 14, 14);
			this.width = width;
			this.height = height;
		}
	}

	public final byte getSequence() {
		return this.sequence;
	}

	public final short getFrame() {
		return this.frame;
	}

	@Override
	public final void setFrameIndex(int frame) {
		// Larger indexes keep the current frame and print a message naming the sheet.
		if (frame <= getFrameCount(this.sequence) - 1)
			this.frame = (short) frame;
		else
			System.out.println("动画" + this.animation.sourceName + "帧越界");
	}

	@Override
	public final void setDirection(int direction) {
		initFrameGrid(direction);
	}

	@Override
	public final void initFrameGrid(int dir) {
		// Mode 1 maps directions 0 to 3 onto sequences 0 to 3, and mode 2 onto sequences 8 to 11;
		// any other mode or direction leaves both fields unchanged.
		if (this.mode == 1) {
			if (dir == 1) {
				this.sequence = 1;
				this.direction = 1;
			} else if (dir == 2) {
				this.sequence = 2;
				this.direction = 2;
			} else if (dir == 3) {
				this.sequence = 3;
				this.direction = 3;
			} else if (dir == 0) {
				this.sequence = 0;
				this.direction = 0;
			}
		} else if (this.mode == 2) {
			if (dir == 1) {
				this.sequence = 9;
				this.direction = 1;
			} else if (dir == 2) {
				this.sequence = 10;
				this.direction = 2;
			} else if (dir == 3) {
				this.sequence = 11;
				this.direction = 3;
			} else if (dir == 0) {
				this.sequence = 8;
				this.direction = 0;
			}
		}
	}

	public final int getFrameCount(int sequence) {
		return this.animation.sequenceLengths[sequence];
	}

	public final void setMode(int mode) {
		this.mode = (byte) mode;
		// Applies the initFrameGrid mapping to the current direction, so switching mode keeps the
		// facing.
		if (mode == 1) {
			if (this.direction == 1) {
				this.sequence = 1;
				this.direction = 1;
			} else if (this.direction == 2) {
				this.sequence = 2;
				this.direction = 2;
			} else if (this.direction == 3) {
				this.sequence = 3;
				this.direction = 3;
			} else if (this.direction == 0) {
				this.sequence = 0;
				this.direction = 0;
			}
		} else if (this.mode == 2) {
			if (this.direction == 1) {
				this.sequence = 9;
				this.direction = 1;
			} else if (this.direction == 2) {
				this.sequence = 10;
				this.direction = 2;
			} else if (this.direction == 3) {
				this.sequence = 11;
				this.direction = 3;
			} else if (this.direction == 0) {
				this.sequence = 8;
				this.direction = 0;
			}
		}
	}

	public final SpriteSheet getAnimation() {
		return this.animation;
	}

	@Override
	public final void nextFrame() {
		// Wraps to frame 0 after the last frame, unlike advanceOne, which stops there.
		if (this.frame < getFrameCount(this.sequence) - 1)
			this.frame = (short) (this.frame + 1);
		else
			this.frame = 0;
	}

	public final void setSequence(int sequence) {
		// Indexes at or past the sheet's sequence count are ignored.
		if (sequence <= (byte) this.animation.sequenceOffsets.length - 1)
			this.sequence = (byte) sequence;
	}

	@Override
	public final void advanceOne() {
		if (this.frame < getFrameCount(this.sequence) - 1)
			this.frame = (short) (this.frame + 1);
	}
}
