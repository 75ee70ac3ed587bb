/*
 * The player paddle. Its width comes from two end caps and a variable count of middle segments,
 * stored in hitBox. Each update it moves by held keys with damping and is clamped to the play
 * bounds. It owns two shot sprites that fly upward and scan the level's cell grid for hits, and it
 * collects pickup sprites it overlaps. A held ball follows the paddle through ballOffset and
 * updateHeldBall until the fire key calls detachBall, which launches the ball and adds it to
 * Level.activeSprites. serveBall resets the paddle and attaches a new ball, and paint draws the
 * segments, or an edge arrow when the paddle is off-screen, plus aim guides.
 */
import javax.microedition.lcdui.Graphics;

public final class Paddle extends Sprite {

	public static SpriteSheet sprites = null;

	/**
	 * The two reusable shots, created once in resetFlags; flag 2 marks a shot as idle, which
	 * update skips.
	 */
	public AnimatedSprite[] shots = null;

	/**
	 * x offset, y offset, width and height in pixels; width is recomputed by setSegmentsAndSpeed.
	 */
	public short[] hitBox = new short[4];

	public int speedLevel = 1;

	/**
	 * -1 never equals a real count, so the next setSegmentsAndSpeed always rebuilds the geometry.
	 */
	public int segments = -1;

	/**
	 * Counts down one per update after firing and is added to the drawn y, so the paddle dips
	 * briefly.
	 */
	public byte cooldown = 0;

	/**
	 * Per-update velocity push chosen by speedLevel.
	 */
	public static final int[] SPEEDS = {
			300,
			600,
			900
	};

	public Ball heldBall = null;

	/**
	 * Fixed-point x offset of the held ball from pos[0]; paintAt converts it with fromFixed.
	 */
	public int ballOffset;

	/**
	 * Shared buffer, used both as the popup direction vector and as the paddle's box during
	 * update.
	 */
	private static int[] scratch = new int[4];

	public final String toString() {
		return "Paddle(" + super.toString() + ")";
	}

	public final void resetFlags() {
		super.resetFlags();

		this.velocity[0] = 0;
		this.velocity[1] = 0;
		this.setFlag(8, true);

		this.kind = 18;
		// Reset to -1 so that setSegmentsAndSpeed(1, 1) at the end always rebuilds the width.
		this.segments = -1;
		this.heldBall = null;
		this.cooldown = 0;

		this.hitBox[0] = 0;
		this.hitBox[1] = 0;
		this.hitBox[2] = 0;
		this.hitBox[3] = 0;

		if (this.shots == null) {
			this.shots = new AnimatedSprite[2];
			for (int i = 0; i < this.shots.length; ++i) {
				this.shots[i] = new AnimatedSprite(Paddle.sprites);
				this.shots[i].resetFlags();
				this.shots[i].kind = 21;
				this.shots[i].setFlag(2, true);
				this.shots[i].velocity[0] = 0;
				this.shots[i].velocity[1] = -4500;
				// frames stays null here, so getFrame returns this value directly as a fixed sheet
				// frame.
				this.shots[i].frameIndex = Paddle.sprites.frameData[0][3];
			}
		}

		this.setPosition(Sprite.currentScene.getCenterX(),
				Sprite.currentScene.getBottom() - this.getHeight()
						- (Level.TILE_SIZE >> 1));

		// Runs after setPosition; the width rebuild then shifts pos[0] by half the width change.
		this.setSegmentsAndSpeed(1, 1);
	}

	public final void attachBall(Ball ball, int offsetX) {
		// Only one ball can be held, so a previous one is launched first.
		if (this.heldBall != null)
			this.detachBall();

		this.heldBall = ball;
		this.ballOffset = offsetX;

		ball.velocity[0] = 0;
		ball.velocity[1] = 0;
		// The held ball is flagged like an idle shot and is drawn by paintAt rather than on its
		// own.
		ball.setFlag(2, true);

		this.updateHeldBall();
	}

	public final void detachBall() {
		this.setFlag(1024, false);

		// Launch point is ballOffset across and a ball margin above the hit box top; snapTo then
		// limits it to the paddle's box widened by the ball width.
		this.heldBall.launch(
				this.pos[0] + this.ballOffset,
				(this.pos[1] + Sprite.toFixed(this.hitBox[1]) - Ball.margin),
				0, 1000);

		final int minX = (this.pos[0] + Sprite.toFixed(this.hitBox[0]) - Ball.margin);
		final int maxX = minX + Sprite.toFixed(this.hitBox[2])
				+ this.heldBall.getWidth();
		this.heldBall.snapTo(this.heldBall.pos[0], this.heldBall.pos[1], 1,
				minX, 0, maxX, 0);

		// The ball becomes an independent active sprite only once it is released.
		Level.activeSprites.addElement(this.heldBall);

		this.heldBall = null;
	}

	public final void serveBall(Ball ball) {
		this.resetFlags();
		ball.resetFlags();
		this.replaceFlags(1024, 2);

		if (!Level.activeSprites.contains(this)) {
			Level.activeSprites.addElement(this);
		}

		// The new ball starts at the paddle's middle, and a particle is spawned at its position.
		this.attachBall(ball, this.getWidth() >> 1);
		Level.spawnParticle(this.pos[0] + this.ballOffset,
				(this.pos[1] + Sprite.toFixed(this.hitBox[1]) - Ball.margin),
				0, 0, 23, 8);
	}

	public final void setSegmentsAndSpeed(int segments, int speedLevel) {
		// Speed level is clamped to 0..2, the valid SPEEDS indices.
		if (speedLevel < 0) {
			this.speedLevel = 0;
		} else if (speedLevel >= Paddle.SPEEDS.length) {
			this.speedLevel = Paddle.SPEEDS.length - 1;
		} else {
			this.speedLevel = speedLevel;
		}

		// An unchanged segment count skips the geometry, so speed alone can change cheaply.
		if (segments == this.segments)
			return;

		final int oldWidth = this.getWidth();
		this.segments = segments;

		final short[] hitRect = Paddle.sprites
				.getFrameBox(Paddle.sprites.frameData[0][1]);
		this.hitBox[0] = hitRect[0];
		this.hitBox[1] = hitRect[1];
		this.hitBox[3] = hitRect[3];

		final int segWidth = Paddle.sprites.getFrameRect(Paddle.sprites.frameData[0][0])[2];
		final short[] endRect = Paddle.sprites.getFrameRect(Paddle.sprites.frameData[0][1]);

		// Width is twice (end cap right edge minus hit box left offset) plus the segments. For
		// example, an end rect at x 2 with width 6, offset 2 and 3 segments of 8 gives (6 << 1) +
		// 24 = 36.
		this.hitBox[2] = (short) (((endRect[0] + endRect[2] - this.hitBox[0]) << 1) + segWidth
				* segments);

		// keep the paddle centred while its width changes
		final int newWidth = this.getWidth();
		this.pos[0] -= (newWidth - oldWidth >> 1);

		// The held ball keeps its relative place: offset 10 at width 20 becomes 15 at width 30.
		if (this.heldBall != null)
			this.ballOffset = (this.ballOffset * newWidth / oldWidth);
	}

	public final void update() {
		// Cooldown runs down before the flag 512 check, so it expires even while the rest is
		// skipped.
		if (this.cooldown > 0) {
			--this.cooldown;
		}

		// Flag 512 stops shots, movement and pickups for this update.
		if (this.hasFlags(512))
			return;

		for (int i = 0; i < this.shots.length; ++i) {
			if (this.shots[i].hasFlags(2))
				continue;

			// Keeping the old y lets the scan below cover every row crossed, so a fast shot cannot
			// skip a cell.
			this.shots[i].lastPos[1] = this.shots[i].pos[1];
			this.shots[i].pos[1] += this.shots[i].velocity[1];

			final int shotHeight = this.shots[i].getHeight();
			final int shotCenterX = this.shots[i].getCenterX();

			int hitWorldY = 0;
			boolean hit = false;

			final int column = Level.toCellX(shotCenterX);
			final int endCell = Level
					.toCellY(this.shots[i].pos[1] + shotHeight);
			int startCell = Level
					.toCellY(this.shots[i].lastPos[1] + shotHeight);

			// scan every row crossed during this step
			for (int ry = startCell; ry >= endCell; --ry) {
				if (ry < 0)
					break;

				hit = Level.isBitSet(Level.rowOccupancy,
						column, ry);
				if (hit) {
					Level.hitCellAt(column, ry);
					hitWorldY = Level.toPixelY(ry + 1);
					break;
				}
			}

			// A shot past the top of the play bounds also counts as a hit there.
			if (!hit
					&& (this.shots[i].pos[1] + shotHeight < Level.playBounds[1][0])) {
				hit = true;
				hitWorldY = Level.playBounds[1][0];
			}

			if (hit) {
				// Four popups spread with random x in -100..100 and y 10, normalised to a speed of
				// 5000 ± 1000.
				for (int n = 0; n < 4; ++n) {
					Paddle.scratch[0] = Sprite
							.randomInt(-100, 100);
					Paddle.scratch[1] = 10;
					Sprite.normalizeVector(Paddle.scratch,
							5000 + Sprite.randomInt(-1000, 1000));

					Level.spawnPopup(shotCenterX, hitWorldY,
							Paddle.scratch[0], Paddle.scratch[1]);
				}

				this.shots[i].setFlag(2, true);
			}
		}

		final int keys = GameView.getKeysHeld();

		int moveDir = 0;

		// Key bit 0x400000 releases a held ball and, with flag 2048, fires shots.
		if ((keys & 0x400000) != 0) {
			if (this.heldBall != null)
				this.detachBall();

			if (this.hasFlags(2048))
				this.fireShots();
		}

		if ((keys & 0x100000) != 0) {
			moveDir = -Paddle.SPEEDS[this.speedLevel];
		} else if ((keys & 0x200000) != 0) {
			moveDir = Paddle.SPEEDS[this.speedLevel];
		}

		// Flag 256 inverts the controls.
		if (this.hasFlags(256))
			moveDir = -moveDir;

		this.velocity[0] += moveDir;

		// lighter damping while pushing in the direction of travel
		if ((moveDir != 0)
				&& ((moveDir >= 0) || (this.velocity[0] <= 0))
				&& ((moveDir <= 0) || (this.velocity[0] >= 0))) {
			// For example, velocity 1000 drops to 898 with 230/256, but to 546 with the 140/256
			// damping below.
			this.velocity[0] = this.velocity[0] * 230 / 256;
			this.velocity[1] = this.velocity[1] * 230 / 256;
		} else {
			this.velocity[0] = this.velocity[0] * 140 / 256;
			this.velocity[1] = this.velocity[1] * 140 / 256;
		}

		this.lastPos[0] = this.pos[0];
		this.lastPos[1] = this.pos[1];

		this.pos[0] += this.velocity[0];
		this.pos[1] += this.velocity[1];

		// The box at the new position is kept in scratch for the pickup test; the clamp below
		// shifts its x values too.
		this.computeBox(this.pos[0], this.pos[1], Paddle.scratch);

		if (this.pos[0] != this.lastPos[0]) {
			int correction = 0;
			int edgeX;

			if (((edgeX = this.getX()) < Level.playBounds[0][0])
					&& (this.velocity[0] < 0)) {
				// Clamp at the left bound. If the player still pushes left the paddle stops;
				// otherwise it bounces back at 160/256, so -800 becomes 500.
				correction = Level.playBounds[0][0] - edgeX;

				if (moveDir < 0) {
					this.velocity[0] = 0;
				} else {
					this.velocity[0] = this.velocity[0] * 160 / -256;
				}
			} else if (((edgeX = Level.playBounds[0][1] - this.getRight()) < 0)
					&& (this.velocity[0] > 0)) {
				// edgeX is negative here, so the correction moves the paddle left, back inside.
				correction = edgeX;

				if (moveDir > 0) {
					this.velocity[0] = 0;
				} else {
					this.velocity[0] = this.velocity[0] * 160 / -256;
				}
			}
			if (correction != 0) {
				this.pos[0] += correction;
				// Indices 0 and 2 of the box are x values, so only they follow the correction.
				Paddle.scratch[0] += correction;
				Paddle.scratch[2] += correction;
			}
		}

		for (int count = Level.activeSprites.size(), i = 0; i < count; ++i) {
			final Sprite item = (Sprite) Level.activeSprites
					.elementAt(i);

			// Sprites that pass hasFlagsExcluding(16, 2) and overlap the paddle box are treated as
			// pickups; they must be AnimatedSprite instances or the cast fails.
			if (!item.hasFlagsExcluding(16, 2))
				continue;

			if (!item.overlapsBox(Paddle.scratch))
				continue;

			final AnimatedSprite power = (AnimatedSprite) item;
			power.setFlag(256, true);
			Level.applyUpgrade(power.kind);

			// Upgrade kinds play sound 5, other pickups sound 6.
			if (Level.isUpgradeId(power.kind)) {
				Level.requestSound(5);
			} else {
				Level.requestSound(6);
			}
		}

		// Refreshed after the move so the held ball follows this update's position.
		if (this.heldBall != null)
			this.updateHeldBall();
	}

	public final void updateHeldBall() {
		// With flag 1024 the offset tracks the paddle across the field: margin at the left bound
		// and width minus margin at the right bound.
		if (this.hasFlags(1024)) {
			final int w = this.getWidth();
			final int maxOffset = (Level.playBounds[0][1] - w) - Level.playBounds[0][0];
			this.ballOffset = Ball.margin
					+ (((w - (Ball.margin << 1)) * (this.pos[0] - Level.playBounds[0][0])) / maxOffset);
		}

		// The aim start and computeReflection fill aimDelta, which is normalised to Ball.reach for
		// the guide line drawn in paintAt.
		this.heldBall.aimSide = 1;
		this.heldBall.aimPoint[0] = this.pos[0] + this.ballOffset;
		this.heldBall.aimPoint[1] = (this.pos[1] + Sprite.toFixed(this.hitBox[1]) - Ball.margin);

		final int minX = (this.pos[0] + Sprite.toFixed(this.hitBox[0]) - Ball.margin);
		final int maxX = minX + Sprite.toFixed(this.hitBox[2])
				+ this.heldBall.getWidth();
		this.heldBall.computeReflection(this.heldBall.aimPoint[0],
				this.heldBall.aimPoint[1], this.heldBall.aimSide, minX, 0,
				maxX, 0, this.heldBall.aimDelta);

		Sprite.normalizeVector(this.heldBall.aimDelta, Ball.reach);
	}

	public final void paint(Graphics g) {
		final int drawX = GameView.tileToScreenX(this.pos[0]);
		final int drawY = GameView.tileToScreenY(this.pos[1])
				+ this.cooldown;
		this.paintAt(g, drawX, drawY);
	}

	public final void paintAt(Graphics g, int x, int y) {
		int side = 0;
		int clampX = 0;
		int shakeDy = 0;
		int shakeDx = 0;

		// off-screen paddle is shown as an arrow at the view edge
		if (x >= GameView.viewRight) {
			// The side value is also the arrow frame drawn; the shake offset pushes the arrow
			// toward the screen edge.
			side = 3;
			clampX = GameView.viewRight;
			shakeDx = -GameView.shakeDir;
		} else if (x + this.getContentWidth() <= GameView.viewX) {
			side = 1;
			clampX = GameView.viewX;
			shakeDx = GameView.shakeDir;
		} else if (y > GameView.viewBottom) {
			side = 4;
			clampX = x + (this.getContentWidth() >> 1);
			shakeDy = -GameView.shakeDir;
		}

		if (side != 0) {
			// The arrow x is kept between the view's left edge plus one frame and its right edge
			// minus the arrow and one frame.
			final int minX = GameView.viewX
					+ GameView.spriteSheet.frameSize[2];
			if (clampX < minX) {
				clampX = minX;
			} else {
				final int maxX = (GameView.viewRight
						- Menu.arrowSheet.frameSize[3] - GameView.spriteSheet.frameSize[2]);
				if (clampX > maxX) {
					clampX = maxX;
				}
			}
			Menu.arrowSheet.drawFrame(
					g,
					clampX + shakeDx,
					(GameView.viewBottom - GameView.spriteSheet.frameSize[3] - Menu.arrowSheet.frameSize[3])
							+ shakeDy, side, 0);
		} else {
			// The cap frame depends on flag 2048; the right cap reuses it with a negated frame
			// number.
			final byte startFrame = Paddle.sprites.frameData[0][this
					.hasFlags(2048) ? 2 : 1];
			final byte middleFrame = Paddle.sprites.frameData[0][0];

			int paintX = x;
			final short[] startRect = Paddle.sprites.getFrameRect(startFrame);
			final short[] middleRect = Paddle.sprites.getFrameRect(middleFrame);

			Paddle.sprites
					.drawFrame(g, paintX, y, startFrame, 0);
			// The first segment starts after the cap's x offset plus its width.
			paintX += startRect[0] + startRect[2];

			for (int i = 0; i < this.segments; ++i) {
				Paddle.sprites.drawFrame(g, paintX, y,
						middleFrame, 0);
				paintX += middleRect[2];
			}

			Paddle.sprites.drawFrame(g, paintX, y, -startFrame,
					0);
		}

		// With scene flag 8192, every active ball with aimSide >= 0, and the held ball, gets a
		// white guide line with a marker at its end.
		if (Sprite.currentScene.hasFlags(8192)) {
			for (int i = 0; i < Level.balls.length; ++i) {
				if ((((Level.balls[i].hasFlags(2)) || (Level.balls[i].aimSide < 0)) && (Level.balls[i] != this.heldBall))) {
					continue;
				}

				final int startScreenX = GameView
						.tileToScreenX(Level.balls[i].aimPoint[0]);
				final int startScreenY = GameView
						.tileToScreenY(Level.balls[i].aimPoint[1]);
				final int endScreenX = startScreenX
						+ Sprite.fromFixed(Level.balls[i].aimDelta[0]);
				final int endScreenY = startScreenY
						+ Sprite.fromFixed(Level.balls[i].aimDelta[1]);

				g.setColor(16777215);
				g.drawLine(startScreenX, startScreenY, endScreenX,
						endScreenY);

				Paddle.sprites.drawFrame(
						g,
						endScreenX - (Paddle.sprites.frameSize[2] >> 1),
						endScreenY - (Paddle.sprites.frameSize[3] >> 1),
						Paddle.sprites.frameData[0][4], 0);
			}
		}

		// The held ball is drawn resting on the hit box top.
		if (this.heldBall != null)
			this.heldBall.paintAt(g, x + Sprite.fromFixed(this.ballOffset),
					y + this.hitBox[1] - Ball.halfWidth);
	}

	public final int getContentWidth() {
		// Hit box width plus the left offset on both sides.
		return this.hitBox[2] + (this.hitBox[0] << 1);
	}

	public final int getContentHeight() {
		return Paddle.sprites.frameSize[3];
	}

	public final short[] getBoundsTemplate() {
		return this.hitBox;
	}

	public final int getDepthOrder() {
		return Integer.MAX_VALUE - 1;
	}

	public final void fireShots() {
		// Fires only when both shots are idle, so the pair always flies together; it then starts
		// the cooldown and sound 8.
		if (this.shots[0].hasFlags(2) && this.shots[1].hasFlags(2)) {
			this.shots[0].alignToSprite(this, 36, 20, false,
					false);
			this.shots[0].setFlag(2, false);
			Level.activeSprites.addElement(this.shots[0]);

			this.shots[1].alignToSprite(this, 40, 24, false,
					false);
			this.shots[1].setFlag(2, false);
			Level.activeSprites.addElement(this.shots[1]);

			this.cooldown = 2;

			Level.requestSound(8);
		}
	}

}
