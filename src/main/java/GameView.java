/*
 * Runs a single full-screen canvas that owns the game's frame loop, input, camera, clipping and
 * drawing of the active screen sprite. runScreen and runTransition drive the loop: each frame
 * samples keys, calls updateFrame, then repaints through repaintAndWait and blocks until paint
 * clears paintBusy. All state is static, and getInstance must run first, because most methods read
 * instance, midlet or sizes it sets up. Key events from the platform thread collect in masks that
 * sampleKeys turns into per-frame held and tapped bits. The camera is kept in fixed point and
 * mirrored in whole-pixel tile fields, which painting uses.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
	public static final short[] pad = new short[4];
	/**
	 * One world unit converted to the fixed-point scale that the camera fields use.
	 */
	public static final int unitStep = Sprite.toFixed(1);
	private static GameView instance = null;
	public static LegoBreaker midlet;
	public static int centerX;
	public static int centerY;
	public static int viewX;
	public static int viewY;
	public static int viewRight;
	public static int viewBottom;
	public static int clipX;
	public static int clipY;
	public static int clipRight;
	public static int clipBottom;
	public static int clipW;
	public static int clipH;
	public static int screenW;
	public static int screenH;
	public static int bufW;
	public static int bufH;
	public static int cameraX;
	public static int cameraY;
	public static int cameraW;
	public static int cameraH;
	public static int cameraRight;
	public static int cameraBottom;
	public static int cameraCenterX;
	public static int cameraCenterY;
	public static int cameraTileX;
	public static int cameraTileY;
	public static int cameraTileRight;
	public static int cameraTileBottom;
	public static Sprite target;
	public static boolean clampCamera;
	public static boolean cameraSettled;
	public static int followSpeed;
	public static int mapX0;
	public static int mapY0;
	public static int mapX1;
	public static int mapY1;
	public static int mapW;
	public static int mapH;
	/**
	 * A negative progress hides the loading bar; zero or more shows it, combined with
	 * progressTicks and progressMax into a percentage.
	 */
	private static int progress;
	private static int progressMax;
	private static int progressTicks = 0;
	private static boolean skipFrame = false;
	private static Sprite screen = null;
	private static long screenTimeout = 0L;
	/**
	 * keyState, keyUpMask and keyDownMask are written by key callbacks under the instance lock;
	 * keysHeld and keysTapped are per-frame snapshots that sampleKeys takes from them.
	 */
	private static int keyState = 0;
	private static int keyUpMask = 0;
	private static int keyDownMask = 0;
	private static int keysHeld = 0;
	private static int keysTapped = 0;
	private static long lastInputTime = 0L; // time of the previous key sample
	private static int awaitingKey = 0;
	public static int lastKey = 0;
	private static char[] inputBuffer = null; // text input buffer
	private static int inputLength = 0;
	public static String inputText = null;
	private static int lastKeyCode = 0; // shown on the debug screen only
	/**
	 * Set by repaintAndWait(true) and cleared at the end of paint, so it also tells drawScreen
	 * whether a frame-loop repaint is in progress.
	 */
	private static boolean paintBusy = false;
	/**
	 * Minus one means idle; any other value counts down once per update and also sets how far the
	 * view jitters while a screen is drawn.
	 */
	private static int vibrateTicks;
	private static boolean paused = false;
	public static boolean needsRedraw;
	public static long frameTime;
	private static int tilesAcross; // screen transition grid columns
	private static int tilesDown; // screen transition grid rows
	private static int tileOriginX; // screen transition grid origin
	private static int tileOriginY;
	private static SpriteSheet tileSet = null; // screen transition tile
	private static boolean[] tileVisited = null; // screen transition cells already filled
	public static int transitionStep; // screen transition: number of cells to fill
	private static boolean transitionActive; // screen transition: filling the grid?
	private static Image backBuffer;
	private static byte orientation; // screen orientation
	public static SpriteSheet spriteSheet = null;
	public static int shakeOffset;
	public static int shakeDir;
	public static int shakeTick;

	private GameView()
	{
		super(false);
	}

	/**
	 * Builds the canvas once and resets every static to its start value before showing it. It
	 * spins until the display reports this canvas as current, so setOrientation reads the canvas
	 * size only after the canvas is on screen. Sizes are still zero when resetView first runs;
	 * setOrientation recomputes them because backBuffer is null. The default key codes are saved
	 * only when no fire key is stored yet.
	 */
	public static final GameView getInstance()
	{
		if (instance == null)
		{
			instance = new GameView();
			resetView();
			GameView.target = null;
			GameView.clampCamera = true;
			GameView.cameraSettled = true;
			GameView.followSpeed = 42;
			centerOn(null, 17);
			startProgress(-1, 0, 1);
			GameView.screen = null;
			screenTimeout = 0L;
			inputBuffer = null;
			inputLength = 0;
			inputText = null;
			lastKeyCode = 0;
			paintBusy = false;
			vibrateTicks = -1;
			paused = false;
			GameView.needsRedraw = true;
			GameView.transitionStep = -1;
			GameView.transitionActive = false;
			Sprite.random = new Random();
			backBuffer = null;
			orientation = 0;
			GameView.shakeOffset = 0;
			GameView.shakeDir = 0;
			GameView.shakeTick = 0;
			debugVisible = false;
			debugEnabled = false;
			pauseOnHide = false;
			Display display = Display.getDisplay(midlet);
			instance.setFullScreenMode(true);
			display.setCurrent(instance);
			while (display.getCurrent() != instance)
				Thread.yield();

			ResourceManager.optionFlags[ResourceManager.OPT_ORIENT] = 0;
			setOrientation((byte) 0);
			ResourceManager.optionFlags[1] = 0;
			ResourceManager.optionFlags[2] = 0;
			if (ResourceManager.getOption(ResourceManager.OPT_KEY_FIRE) == 0)
				mapGameKeys();
		}
		return instance;
	}

	/**
	 * Stores the device's key codes for the LEFT, RIGHT and FIRE game actions as the player's key
	 * options.
	 */
	public static final void mapGameKeys()
	{
		ResourceManager.setOption(ResourceManager.OPT_KEY_LEFT, instance.getKeyCode(Canvas.LEFT));
		ResourceManager.setOption(ResourceManager.OPT_KEY_RIGHT, instance.getKeyCode(Canvas.RIGHT));
		ResourceManager.setOption(ResourceManager.OPT_KEY_FIRE, instance.getKeyCode(Canvas.FIRE));
	}

	/**
	 * Pauses only if pauseOnHide is set; updateFrame then stops doing anything but waiting for the
	 * resume key.
	 */
	public final void hideNotify()
	{
		requestPause();
		super.hideNotify();
	}

	/**
	 * Forces a full-buffer repaint and stops any sound still playing from before the canvas was
	 * hidden.
	 */
	public final void showNotify()
	{
		GameView.needsRedraw = true;
		SoundPlayer.stopCurrent();
		super.showNotify();
	}

	public static final Sprite getScreen()
	{
		return screen;
	}

	/**
	 * A positive timeout is turned into an absolute deadline in milliseconds; zero or negative
	 * means the screen never times out.
	 */
	public static final void setScreen(Sprite screen, int timeout)
	{
		GameView.screen = screen;
		screenTimeout = timeout;
		if (screenTimeout > 0L)
			screenTimeout += System.currentTimeMillis();
	}

	/**
	 * Bit 1 of mode centres the camera horizontally on the area and bit 2 vertically; without them
	 * the camera aligns to the area's top-left corner. With a target set, the camera then jumps
	 * straight onto it. A null area clears the map bounds to zero, so clamped moves then pin the
	 * camera.
	 */
	public static final void centerOn(Sprite area, int mode)
	{
		if (area != null)
		{
			mapX0 = area.getX();
			mapY0 = area.getY();
			mapW = area.getWidth();
			mapH = area.getHeight();
			mapX1 = mapX0 + mapW;
			mapY1 = mapY0 + mapH;
			int x = mapX0;
			if ((mode & 1) != 0)
				x = mapX0 + (mapW >> 1) - (cameraW >> 1);
			int y = mapY0;
			if ((mode & 2) != 0)
				y = mapY0 + (mapH >> 1) - (cameraH >> 1);
			setCameraBounds(x, y, cameraW, cameraH);
			if (target != null)
				moveCamera(target.getCenterX() - cameraCenterX, target.getCenterY() - cameraCenterY,
						clampCamera);
		}
		else
		{
			mapX0 = 0;
			mapY0 = 0;
			mapW = 0;
			mapH = 0;
			mapX1 = 0;
			mapY1 = 0;
			setCameraBounds(0, 0, cameraW, cameraH);
		}
	}

	public static final void requestPause()
	{
		if (pauseOnHide)
			paused = true;
	}

	/**
	 * Runs a screen modally until it sets flag 1 or its timeout passes, and then restores the
	 * previous screen. Each frame runs steps updates and then sleeps what is left of frameMs, with
	 * at least 5 ms. Example: frameMs 60 and 20 ms spent on updates gives a 40 ms wait.
	 */
	public static final void runScreen(Sprite screen, int frameMs, int steps, int timeout)
	{
		clearKeys();
		Sprite previous = GameView.screen;
		setScreen(screen, timeout);
		screen.setFlag(3, false);
		while (!screen.hasFlags(1))
		{
			frameTime = System.currentTimeMillis();
			if (screenTimeout > 0L && frameTime > screenTimeout)
				break;
			for (int i = 0; i < steps; i++)
			{
				instance.sampleKeys();
				updateFrame();
			}

			repaintAndWait(true, frameMs - (System.currentTimeMillis() - frameTime));
		}

		screen.setFlag(2, true);
		setScreen(previous, 0);
	}

	/**
	 * Repaints only when the value changes. With busy set, it also records skipFrame so the
	 * closing resetFrame repaints too, and sleeps 10 ms to let the platform draw.
	 */
	public static final void setProgress(int newProgress, boolean busy)
	{
		if (progress != newProgress)
		{
			progress = newProgress;
			if (busy)
			{
				repaintAndWait(false, 0L);
				skipFrame = true;
				try
				{
					Thread.sleep(10L);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
	}

	public static final int getProgress()
	{
		return progress;
	}

	/**
	 * The first argument becomes the progress value, so startProgress(-1, 0, 1) hides the bar and
	 * resets ticks to zero.
	 */
	public static final void startProgress(int ms, int ticks, int max)
	{
		skipFrame = false;
		progressMax = max;
		progressTicks = ticks;
		setProgress(ms, false);
	}

	/**
	 * Shows a full bar once, repainting only if an earlier step did, then hides the bar again.
	 */
	public static final void resetFrame()
	{
		setProgress(100, skipFrame);
		startProgress(-1, 0, 1);
		ResourceManager.endProgress();
	}

	/**
	 * Each call counts one finished tick and restarts the partial value at zero, so the bar
	 * advances by whole steps of 100 / progressMax.
	 */
	public static final void serviceRepaint()
	{
		instance.serviceRepaints();
		progressTicks++;
		setProgress(0, skipFrame);
	}

	/**
	 * Orientations 1 and 3 swap width and height. The buffer is one pixel larger than the screen
	 * each way, so viewX and viewY work out to 0. Example: a 176x208 canvas gives bufW 177, bufH
	 * 209 and centerX 88. The transition grid is rebuilt for the new size.
	 */
	public static final void setOrientation(byte newOrientation)
	{
		if (backBuffer == null || newOrientation != orientation)
		{
			orientation = newOrientation;
			screenW = instance.getWidth();
			screenH = instance.getHeight();
			if (orientation == 1 || orientation == 3)
			{
				// swap width and height
				int swap = screenW;
				screenW = screenH;
				screenH = swap;
			}
			bufW = screenW + 1;
			bufH = screenH + 1;
			if (backBuffer != null)
			{
				backBuffer = null;
				System.gc();
			}

			resetView();
			setTileSet(tileSet);
		}
	}

	public static final void resetView()
	{
		// Shifting the difference by one centres the view in the buffer; the camera starts out
		// covering the view, converted to fixed point.
		viewX = bufW - screenW >> 1;
		viewY = bufH - screenH >> 1;
		viewRight = viewX + screenW;
		viewBottom = viewY + screenH;
		centerX = viewX + viewRight >> 1;
		centerY = viewY + viewBottom >> 1;
		needsRedraw = true;
		setCameraBounds(Sprite.toFixed(viewX), Sprite.toFixed(viewY), Sprite.toFixed(screenW),
				Sprite.toFixed(screenH));
		clearKeys();
	}

	/**
	 * Shrinks the current clip to its overlap with the given rectangle; an empty overlap sets
	 * every clip field to zero so later intersections stay empty.
	 */
	public static final void intersectClip(Graphics g, int x, int y, int w, int h)
	{
		int right = x + w;
		int bottom = y + h;
		if (x > clipX)
			clipX = x;
		if (right < clipRight)
			clipRight = right;
		clipW = clipRight - clipX;
		if (y > clipY)
			clipY = y;
		if (bottom < clipBottom)
			clipBottom = bottom;
		clipH = clipBottom - clipY;
		if (clipW <= 0 || clipH <= 0)
		{
			clipX = 0;
			clipY = 0;
			clipRight = 0;
			clipBottom = 0;
			clipW = 0;
			clipH = 0;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Replaces the clip outright and keeps the cached fields in step, which intersectClip relies
	 * on.
	 */
	public static final void setClip(Graphics g, int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		clipRight = clipX + w;
		clipBottom = clipY + h;
		g.setClip(clipX, clipY, clipW, clipH);
	}

	// maps digit keys and raw device key codes to action bits
	public static final int keyToMask(int keyCode)
	{
		int mask = 0;
		// Besides the digit keys, codes 1, 2, 5 and 6 with either sign match the Canvas
		// game-action values UP, LEFT, RIGHT and DOWN. Bits set by key bindings in ResourceManager
		// are added on top, so one key can set several bits.
		if (keyCode == Canvas.KEY_NUM4 || keyCode == 2 || keyCode == -2)
			mask = 0x4;
		else if (keyCode == Canvas.KEY_NUM6 || keyCode == 5 || keyCode == -5)
			mask = 0x20;
		else if (keyCode == Canvas.KEY_NUM2 || keyCode == 1 || keyCode == -1)
			mask = 0x2;
		else if (keyCode == Canvas.KEY_NUM8 || keyCode == 6 || keyCode == -6)
			mask = 0x40;
		else if (keyCode == Canvas.KEY_NUM1)
			mask = 0x800;
		else if (keyCode == Canvas.KEY_NUM3)
			mask = 0x2000;
		else if (keyCode == Canvas.KEY_NUM7)
			mask = 0x1000;
		else if (keyCode == Canvas.KEY_NUM9)
			mask = 0x4000;
		else if (keyCode == Canvas.KEY_NUM5 || keyCode == 20 || keyCode == -20)
			mask = 0x100;
		else if (keyCode == 22 || keyCode == -22)
			mask = 0x200;
		else if (keyCode == 21 || keyCode == -21)
			mask = 0x400;
		else if (keyCode == Canvas.KEY_STAR)
			mask = 0x20000;
		else if (keyCode == Canvas.KEY_POUND)
			mask = 0x10000;
		mask |= ResourceManager.getBoundKeyMask(keyCode);
		return mask;
	}

	/**
	 * Only records the release; sampleKeys applies it after taking the held snapshot, so a tap
	 * shorter than a frame is still seen as held for one frame.
	 */
	public final synchronized void keyReleased(int keyCode)
	{
		int mask = keyToMask(keyCode);
		keyUpMask |= mask;
	}

	public final synchronized void keyPressed(int keyCode)
	{
		// While a capture is pending, the raw code is only stored in lastKey and sets no action
		// bits.
		if (awaitingKey == 1)
		{
			lastKey = keyCode;
			awaitingKey = 0;
		}
		else
		{
			if (inputBuffer != null)
				appendInputChar(keyCode);
			int mask = keyToMask(keyCode);
			keyState |= mask;
			// Pressing again cancels a release that is still pending for the same bits.
			keyUpMask &= ~mask;
			keyDownMask |= mask;
		}
		lastKeyCode = keyCode;
	}

	/**
	 * Starts a fresh 12-character buffer only if none is open, and shows the debug overlay (when
	 * enabled), which is where the typed characters appear.
	 */
	public static final void openTextInput()
	{
		if (inputBuffer == null)
		{
			debugVisible = debugEnabled;
			inputLength = 0;
			inputText = null;
			inputBuffer = new char[12];
		}
	}

	public static final void requestKeyCapture()
	{
		lastKey = 0;
		awaitingKey = 1;
	}

	/**
	 * Only positive key codes are taken. The pound key ends input and publishes inputText;
	 * characters beyond the 12-slot buffer are dropped.
	 */
	private static void appendInputChar(int keyCode)
	{
		if (keyCode > 0)
			if (keyCode == Canvas.KEY_POUND)
			{
				debugVisible = false;
				inputText = new String(inputBuffer, 0, inputLength);
				inputBuffer = null;
			}
			else if (inputLength < inputBuffer.length)
			{
				inputBuffer[inputLength] = (char) keyCode;
				inputLength++;
			}
	}

	/**
	 * Returns no keys while the debug overlay is shown, so game input is ignored during text entry
	 * or debugging.
	 */
	public static final int getKeysHeld()
	{
		if (debugVisible)
			return 0;
		return keysHeld;
	}

	public static final int getKeysTapped()
	{
		if (debugVisible)
			return 0;
		return keysTapped;
	}

	public static final void clearKeys()
	{
		keyState = 0;
		keyUpMask = 0;
		keyDownMask = 0;
		keysHeld = 0;
		keysTapped = 0;
	}

	/**
	 * If keys are still held and more than 500 ms passed since the previous sample, all key state
	 * is dropped, for instance after a long frame or after the canvas was hidden.
	 */
	private final synchronized void sampleKeys()
	{
		keysHeld = keyState;
		keysTapped = keyDownMask;
		keyState &= ~keyUpMask;
		keyUpMask = 0;
		keyDownMask = 0;
		if (keyState != 0 && frameTime - lastInputTime > 500L)
			clearKeys();
		lastInputTime = frameTime;
	}

	// fixed-point world coordinate to screen coordinate
	public static final int tileToScreenX(int cx)
	{
		// Shifts out 8 fraction bits, then applies the camera's pixel position and the view
		// origin.
		return (cx >> 8) - cameraTileX + viewX;
	}

	public static final int tileToScreenY(int cy)
	{
		return (cy >> 8) - cameraTileY + viewY;
	}

	/**
	 * With busy false, paintBusy is already clear, so the call returns after the sleep without
	 * waiting for paint.
	 */
	private static void repaintAndWait(boolean busy, long waitMs)
	{
		paintBusy = busy;
		instance.repaint();
		try
		{
			Thread.sleep(waitMs > 5L ? waitMs : 5L);
		}
		catch (InterruptedException ie)
		{
		}
		while (paintBusy)
			Thread.yield();
	}

	public static final void fillClip(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(clipX, clipY, clipW, clipH);
	}

	/**
	 * While paused, the only work is watching for key bit 0x400, which resumes play. Otherwise
	 * each call ticks sound, moves the transition on by three cells with input blanked, updates
	 * the screen, counts down vibration (calling vibrate(0) when it ends) and moves the camera
	 * toward the target.
	 */
	public static final void updateFrame()
	{
		if (paused)
		{
			transitionStep = -1;
			if ((keysTapped & 0x400) != 0)
			{
				clearKeys();
				paused = false;
			}
		}
		else
		{
			SoundPlayer.tick();
			if (screen != null)
			{
				if (transitionStep >= 0 && transitionStep < tileVisited.length)
				{
					transitionStep += 3;
					keysHeld = 0;
					keysTapped = 0;
				}
				else
					transitionStep = -1;
				screen.update();
			}
			if (vibrateTicks >= 0)
			{
				vibrateTicks--;
				if (vibrateTicks < 0)
					Display.getDisplay(midlet).vibrate(0);
			}
			if (target != null)
			{
				int oldX = cameraCenterX;
				int oldY = cameraCenterY;
				int dx;
				// The difference is divided by 255 before it is scaled, so gaps of 2 to 254 units
				// give no movement. Example: a gap of 2550 with followSpeed 42 moves 10 * 42 = 420
				// units.
				if ((dx = target.getCenterX() - cameraCenterX) > 1 || dx < -1)
					dx = dx / 255 * followSpeed;
				int dy;
				if ((dy = target.getCenterY() - cameraCenterY) > 1 || dy < -1)
					dy = dy / 255 * followSpeed;
				moveCamera(dx, dy, clampCamera);
				cameraSettled = oldX == cameraCenterX && oldY == cameraCenterY;
			}
			else
				cameraSettled = true;
		}
		// The star key sets bit 0x20000; it toggles the overlay only when debugEnabled, and
		// otherwise forces it off.
		if ((keysTapped & 0x20000) != 0)
			debugVisible = debugEnabled ? !debugVisible : false;
	}

	/**
	 * Draws only during a frame-loop repaint. The clip is limited to the camera's pixel size at x,
	 * y, and the caller's clip is restored afterwards.
	 */
	public static final void drawScreen(Graphics g, int x, int y, boolean fill)
	{
		if (screen != null && isPainting())
		{
			int savedX = clipX;
			int savedY = clipY;
			int savedW = clipW;
			int savedH = clipH;
			int w = cameraTileRight - cameraTileX;
			int h = cameraTileBottom - cameraTileY;
			intersectClip(g, x, y, w, h);
			if (fill)
			{
				g.setColor(screen.getAccentColor());
				g.fillRect(x, y, w, h);
			}
			if (vibrateTicks > 0)
			{
				int savedViewX = GameView.viewX;
				int savedViewY = GameView.viewY;
				// The view origin jitters by up to vibrateTicks pixels each way, and is put back
				// before other drawing.
				GameView.viewX += Sprite.randomInt(-vibrateTicks, vibrateTicks);
				GameView.viewY += Sprite.randomInt(-vibrateTicks, vibrateTicks);
				screen.paint(g);
				GameView.viewX = savedViewX;
				GameView.viewY = savedViewY;
			}
			else
				screen.paint(g);
			setClip(g, savedX, savedY, savedW, savedH);
		}
	}

	public final void paint(Graphics gfx)
	{
		try
		{
			GameView.shakeOffset -= 2;
			// shakeDir stays 0 for four paints and then -1 for four, because bit 2 of the counter
			// is taken and negated.
			GameView.shakeDir = -(GameView.shakeTick++ >> 2 & 1);
			int halfH = (bufH - screenH) / 2;
			int halfW = (bufW - screenW) / 2;
			// Fills the margins outside the view only after a full-redraw request, and only when
			// the buffer is larger than the screen.
			if (GameView.needsRedraw && (halfH > 0 || halfW > 0))
			{
				gfx.setColor(screen != null ? screen.getAccentColor() : 0);
				setClip(gfx, 0, 0, bufW, bufH);
				gfx.fillRect(0, 0, bufW, bufH);
				GameView.needsRedraw = false;
			}
			setClip(gfx, viewX, viewY, screenW, screenH);
			if (!transitionActive)
			{
				if (paused)
				{
					gfx.setColor(0);
					gfx.fillRect(viewX, viewY, screenW, screenH);
					TextRenderer.drawText(gfx, 10, GameView.centerX, GameView.centerY, false, true, 0);
					if (progress >= 0)
					{
						int barW = screenW * 2 / 3;
						// Percent is (100 * ticks + progress) / max. Example: 2 ticks, progress 50
						// and max 4 give 62.
						drawProgressBar(gfx, GameView.centerX - (barW >> 1), GameView.centerY + viewBottom >> 1,
								barW, 8, 1, (100 * progressTicks + progress) / progressMax, 0, 0xFFFFFF, 0);
					}
					else
						drawSoftKeys(gfx, -1, -23, 256);
				}
				else
				{
					// Flags 1 and 2 both hide the screen. runScreen sets flag 2 on exit, so a
					// finished screen is not drawn again.
					if (isPainting() && screen != null && !screen.anyFlag(3))
					{
						if (screen.hasFlags(32))
						{
							gfx.setColor(screen.getAccentColor());
							gfx.fillRect(viewX, viewY, screenW, screenH);
						}
						drawScreen(gfx, viewX, viewY, false);
						screen.paintOverlay(gfx);
						gfx.setColor(screen.getWhiteColor());
					}
					if (progress >= 0)
					{
						int barW = screenW * 2 / 3;
						drawProgressBar(gfx, GameView.centerX - (barW >> 1), GameView.centerY, barW, 8, 1,
								(100 * progressTicks + progress) / progressMax, 0xFFFFFF, 0, 0xFFFFFF);
					}
				}
				if (debugVisible)
				{
					int lineH = gfx.getFont().getHeight();
					int blockH = 5 * lineH;
					int blockY = centerY - (blockH >> 1);
					gfx.setColor(0);
					gfx.fillRect(viewX, blockY, screenW, blockH);
					gfx.setColor(0xFFFFFF);
					gfx.drawString("V300", 0, blockY, Graphics.TOP | Graphics.LEFT);
					int keyY = blockY + lineH;
					try
					{
						gfx.drawString(
								new StringBuffer().append("Key: ").append(lastKeyCode).append(" \"").append(getKeyName(lastKeyCode)).append("\"").toString(),
								0, keyY, Graphics.TOP | Graphics.LEFT);
					}
					catch (Exception exception)
					{
					}
					int usedY = keyY + lineH;
					System.gc();
					long freeMemory = Runtime.getRuntime().freeMemory();
					long usedMemory = Runtime.getRuntime().totalMemory() - freeMemory;
					gfx.drawString(new StringBuffer().append("Used: ").append(usedMemory).toString(), 0, usedY, Graphics.TOP | Graphics.LEFT);
					int freeY = usedY + lineH;
					gfx.drawString(new StringBuffer().append("Free: ").append(freeMemory).toString(), 0, freeY, Graphics.TOP | Graphics.LEFT);
					if (inputBuffer != null)
						gfx.drawChars(inputBuffer, 0, inputLength, 0, freeY + lineH, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Tiles are drawn only when no loading bar is shown, and they are drawn over
			// everything else.
			if (transitionStep >= 0 && progress < 0)
				drawTiles(gfx);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showError(e.toString());
		}
		// Cleared even when painting throws, so repaintAndWait cannot spin forever.
		paintBusy = false;
	}

	public static final boolean isPainting()
	{
		return paintBusy;
	}

	/**
	 * The frame takes border pixels from each side. The fill is a further pixel inset and two
	 * pixels narrower than the percentage width, and is skipped when that leaves nothing. Example:
	 * w 100 with border 1 gives an inner 98, and 50% gives a 47-pixel fill.
	 */
	public static final void drawProgressBar(Graphics g, int x, int y, int w, int h, int border, int percent,
			int fillColor, int emptyColor, int edgeColor)
	{
		if (border > 0)
		{
			Menu.drawFrame(g, x, y, w, h, border, emptyColor, fillColor);
			x += border;
			y += border;
			w -= border << 1;
			h -= border << 1;
		}
		if (percent > 100)
			percent = 100;
		else if (percent < 0)
			percent = 0;
		int fillW = w * percent / 100;
		x++;
		y++;
		fillW -= 2;
		h -= 2;
		if (fillW > 0)
			Menu.drawFrame(g, x, y, fillW, h, 1, edgeColor, edgeColor);
	}

	/**
	 * Timeout -2 is Alert.FOREVER. The caller's thread then sleeps ten seconds so the message can
	 * be read.
	 */
	public static final void showError(String message)
	{
		Alert alert = new Alert(null, message, null, AlertType.ERROR);
		alert.setTimeout(-2);
		Display display = Display.getDisplay(midlet);
		display.setCurrent(alert);
		try
		{
			Thread.sleep(10000L);
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	 * The box holds an x offset, a y offset, a width and a height relative to the given position.
	 */
	public static final boolean overlapsView(int x, int y, short[] box)
	{
		int x1 = x + box[0];
		int y1 = y + box[1];
		return Sprite.rectsOverlap(x1, y1, x1 + box[2], y1 + box[3], viewX, viewY, viewRight, viewBottom);
	}

	/**
	 * Takes fixed-point values and also caches the whole-pixel edges that painting uses.
	 */
	public static final void setCameraBounds(int x, int y, int w, int h)
	{
		cameraX = x;
		cameraY = y;
		cameraW = w;
		cameraH = h;
		cameraRight = x + w;
		cameraBottom = y + h;
		cameraCenterX = x + w / 2;
		cameraCenterY = y + h / 2;
		cameraTileX = Sprite.fromFixed(cameraX);
		cameraTileY = Sprite.fromFixed(cameraY);
		cameraTileRight = Sprite.fromFixed(cameraRight);
		cameraTileBottom = Sprite.fromFixed(cameraBottom);
	}

	/**
	 * With clamping on, the move is cut so the camera stays inside the map bounds; when the map is
	 * no larger than the camera on an axis, that axis does not move at all. Pixel fields are
	 * recomputed only for an axis that moved.
	 */
	public static final void moveCamera(int dx, int dy, boolean clamp)
	{
		int newX;
		int newY;
		if (clamp)
		{
			if (mapW <= cameraW)
				newX = 0;
			else if (dx < mapX0 - cameraX)
				newX = mapX0 - cameraX;
			else if (dx > mapX1 - cameraRight)
				newX = mapX1 - cameraRight;
			else
				newX = dx;
			if (mapH <= cameraH)
				newY = 0;
			else if (dy < mapY0 - cameraY)
				newY = mapY0 - cameraY;
			else if (dy > mapY1 - cameraBottom)
				newY = mapY1 - cameraBottom;
			else
				newY = dy;
		}
		else
		{
			newX = dx;
			newY = dy;
		}
		if (newX != 0)
		{
			cameraX += newX;
			cameraRight += newX;
			cameraCenterX += newX;
			cameraTileX = Sprite.fromFixed(cameraX);
			cameraTileRight = Sprite.fromFixed(cameraRight);
		}
		if (newY != 0)
		{
			cameraY += newY;
			cameraBottom += newY;
			cameraCenterY += newY;
			cameraTileY = Sprite.fromFixed(cameraY);
			cameraTileBottom = Sprite.fromFixed(cameraBottom);
		}
	}

	/**
	 * A longer request replaces a shorter running one; a shorter one is ignored.
	 */
	public static final void requestVibrate(int ticks)
	{
		if (ticks > vibrateTicks)
			vibrateTicks = ticks;
	}

	public static final void setTileSet(SpriteSheet newTileSet)
	{
		tileSet = newTileSet;
		if (tileSet != null)
		{
			// The grid is rounded up to whole tiles and centred. Example: 180 pixels with 16-pixel
			// tiles gives 12 columns spanning 192, and an origin offset of -6.
			tilesAcross = (screenW + tileSet.frameSize[2] - 1) / tileSet.frameSize[2];
			tilesDown = (screenH + tileSet.frameSize[3] - 1) / tileSet.frameSize[3];
			tileOriginX = viewX + (screenW - tileSet.frameSize[2] * tilesAcross >> 1);
			tileOriginY = viewY + (screenH - tileSet.frameSize[3] * tilesDown >> 1);
			tileVisited = new boolean[tilesAcross * tilesDown];
		}
		else
		{
			tilesAcross = 0;
			tilesDown = 0;
			tileOriginX = 0;
			tileOriginY = 0;
			tileVisited = null;
		}
	}

	/**
	 * Fills the grid three cells every 60 ms. With busy set, it also keeps going, ticking sound,
	 * until no sound is playing.
	 */
	public static final void runTransition(boolean busy)
	{
		transitionActive = true;
		transitionStep = 0;
		if (busy)
			SoundPlayer.setPriority(-5);
		while (transitionStep < tileVisited.length
				|| busy && SoundPlayer.getCurrent() != null)
		{
			transitionStep += 3;
			if (busy)
				SoundPlayer.tick();
			repaintAndWait(true, 60L);
		}
		transitionStep = -1;
		transitionActive = false;
	}

	/**
	 * Step 0 with the transition inactive makes paint cover the whole screen with tiles, which
	 * updateFrame then reveals three cells per update while a screen is set.
	 */
	public static final void resetTransition()
	{
		ResourceManager.syncRecords();
		transitionActive = false;
		transitionStep = 0;
	}

	public static final void drawTiles(Graphics g)
	{
		if (tileSet == null)
			return;
		// The filled set is rebuilt from scratch on every paint from transitionStep, so no state
		// carries over between frames.
		int count = transitionStep < tileVisited.length ? transitionStep : tileVisited.length;
		for (int i = 0; i < tileVisited.length; i++)
			tileVisited[i] = false;
		// fill cells along diagonals, restarting at the first unfilled cell
		int col = 0;
		int row = 0;
		for (int i = 0; i < count && row < tilesDown && col < tilesAcross; i++)
		{
			tileVisited[row * tilesAcross + col] = true;
			col--;
			row++;
			if (col < 0 || row >= tilesDown)
			{
				int next;
				for (next = 0; next < tileVisited.length && tileVisited[next]; next++)
					;
				col = next % tilesAcross;
				row = next / tilesAcross;
			}
		}
		int drawX = tileOriginX;
		int drawY = tileOriginY;
		for (int i = 0; i < tileVisited.length; i++)
		{
			// While filling, the filled cells are drawn; otherwise the unfilled ones are, so the
			// same walk covers the screen and then uncovers it.
			if (transitionActive == tileVisited[i])
				tileSet.drawFrame(g, drawX, drawY, 1, 0);
			if ((i + 1) % tilesAcross == 0)
			{
				drawY += tileSet.frameSize[3];
				drawX = tileOriginX;
			}
			else
				drawX += tileSet.frameSize[2];
		}
	}

	/**
	 * Forwards the change to the active screen and resets shakeOffset.
	 */
	public static final void notifyOptionChanged(int id, int value)
	{
		if (screen != null)
			screen.onOptionChanged(id, value);
		GameView.shakeOffset = 0;
	}

	// draws the soft key labels sliding up from the bottom edge
	public static final void drawSoftKeys(Graphics g, int right, int left, int slide)
	{
		// Non-negative values are text ids. From -24 to -1 they choose sprite frames, drawn as
		// frame index plus one. slide goes from 0 (just below the view) to 256 (resting on the
		// bottom edge); 128 is halfway.
		if (left >= 0)
		{
			int base = viewBottom;
			int offset = base + ((viewBottom - TextRenderer.textHeight(left, false) - base) * slide >> 8);
			TextRenderer.drawText(g, left, viewX, offset, false, false, screenW >> 1);
		}
		else
		{
			int frame;
			if ((frame = left + 24) >= 0 && frame < spriteSheet.frameCount)
			{
				int base = viewBottom;
				int offset = base + ((viewBottom - spriteSheet.frameSize[3] - base) * slide >> 8);
				spriteSheet.drawFrame(g, viewX, offset, frame + 1, 0);
			}
		}
		if (right >= 0)
		{
			int base = viewBottom;
			int offset = base + ((viewBottom - TextRenderer.textHeight(right, false) - base) * slide >> 8);
			int cw;
			// The right label is capped at half the screen width and aligned to the right edge.
			if ((cw = TextRenderer.textWidth(right)) > screenW >> 1)
				cw = screenW >> 1;
			TextRenderer.drawText(g, right, viewRight - cw, offset, false, false, cw);
			return;
		}
		int frame;
		if ((frame = right + 24) >= 0 && frame < spriteSheet.frameCount)
		{
			int base = viewBottom;
			int offset = base + ((viewBottom - spriteSheet.frameSize[3] - base) * slide >> 8);
			spriteSheet.drawFrame(g, viewRight - spriteSheet.frameSize[2], offset, frame + 1, 0);
			return;
		}
		// -103 draws the configured buy label on the right.
		if (right == -103)
		{
			int base = viewBottom;
			int offset = base + ((viewBottom - TextRenderer.textHeight(buyLabel, false) - base) * slide >> 8);
			int bw;
			if ((bw = TextRenderer.textWidth(buyLabel)) > screenW >> 1)
				bw = screenW >> 1;
			TextRenderer.drawText(g, buyLabel, 2, viewRight - bw, offset, false, bw);
		}
	}

	public static final void loadBuyConfig()
	{
		// Demo mode is off only when the app property exactly matches the fixed string.
		demoMode = !"IU45XHAB7L".equals(midlet.getAppProperty("HO-Demo"));
		buyLabel = null;
		buyUrl = null;
		showMenuButton = false;
		showExitButton = false;
		String setup;
		// The setup value must be at least 4 characters; the words menu and exit turn on the
		// buttons. The URL and label are looked up by the language code stored in option 5.
		if ((setup = midlet.getAppProperty("HO-BuySetup")) != null && setup.length() >= 4)
		{
			showMenuButton = setup.indexOf("menu") >= 0;
			showExitButton = setup.indexOf("exit") >= 0;
			if (showMenuButton || showExitButton)
			{
				buyUrl = midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(TextRenderer.languageCodes[ResourceManager
						.getOption(5)]).toString());
				if (buyUrl != null && buyUrl.length() != 0)
				{
					String label;
					if ((label = midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(TextRenderer.languageCodes[ResourceManager
							.getOption(5)]).toString())) != null && label.length() != 0)
					{
						// decode \\uXXXX escapes in the label
						if (label.indexOf("\\u") >= 0)
						{
							StringBuffer buffer = new StringBuffer(label);
							int i = 0;
							char hex[] = new char[4];
							for (;;)
							{
								// Each backslash-u and its four hex digits become one character:
								// the backslash slot takes the decoded char and the next five are
								// deleted.
								if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u')
								{
									buffer.getChars(i + 1, i + 5, hex, 0);
									buffer.setCharAt(i - 1,
											(char) Integer.parseInt(new String(hex), 16));
									buffer.delete(i, i + 5);
								}
								if (i >= buffer.length())
									break;
							}
							label = buffer.toString();
						}
						buyLabel = TextRenderer.appendString(label, null, 0);
					}
					else
						buyLabel = new short[] { demoMode ? (short) 82 : (short) 76 };
				}
				else
				{
					// A missing or empty URL turns the whole buy setup off.
					buyLabel = null;
					buyUrl = null;
					showMenuButton = false;
					showExitButton = false;
				}
			}
		}
		if (demoMode)
			ResourceManager.optionFlags[7] = 0;
	}

	/**
	 * Closes the application whether or not the platform request throws.
	 */
	public static final void launchBuyUrl()
	{
		try
		{
			midlet.platformRequest(buyUrl);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		midlet.destroyApp(true);
	}

	public static boolean debugVisible;
	public static boolean debugEnabled;
	public static boolean pauseOnHide;
	public static boolean demoMode = true;

	public static Object buyLabel = null;
	public static String buyUrl = null;
	public static boolean showMenuButton = false;
	public static boolean showExitButton = false;

}
