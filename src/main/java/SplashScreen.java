/*
 * Runs the startup splash sequence and a separate intro screen as a state machine in stage. While
 * frameTime is before deadline, or deadline is -1, update animates or waits on keys; once the
 * deadline passes it moves to the next stage. From resetState (stage -1) a first image slides in
 * to the centre, holds and slides off to the right. Then comes a language choice, each frame of a
 * second sheet in and out, and a sound prompt, ending at stage 6 with flag 1. startIntro (stage 7)
 * shows a title, image and link that close by timeout or key. paint draws per stage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Sprite {

	/**
	 * frameTime at which the current stage ends; -1 means wait without a timeout.
	 */
	private long deadline = 0;

	private int stage = 0;

	private static final int positionTolerance = GameView.unitStep;

	private static final int speedTolerance = GameView.unitStep;

	/**
	 * Fixed-point x of the drawn frame's centre.
	 */
	private int position = 0;

	private int velocity = 0;

	private int target = 0;

	private SpriteSheet sprite = null;

	private byte frame;

	public final void resetState() {
		this.deadline = 0;
		this.stage = -1;
		GameView.runScreen(this, 40, 1, 0);
	}

	public final void startIntro() {
		this.deadline = 0;
		this.stage = 7;
		GameView.runScreen(this, 40, 1, 0);
	}

	private void loadSprite(boolean intro) {
		try {
			this.sprite = SpriteSheet.loadFromResource(
					(intro) ? "/handson.s2" : "/splash.s2", null);
			this.frame = 0;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void releaseSprite() {
		this.sprite = null;
	}

	public final void paint(Graphics g) {
		GameView.fillClip(g, 16777215);

		if ((this.stage == 0) || (this.stage == 1)) {
			final short[] box = this.sprite.getFrameBox(this.frame);
			this.sprite.drawFrame(g,
					GameView.tileToScreenX(this.position) - (box[2] >> 1),
					GameView.centerY - (box[3] >> 1), this.frame, 0);
			return;
		} else if (this.stage == 2) {
			return;
		} else if ((this.stage == 3) || (this.stage == 4)) {
			final short[] box = this.sprite.getFrameBox(this.frame);
			this.sprite.drawFrame(g,
					GameView.tileToScreenX(this.position) - (box[2] >> 1),
					GameView.centerY - (box[3] >> 1), this.frame, 0);
			return;
		} else if (this.stage == 5) {
			g.setColor(0);
			TextRenderer.drawText(g, 7, GameView.centerX, GameView.centerY,
					false, true, 0);
			GameView.drawSoftKeys(g, -24, -22, 256);
			return;
		} else if (this.stage == 6) {
			return;
		} else if (this.stage == 8) {
			final short[] rect = this.sprite.getFrameRect(1);
			final int footerHeight = TextRenderer.textHeight(8, false);
			final int top = GameView.viewY + 4;
			final int bottom = GameView.viewBottom - footerHeight - 4;
			final int titleHeight = TextRenderer.textHeight(74, true);
			final int linkHeight = TextRenderer.textHeight(75, false);
			// image is centred in the space left between the title and the link
			final int vpos = top + titleHeight
					+ ((bottom - top - titleHeight - linkHeight - rect[3]) >> 1);
			this.sprite.drawFrame(g, GameView.centerX - (rect[2] >> 1),
					(vpos >= 0) ? vpos : 0, 1, 0);
			// Title is centred between top and image, or pinned to top when there is no room; the
			// link is handled the same way below the image.
			final int titleY = (vpos - titleHeight <= top) ? top : top
					+ ((vpos - top - titleHeight) >> 1);
			TextRenderer.drawText(g, 74,
					GameView.centerX, titleY, true,
					true, GameView.screenW);
			final int imageBottom = vpos + rect[3];
			final int linkTop = bottom - linkHeight;
			final int linkY = (imageBottom >= linkTop) ? linkTop : imageBottom
					+ ((linkTop - imageBottom) >> 1);
			TextRenderer.drawText(g, 75,
					GameView.centerX, linkY, true,
					true, GameView.screenW);
			GameView.drawSoftKeys(
					g,
					GameView.showExitButton ? -103 : -1,
					8, 256);
			return;
		}
	}

	// damped spring step moving position towards target
	private boolean stepToTarget() {
		if (this.position == this.target) {
			return false;
		}

		// (diff * 50 * 256) >> 16 is about diff / 5, then velocity keeps 170/256: diff 10000 from
		// rest gives 1953, then 1296.
		this.velocity = (int) (this.velocity + ((((this.target - this.position) * 50L) * 256L) >> 16));
		this.velocity = (int) (this.velocity * 170L >> 8);
		this.position += this.velocity;
		// Snaps exactly to target once both distance and speed are within unitStep.
		if ((Math.abs(this.position - this.target) <= SplashScreen.positionTolerance)
				&& (Math.abs(this.velocity) <= SplashScreen.speedTolerance)) {
			this.velocity = 0;
			this.position = this.target;
			return true;
		}
		return false;
	}

	public final void update() {
		if ((this.deadline < 0) || (GameView.frameTime < this.deadline)) {
			final int keysTapped = GameView.getKeysTapped();
			if (this.stage == 2) {
				return;
			}
			// Stages 0 and 3 fall through to the timed hold below; the others animate or read
			// keys.
			if ((this.stage != 0) && (this.stage != 3)) {
				if ((this.stage == 1) || (this.stage == 4)) {
					this.stepToTarget();
					// The slide-out ends as soon as position passes target.
					if (this.position > this.target) {
						this.deadline = GameView.frameTime;
						return;
					}
				} else if (this.stage == 5) {
					// Key bits 0x300 set option 0 to 0 and 0x400 set it to 1, ending the prompt.
					if ((keysTapped & 0x300) != 0) {
						ResourceManager.setOption(0, 0);
						this.deadline = GameView.frameTime;
						return;
					} else if ((keysTapped & 0x400) != 0) {
						ResourceManager.setOption(0, 1);
						this.deadline = GameView.frameTime;
						return;
					}
				} else if (this.stage == 8) {
					// The 3 second timeout starts only once transitionStep has gone negative.
					if ((this.deadline < 0)
							&& (GameView.transitionStep < 0))
						this.deadline = GameView.frameTime + 3000L;
					if ((keysTapped & 0x400) != 0) {
						this.deadline = GameView.frameTime;
						return;
					} else if (((keysTapped & 0x300) != 0)
							&& (GameView.showExitButton)) {
						GameView.launchBuyUrl();
						this.deadline = GameView.frameTime;
					}
				}
				return;
			}

			if (this.deadline < 0) {
				// The first waiting update of a hold stage sets its 2 second timeout.
				this.deadline = GameView.frameTime + 2000L;
			}

			this.stepToTarget();
			return;
		}
		if (this.stage < 0) {
			this.stage = 0;
			this.loadSprite(true);
			this.frame = 1;

			// Starts off the left edge by half the frame width, moving right at 15000 toward the
			// centre.
			this.position = (Sprite.toFixed(-this.sprite.getFrameBox(
					this.frame)[2]) >> 1);
			this.velocity = 15000;
			this.target = Sprite.toFixed(GameView.centerX);
			this.deadline = -1;
		} else if (this.stage == 0) {
			this.stage = 1;

			this.target = Sprite.toFixed(GameView.viewRight
					+ (this.sprite.getFrameBox(this.frame)[2] >> 1));
			this.deadline = -1;
		} else if (this.stage == 1) {
			this.releaseSprite();
			System.gc();

			this.stage = 2;

			if (TextRenderer.count > 1) {
				this.deadline = -1;
				Menu.chooseLanguage(this);
			}

			this.deadline = GameView.frameTime;
			return;
		} else if ((this.stage == 2) || (this.stage == 4)) {
			if (this.stage == 2) {
				this.loadSprite(false);
			}
			if (this.frame < this.sprite.frameCount) {
				this.stage = 3;

				// loadSprite reset frame to 0, so the first splash frame shown is 1.
				this.frame = (byte) (this.frame + 1);

				this.position = (Sprite.toFixed(-this.sprite
						.getFrameBox(this.frame)[2]) >> 1);
				this.velocity = 15000;
				this.target = Sprite
						.toFixed(GameView.centerX);

				this.deadline = -1;
				return;
			}

			this.releaseSprite();
			System.gc();

			try {
				// Strings are reloaded for the language in option 5; a failure becomes a
				// RuntimeException.
				TextRenderer.loadStrings(ResourceManager.getOption(5));
			} catch (IOException ex) {
				throw new RuntimeException(ex.toString());
			}

			this.deadline = -1;
			this.stage = 5;
			return;
		} else if (this.stage == 3) {
			this.stage = 4;

			this.target = Sprite.toFixed(GameView.viewRight
					+ (this.sprite.getFrameBox(this.frame)[2] >> 1));
			this.deadline = -1;
		} else if (this.stage == 5) {
			this.stage = 6;
			// Flag 1 marks the sequence as finished.
			this.setFlag(1, true);
			this.releaseSprite();
		} else if (this.stage == 7) {
			this.stage = 8;
			GameView.resetTransition();
			this.loadSprite(true);
			this.deadline = -1;
		} else if (this.stage == 8) {
			this.stage = 6;
			this.setFlag(1, true);
			this.releaseSprite();
		}
	}
}
