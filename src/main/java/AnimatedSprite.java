/*
 * Plays a frame animation over a SpriteSheet by moving a 1-based, signed frameIndex forward or
 * backward as update calls build up time, and mapping that index through an optional frames table
 * to a sheet frame. setFrames or setFrameFromSheet starts playback, update advances it, and
 * getFrame resolves the current frame for paint and getBoundsTemplate. Flag 128 chooses between
 * wrapping and clamping at the ends, and flag 64 is set whenever an end is passed.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {

	public static byte[] EMPTY_FRAMES = { 0 };

	public byte[] frames = null;

	private int elapsed = 0;

	public byte frameIndex = 0;

	public byte flip = 0;

	public SpriteSheet sheet = null;

	public int frameDuration = 0;

	public AnimatedSprite() {
	}

	public AnimatedSprite(SpriteSheet sheet) {
		this.setSheet(sheet);
	}

	public final void setSheet(SpriteSheet sheet) {
		this.sheet = sheet;
		this.elapsed = 0;
		this.frames = null;
		// An index of 1 selects the first frame; 0 makes update do nothing.
		this.frameIndex = 1;
	}

	public final void resetFlags() {
		super.resetFlags();
		this.elapsed = 0;
		this.frameIndex = 1;
		this.frames = null;
		this.frameDuration = 0;
		this.setFlag(128, true);
	}

	public final void update() {
		if ((this.frameDuration == 0) || (this.frameIndex == 0))
			return;

		// Each update adds 256, so frameDuration counts in 1/256 of an update: 512 gives one step
		// every two updates, and a negative duration gives negative steps, which play backward.
		this.elapsed += 256;

		// Integer division, so elapsed 256 with duration -256 yields steps -1, while duration 768
		// yields 0 until the third update.
		int steps = this.elapsed / this.frameDuration;
		if (steps != 0) {
			final int numFrames = (this.frames == null) ? this.sheet.frameCount
					: this.frames.length;
			// frameIndex is 1-based; its sign carries the playback direction
			int nextFrame = ((this.frameIndex < 0) ? (-this.frameIndex)
					: this.frameIndex) - 1 + steps;

			if (steps > 0) {
				if (nextFrame >= numFrames) {
					// With looping flag 128 the index wraps, so nextFrame 5 over 4 frames becomes
					// 1; otherwise it stays on the last frame. Either way flag 64 records that the
					// end was reached.
					if (this.hasFlags(128))
						nextFrame %= numFrames;
					else
						nextFrame = numFrames - 1;
					this.setFlag(64, true);
				}
			} else if (nextFrame < 0) {
				if (this.hasFlags(128))
					nextFrame = numFrames + (nextFrame % numFrames);
				else
					nextFrame = 0;
				this.setFlag(64, true);
			}

			// Elapsed is reset rather than reduced, so time past a whole step is dropped.
			this.elapsed = 0;
			this.frameIndex = (byte) ((this.frameIndex < 0) ? (-(nextFrame + 1))
					: (nextFrame + 1));
		}
	}

	public final int getFrame() {
		int result;
		if (this.frames == null) {
			result = this.frameIndex;
		} else if (this.frameIndex < 0) {
			// A negative index reads the table at its magnitude and negates the entry, so the sign
			// survives into the frame number given to drawFrame.
			result = -this.frames[(-this.frameIndex - 1)];
		} else {
			result = this.frames[(this.frameIndex - 1)];
		}
		return result;
	}

	public final void drawAt(Graphics g, int screenX, int screenY, int frame, byte flip) {
		// Drawing is skipped when the frame rectangle lies outside the view.
		if (GameView.overlapsView(screenX, screenY, this.sheet.frameSize))
			this.sheet.drawFrame(g, screenX, screenY, frame, flip);
	}

	public final void paint(Graphics g) {
		final int frame = this.getFrame();
		this.drawAt(g, GameView.tileToScreenX(this.pos[0]),
				GameView.tileToScreenY(this.pos[1]), frame, this.flip);
	}

	public final int getContentHeight() {
		return this.sheet.frameSize[3];
	}

	public final int getContentWidth() {
		return this.sheet.frameSize[2];
	}

	public final int getFrameCount() {
		return this.frames == null ? this.sheet.frameCount : this.frames.length;
	}

	public final void setFrames(byte[] frames, int frameDuration, boolean loop) {
		this.frames = frames;
		this.frameDuration = frameDuration;
		this.setFlag(128, loop);
		this.setFlag(64, false);
		this.elapsed = 0;
		// Backward playback starts on the last frame, since frameIndex is 1-based.
		this.frameIndex = (frameDuration < 0) ? (byte) this.getFrameCount()
				: 1;
	}

	public final void setFrameFromSheet(int index, boolean loop, boolean reverse) {
		// The sheet's per-set value is shifted by 8 into update units, so 3 plays one frame every
		// three updates; reverse negates it.
		this.setFrames(this.sheet.frameData[index], (reverse ? -this.sheet.frameIndex[index]
				: this.sheet.frameIndex[index]) << 8, loop);
	}

	public final boolean usesFrameSet(int index) {
		// Reference comparison: true only for the exact same table.
		return this.frames == this.sheet.frameData[index];
	}

	public final short[] getBoundsTemplate() {
		return this.sheet.getFrameBox(this.getFrame());
	}

}
