/*
 * Runs the brick-breaking game as one static state machine. update() dispatches on phase (0 level
 * map, 1 play, 2 cutscene, 3 outro, 4 game over, 5 level clear), and paint() and paintOverlay()
 * draw whatever that phase needs. startGame() or startLevel() load resources and a level, and
 * beginLevel() puts the pooled sprites into activeSprites. Timed steps (serve, life lost, clear,
 * advance) go through scheduleAction() and runScheduledAction(). Bricks live in cells, with
 * matching per-row bit masks (rowOccupancy, layerOccupancy) that pickCell() and traceRay() query,
 * and every break goes through destroyCell() so the masks stay in step. Progress, best times and
 * shown reward bits persist in records 0 and 1.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Primary gameplay scene and central game controller.
 * Owns the shared simulation state that gameplay systems read from and write to:
 * the active phase (level map, play, cutscene, outro, game over, level clear),
 * the loaded level and its brick layers, the active sprites, progress numbers
 * and the pools for fallers, particles and score popups.
 * <p>
 * A brick cell is packed as flags << 24 | frame << 16 | column << 8 | row.
 */
public final class Level extends Sprite {

	// Cutscene script: opcode bytes followed by optional text offsets; -128 ends a chapter.
	private static final byte[] CUTSCENE_SCRIPT = {17, 73, 0, 73, 1, 73, 2, 73, 3, -128, 19, 10, 4, 9, 5, 10, 6, 9, 7, -128, 19, 10,
			8, 9, 9, 10, 10, 9, 11, -128, 19, 10, 12, 9, 13, -128, 19, 9, 14, 10, 15, 9, 16, -128, 19, 10, 17, 20, 12,
			18, 10, 19, 73, 20, 12, 21, 36, -128, 17, 73, 22, 20, 12, 23, 9, 24, 36, 73, 25, -128, 19, 10, 26, 9, 27,
			-128, 19, 10, 28, 9, 29, -128, 19, 10, 30, 9, 31, -128, 19, 10, 32, 9, 33, -128, 19, 10, 34, 20, 12, 35, 9,
			36, 36, -128, 17, 73, 37, 20, 12, 38, 36, 9, 39, -128, 19, 10, 40, 10, 41, 9, 42, -128, 19, 10, 43, 9, 44,
			-128, 19, 10, 45, 9, 46, -128, 19, 10, 47, 9, 48, -128, 19, 10, 49, 20, 12, 50, 10, 51, 34, 9, 52, 36, -128,
			17, 73, 53, 20, 12, 54, 9, 55, 36, 73, 56, -128, 19, 10, 57, 9, 58, 20, 12, 59, 10, 60, 34, 12, 61, 9, 62,
			-128, 19, 10, 63, 9, 64, -128, 19, 10, 65, 9, 66, -128, 19, 10, 67, 9, 68, -128, 19, 10, 69, 20, 12, 70, 9,
			71, 12, 35, 36, -128, 17, 73, 72, -128};
	/**
	 * One 8-pixel brick cell in the fixed-point units of Sprite.toFixed; toCellX and toPixelX
	 * divide and multiply by it.
	 */
	public static final int TILE_SIZE = Sprite.toFixed(8);
	public static Object[] resources = null;
	/**
	 * Priority per sound id, used by requestSound; a request replaces the pending one only with a
	 * strictly higher value, so on ties the first request of the frame wins.
	 */
	private static final byte[] SOUND_PRIORITY = {1, 1, 1, 6, 10, 4, 4, 5, 2, 15, 15, 15, 14, 14, 15};
	/**
	 * Sound id chosen so far this frame, -1 for none; update() plays it once and then clears it.
	 */
	private static byte requestedSound;
	public static Object music;
	/**
	 * Sprites updated and painted this frame; entries flagged 2 are skipped, and they are removed
	 * at the end of each play update, while paint() reorders the list by depth.
	 */
	public static Vector activeSprites = new Vector();
	/**
	 * Code from the number prompt that is still waiting for its argument (181 or 742187), or 0
	 * when none is waiting.
	 */
	private static int pendingInputCode;
	/**
	 * One-element text-id buffer that showHint hands to setHint, so the current hint shares it
	 * with the next showHint call.
	 */
	private static short[] keyArgs = new short[1];
	/** Current tooltip line (a text id or raw text) and when it expires. */
	private static Object hintText;
	/** Frame time when the tooltip disappears.  0 = timer not yet started, negative = never. */
	private static long hintDeadline;
	/** Half the current tooltip's line height, for vertical centering. */
	private static int hintHalfHeight;
	/**
	 * Index into CUTSCENE_SCRIPT of the current opcode; -1 while updateCutscene has not yet chosen
	 * a chapter.
	 */
	private static int scriptPos;
	/**
	 * Text id of the line being spoken, -1 until the speech opcode first runs.
	 */
	private static int scriptTextId;
	/**
	 * Which of units[0..2] is speaking; paint() places the speech text above it.
	 */
	private static int speakerIdx;
	/**
	 * Frame time when the current line ends; 0 means unitSpeak has not started the timer yet.
	 */
	private static long scriptDeadline;
	/**
	 * Measured size of the current line, which paint() uses to keep the text inside the view.
	 */
	private static int speechWidth;
	private static int speechHeight;
	/** Reward bits already shown (persisted). */
	public static int unlockedBits;
	/** Reward bits earned this round, pending the show. */
	public static int pendingBits;
	/** Frame counter driving the highlight blink. */
	public static int blinkTick;
	/** The single bit being revealed in the current reward screen. */
	public static int pendingAwardBits;
	/** Falling reward associated with the current reward overlay. */
	public static Sprite hoverSprite;
	/** Highlighted cell, packed as layer << 16 | index. */
	public static int hoverCell;
	/**
	 * Counts play updates; destroyCell compares it with nextSpawnTime to space out reward drops.
	 */
	public static int frameCounter;
	/**
	 * Level being played, 0..23; -1 marks the intro cutscene before level 0.
	 */
	public static int levelIndex;
	public static int selectedLevel;
	/**
	 * Highest level ever reached; it bounds the free-play selection on the map.
	 */
	public static int maxLevel = 0;
	/**
	 * Level the saved story continues from.
	 */
	public static int unlockedLevel = 0;
	public static int savedLives = 0;
	public static int[] levelScores = null;
	public static int lives;
	/**
	 * Current phase: 0 level map, 1 play, 2 cutscene, 3 outro, 4 game over, 5 level clear; -1
	 * after resetFlags.
	 */
	private static int phase;
	/**
	 * Length of the current attempt in play updates; formatTime reads it as 1/16 s units.
	 */
	public static int runTime = 0;
	public static int bonusCount = 0;
	/**
	 * Height in pixels of the bar paint() draws along the board bottom; each kind-4 reward adds
	 * one.
	 */
	public static int flashTicks = 0;
	/**
	 * Action id that runScheduledAction runs once GameView.frameTime passes pendingActionTime, 0
	 * for none. Only one action can be pending, so scheduling a new one replaces the earlier one.
	 */
	public static int pendingAction = 0;
	public static long pendingActionTime = 0L;
	/**
	 * Board origin inside the scene in fixed units, matching the 1- and 5-pixel offsets paint()
	 * adds to the border.
	 */
	public static final int OFFSET_X = Sprite.toFixed(1);
	public static final int OFFSET_Y = Sprite.toFixed(5);
	/**
	 * Board size in cells; occupancy rows are 64-bit masks, so a board can have at most 64
	 * columns.
	 */
	public static int mapCols = 0;
	public static int mapRows = 0;
	public static int mapPxW = 0;
	public static int mapPxH = 0;
	public static int mapFixW = 0;
	public static int mapFixH = 0;
	/**
	 * Scene extent in pixels, including the board offset and margin; getWidth and getHeight report
	 * the fixed-point versions.
	 */
	public static int rightEdgePx = 0;
	public static int bottomEdgePx = 0;
	public static int rightEdgeFixed = 0;
	public static int bottomEdgeFixed = 0;
	// axis 0 = x range, axis 1 = y range.
	public static int[][] playBounds = new int[2][2];
	/**
	 * Y in fixed units where fallers are removed and the cutscene floor sits; setLevelSize picks
	 * the view bottom when the board is shorter than the screen.
	 */
	public static int floorY = 0;
	public static SpriteSheet rewardSheet = null;
	public static SpriteSheet mapSheet = null;
	public static SpriteSheet unitRing = null;
	public static SpriteSheet heroSheet = null;
	public static SpriteSheet moverSheet = null;
	public static SpriteSheet tileSheet = null;
	public static SpriteSheet pieceSheet = null;
	public static SpriteSheet sparkSheet = null;
	public static SpriteSheet debrisSheet = null;
	public static SpriteSheet dotSheet = null;
	public static SpriteSheet outroSheet = null;
	private static int backdropId = -1;
	private static int backdropLength = 0;
	private static int backdropOffsetX = 0;
	private static int backdropOffsetY = 0;
	private static int backdropWidth = 0;
	/**
	 * Run-length tile data from /back: byte 0 is the width in 16-pixel tiles and the data starts
	 * at byte 3; the buffer is reused, so it may be longer than backdropLength.
	 */
	private static byte[] backdrop = null;
	/**
	 * World whose tile and piece sheets are loaded, -1 for none.
	 */
	public static int loadedWorld = -1;
	/**
	 * Palette ids of the loaded brickSheets, one per layer; loadPalette reloads only when they
	 * change.
	 */
	public static byte[] paletteKey = null;
	public static SpriteSheet[] brickSheets = null;
	/**
	 * Per brick frame: size in cells (cellW/cellH) and in pixels (pixelW/pixelH), indexed by the
	 * frame byte of a cell.
	 */
	public static byte[] cellW = null;
	public static byte[] cellH = null;
	public static byte[] pixelW = null;
	public static byte[] pixelH = null;
	/**
	 * Per frame, a mask with its cellW leftmost bits set; shifting it right by the column gives
	 * the brick's footprint in an occupancy row.
	 */
	public static long[] rowMasks = null;
	public static int layerCount = 0;
	/**
	 * Bricks per layer, packed as described on the class. Flag bits used here: 0x1000000 broken,
	 * 0x8000000 unbreakable frame, and the top two bits a highlight countdown.
	 */
	public static int[][] cells = null;
	/**
	 * Unit spawns from the level file, packed like cells but with the spawn type in the frame
	 * byte.
	 */
	public static int[] spawns = null;
	/**
	 * Per row, the OR of all layers' occupancy; column c is bit 63 - c (Long.MIN_VALUE >>> c).
	 */
	public static long[] rowOccupancy = null;
	public static long[][] layerOccupancy = null;
	/**
	 * Breakable bricks loaded; placedCount counts the bricks destroyed since.
	 */
	public static int openCount = 0;
	public static int placedCount = 0;
	public static Paddle paddle = null;
	public static Ball[] balls = null;
	/**
	 * Invisible sprite the camera follows during play and cutscenes; update() moves it to the
	 * centre of the framing box.
	 */
	public static Sprite cameraFocus = null;
	/**
	 * Number of spawn entries read; update() and beginLevel walk units[0..unitCount).
	 */
	public static int unitCount = 0;
	public static AnimatedSprite[] units = null;
	/**
	 * Framing box for the camera in fixed units, rebuilt every play frame from the paddle and the
	 * live balls.
	 */
	public static int boundsMinY = 0;
	public static int boundsMinX = 0;
	public static int boundsMaxX = 0;
	public static int boundsMaxY = 0;
	/**
	 * Particles in use; spawnParticle refuses new ones once this equals the pool size.
	 */
	private static int particleCount;
	private static AnimatedSprite[] particles = null;
	/**
	 * Popup dots, held as parallel arrays of 16 slots; a slot is live while its popLife is above
	 * 128.
	 */
	private static int[] popX = new int[16];
	private static int[] popY = new int[16];
	private static short[] popVX = new short[16];
	private static short[] popVY = new short[16];
	private static short[] popLife = new short[16];
	private static byte[] popFade = new byte[16];
	/** Highest popup slot in use (bounds the draw loop). */
	private static int popMax;
	/**
	 * Pool of four reward sprites; a free one has flag 2.
	 */
	private static AnimatedSprite[] fallers = null;
	/** 0-255 chance that a reward drops when a brick breaks. */
	public static int spawnChance;
	/** Most recently picked reward kind, so it never repeats twice in a row. */
	public static int lastPicked;
	/**
	 * frameCounter value before which destroyCell drops no reward; it is set 50 frames ahead after
	 * each drop.
	 */
	public static long nextSpawnTime;
	/**
	 * Signed step that pulseFlash adds to the flash colour each frame; its sign flips at 127 and
	 * at 255.
	 */
	private static byte flashStep;
	private static int flashColor;
	private static short[] noShorts = null;
	private static byte[] noBytes = null;
	/**
	 * Frames until the mover unit acts next; updateUnit counts it down.
	 */
	public static int nextBounceIn;
	/**
	 * Reward sprite carried on top of the mover unit until it is released; null when none.
	 */
	public static Sprite attacker;
	/**
	 * Cell row the mover unit stands on; updateUnit checks for support in this row.
	 */
	public static int sweptRow;
	public static Object titleText = null;
	public static Object bestTimeText = null;
	public static Object runTimeText = null;
	/**
	 * Scratch int[4]: a box from computeBox in updateUnit, and a velocity vector in spawnBurst.
	 */
	public static int[] bounceBox = new int[4];
	/**
	 * Pause menu item ids; the short list, used in story mode, leaves out item 20, which returns
	 * to the level map.
	 */
	private static final short[] menuFull = {31, 20, 23, 9, 22, 24};
	private static final short[] menuShort = {31, 23, 9, 22, 24};
	/**
	 * Scratch results of crossColumn and crossRow, reused by every call; a returned array is valid
	 * only until the next call.
	 */
	private static int[] hitA = {0, 0};
	private static int[] hitB = {0, 0};
	/**
	 * Cell and point of the last traceRay hit; they are set only when traceRay returns true.
	 */
	public static int hitCellX = 0;
	public static int hitCellY = 0;
	public static int hitX = 0;
	public static int hitY = 0;
	// Edge the ray last crossed (0=left-to-right, 1=top-down, 2=right-to-left, 3=bottom-up, -1=corner).
	public static int hitEdge = -1;

	/**
	 * Only startGame creates the scene instance.
	 */
	private Level() {}

	/**
	 * Clears the hint and sets scene flag 1; every path here that leaves the game scene goes
	 * through it.
	 */
	private static void dismissToast() {
		hintText = null;
		currentScene.setFlag(1, true);
	}

	/** Read saved progress and per-level best times. */
	public static final void loadScores() {
		// levelScores holds 24 best times, one per level, where 0 means none yet.
		if (levelScores == null) {
			levelScores = new int[24];
		}
		byte[] rec;
		// Record 0 layout: byte 0 maxLevel, byte 1 unlockedLevel, byte 2 lives, then 24 four-byte
		// times from offset 3, 99 bytes in all. Without a record the defaults are level 0 and 3
		// lives.
		if ((rec = ResourceManager.loadRecord(0)) == null) {
			maxLevel = 0;
			unlockedLevel = 0;
			savedLives = 3;
			for (int i = 0; i < levelScores.length; i++) {
				levelScores[i] = 0;
			}
			return;
		}
		maxLevel = rec[0];
		unlockedLevel = rec[1];
		// A story at level 0 always restarts with 3 lives, whatever byte 2 holds.
		savedLives = unlockedLevel == 0 ? 3 : rec[2];
		int r = 3;
		for (int i = 0; i < levelScores.length; i++) {
			levelScores[i] = ResourceManager.readIntAt(rec, r);
			r += 4;
		}
	}

	/** Save level progress. */
	public static final void saveProgress(int lvl, int lives) {
		// maxLevel only grows, so saving an earlier point in the story keeps free-play access.
		unlockedLevel = lvl;
		savedLives = lives;
		if (lvl > maxLevel) {
			maxLevel = lvl;
		}
		// 99 bytes = 3 header bytes + 24 times × 4 bytes, the same layout loadScores reads.
		byte[] rec;
		(rec = new byte[99])[0] = (byte) maxLevel;
		rec[1] = (byte) unlockedLevel;
		rec[2] = (byte) savedLives;
		int r = 3;
		for (int i = 0; i < levelScores.length; i++) {
			ResourceManager.writeInt(levelScores[i], rec, r);
			r += 4;
		}
		ResourceManager.setRecordBytes(0, rec, 0, rec.length);
	}

	/** Wipe saved progress. */
	public static final void clearSave() {
		ResourceManager.invalidateRecord(0);
		ResourceManager.syncRecords();
	}

	public static final void loadUnlocked() {
		byte[] rec;
		// Record 1 holds the shown reward bits as one int; a missing record means none have been
		// shown.
		unlockedBits = (rec = ResourceManager.loadRecord(1)) != null ? ResourceManager.readIntAt(rec, 0) : 0;
	}

	public static final void saveUnlocked(int bits) {
		unlockedBits = bits;
		// Writes the int into a fresh 4-byte buffer and stores it as record 1.
		ResourceManager.setRecordBytes(1, ResourceManager.writeInt(bits, new byte[4], 0), 0, 4);
	}

	/**
	 * Returns every static to its start value; startGame calls it before each game, so per-game
	 * state never carries over.
	 */
	public final void resetFlags() {
		super.resetFlags();
		requestedSound = -1;
		music = null;
		activeSprites.setSize(0);
		pendingInputCode = 0;
		hintText = null;
		hintDeadline = 0L;
		hintHalfHeight = 0;
		scriptPos = 0;
		scriptTextId = 0;
		speakerIdx = 0;
		scriptDeadline = 0L;
		speechWidth = 0;
		speechHeight = 0;
		unlockedBits = 0;
		pendingBits = 0;
		blinkTick = 0;
		pendingAwardBits = 0;
		hoverSprite = null;
		hoverCell = -1;
		frameCounter = 0;
		levelIndex = 0;
		selectedLevel = 0;
		lives = 3;
		// -1 means no phase until startGame picks one.
		phase = -1;
		runTime = 0;
		bonusCount = 0;
		flashTicks = 0;
		pendingAction = 0;
		pendingActionTime = 0L;
		particleCount = 0;
		popMax = -1;
		// Reward drops happen on a random roll below 64 out of 0..255.
		spawnChance = 64;
		lastPicked = 0;
		nextSpawnTime = 0L;
		// flashStep starts negative so the flash first darkens from white.
		flashStep = -20;
		flashColor = 16777215;
		nextBounceIn = 0;
		attacker = null;
		sweptRow = 0;
		placedCount = 0;
		TextRenderer.release(titleText);
		TextRenderer.release(bestTimeText);
		TextRenderer.release(runTimeText);
	}

	/**
	 * Bring the level scene to life and show either the intro cutscene or the level map.
	 * @param resume true = continue the saved game
	 */
	public static final void startGame(boolean resume) throws IOException {
		// A single scene instance is reused across games.
		if (currentScene == null) {
			currentScene = new Level();
		}
		currentScene.resetFlags();
		cells = null;
		// Scene flag 1048576 marks story (resume) mode; without it, the map is a free level select
		// with best times.
		currentScene.setFlag(1048576, resume);
		// Story mode resumes at the saved level; free play starts on the highest level reached.
		selectedLevel = resume ? unlockedLevel : maxLevel;
		setLevelLabel(selectedLevel);
		loadStage(stageForLevel(selectedLevel));
		resetSprites();
		loadUnlocked();
		music = resources[13];
		if (resume) {
			// A story at level 0 starts with the intro. Only the size of level 0 is read, so the
			// board frame and floor exist, and levelIndex -1 makes updateCutscene play chapter 0.
			if (unlockedLevel == 0) {
				lives = 3;
				levelIndex = -1;
				InputStream stream;
				mapCols = ResourceManager.readByte(stream = ResourceManager.openEntry("/lvls", 0, true));
				mapRows = ResourceManager.readByte(stream);
				stream.close();
				setLevelSize(mapCols, mapRows);
				loadBackdrop(0);
				startCutscene();
				GameView.centerOn(currentScene, 17);
			} else {
				lives = unlockedLevel == 0 ? 3 : savedLives;
				levelIndex = selectedLevel;
				showLevelMap();
			}
		} else {
			levelIndex = selectedLevel;
			showLevelMap();
		}
		// Flag 64 lets paint() draw the scene.
		currentScene.setFlag(64, true);
	}

	/** Run the pause menu until the player leaves it. */
	public static final void runPauseMenu() {
		// waitForResult blocks until a choice is made: -24 means an item was chosen, -23 means
		// close. Item 31 closes; 24 and 20 ask for confirmation (dialog 25) and then leave the
		// game or return to the map; 22, 23 and 9 go to Menu.dispatchCommand, and 9 also rebuilds
		// the menu.
		Menu menu;
		(menu = new Menu()).parent = currentScene;
		int sel = 0;
		boolean redraw = true;
		boolean first = true;
		short result;
		do {
			if (redraw) {
				// Only the first showMenu call passes first = true.
				menu.showMenu(currentScene.hasFlags(1048576) ? menuShort : menuFull, (short) -23, 64, first);
				redraw = false;
				first = false;
			}
			menu.select(sel, false);
			result = menu.waitForResult();
			sel = menu.selected;
			if (result == -24) {
				short id;
				if ((id = menu.getSelectedItem().slot) == 31) {
					result = -23;
				} else if (id != 24 && id != 20) {
					if (id == 22 || id == 23 || id == 9) {
						Menu.dispatchCommand(id, null, false, 64);
						if (id == 9) {
							redraw = true;
						}
					}
				} else {
					menu.startExit(4);
					if (Menu.runDialog((short) 25, 64, currentScene)) {
						// -1 ends the loop after a confirmed exit.
						result = -1;
						GameView.runTransition(true);
						if (id == 24) {
							dismissToast();
						} else {
							GameView.resetTransition();
							showLevelMap();
						}
					}
				}
			}
			if (result == -23) {
				menu.startExit(4);
			}
		} while (result == -24);
	}

	/** Interpret the number typed into the keypad prompt. */
	private static void handleInputText() {
		// With no prompt open, key bit 0x10000 opens one, and the typed text is handled on a later
		// frame.
		if (GameView.inputText == null) {
			if ((GameView.getKeysTapped() & 0x10000) != 0) {
				GameView.openTextInput();
				return;
			}
		} else {
			int value = -1;
			try {
				// Text that is not a number leaves value at -1 and is dropped.
				value = Integer.parseInt(GameView.inputText);
			} catch (NumberFormatException nf) {}
			GameView.inputText = null;
			if (value >= 0) {
				boolean ok = true;
				if (pendingInputCode != 0) {
					// The previous code asked for an argument; this number is it.
					int code = pendingInputCode;
					pendingInputCode = 0;
					// Code 181 jumps to the level given as its argument, provided it is 0..23.
					if (code == 181 && value >= 0 && value < 24) {
						startLevel(value);
					} else if (code == 742187) {
						Sprite faller;
						if ((faller = spawnFaller(value)) != null) {
							faller.setPosition(paddle.getCenterX() - (faller.getWidth() >> 1), paddle.getY() - (faller.getHeight() << 2));
							activeSprites.addElement(faller);
						}
					} else {
						ok = false;
					}
				} else if (value != 181 && value != 742187) {
					if (value == 861621) {
						// Opens all 24 levels for free play and saves that.
						maxLevel = 23;
						saveProgress(unlockedLevel, savedLives);
					} else if (value == 2211) {
						// Toggles flag 64 on ball 0 while it is in play; when the flag goes off,
						// the ball relaunches from where it is with velocity (2000, 1000).
						if (!balls[0].hasFlags(2)) {
							balls[0].toggleFlag(64);
							if (!balls[0].hasFlags(64)) {
								balls[0].launch(balls[0].pos[0], balls[0].pos[1], 2000, 1000);
							}
						}
					} else if (value == 7837) {
						// Flag 2048 makes update() idle on frames without a key tap.
						currentScene.toggleFlag(2048);
					} else if (value == 324) {
						GameView.debugEnabled = !GameView.debugEnabled;
					} else if (value == 8614648) {
						// Flag 4096 stops action 2 from taking a life.
						currentScene.toggleFlag(4096);
					} else if (value == 946) {
						// Hides all units, which lets the level-clear check in update() pass.
						for (int i = 0; i < units.length; i++) {
							if (units[i] != null) {
								units[i].setFlag(2, true);
							}
						}
					} else {
						ok = false;
					}
				} else {
					pendingInputCode = value;
				}
				// Reopens the prompt when an argument is still expected.
				if (pendingInputCode != 0) {
					GameView.openTextInput();
				}
				if (ok) {
					// Scene flag 16384 records that a code took effect.
					currentScene.setFlag(16384, true);
				}
			}
		}
	}

	/** Split every free ball into two. */
	public static final void pairBalls() {
		// A ball held on the paddle is released first so it can be split.
		if (paddle.heldBall != null) {
			paddle.detachBall();
		}
		for (int i = 0; i < balls.length; i++) {
			// anyFlag(130) skips hidden balls (flag 2) and balls already split in this pass (flag
			// 128).
			if (!balls[i].anyFlag(130)) {
				for (int j = 0; j < balls.length; j++) {
					// The partner is any hidden ball in the pool; with all four balls in play,
					// nothing splits.
					if (balls[j].hasFlags(2)) {
						// Each copy turns by a third of the other component; for example, velocity
						// (0, -1950) gives (650, -1950) and (-650, -1950).
						int vx1 = balls[i].velocity[0] - balls[i].velocity[1] / 3;
						int vx2 = balls[i].velocity[0] + balls[i].velocity[1] / 3;
						int vy1 = balls[i].velocity[1] - balls[i].velocity[0] / 3;
						int vy2 = balls[i].velocity[1] + balls[i].velocity[0] / 3;
						balls[i].launch(balls[i].pos[0], balls[i].pos[1], vx1, vy1);
						balls[j].launch(balls[i].pos[0], balls[i].pos[1], vx2, vy2);
						// Mark both so neither is split again in this pass.
						balls[i].setFlag(128, true);
						balls[j].setFlag(128, true);
						activeSprites.addElement(balls[j]);
						break;
					}
				}
			}
		}
		// Clears the per-pass marks so the next split can use every ball.
		for (int i = 0; i < balls.length; i++) {
			balls[i].setFlag(128, false);
		}
	}

	public final void update() {
		// The number prompt is served before everything else, even while a modal is open.
		handleInputText();
		// Flag 1024 is set while a modal (the pause menu or a reward screen) runs; in that case
		// only the reward-highlight blink at the end runs.
		if (!hasFlags(1024)) {
			if (hasFlags(2048) && GameView.getKeysTapped() == 0) {
				return;
			}
			// Pause opens only during play: on flag 524288 (a requested pause), or on key 0x400
			// when flag 256 is not blocking keys.
			if (phase == 1 && (hasFlags(524288) || !hasFlags(256) && (GameView.getKeysTapped() & 0x400) != 0)) {
				// Sets 1024 and clears the request before the blocking menu, so this frame's work
				// is skipped until it returns.
				replaceFlags(1024, 524288);
				runPauseMenu();
				setFlag(1024, false);
				return;
			}
			// Reward screens block here before the frame advances.
			showRewards();
			frameCounter++;
			// Scene flag 256 blocks key input for the phase handling below.
			int keys = hasFlags(256) ? 0 : GameView.getKeysTapped();
			if (phase == 3) {
				SoundPlayer.requestPlay(music, true, true, true, true);
				// Keys 0x300 confirm, 0x400 goes back, and 2 and 0x40 step the map selection.
				if ((keys & 0x300) != 0) {
					GameView.runTransition(true);
					dismissToast();
				}
			} else if (phase == 0) {
				SoundPlayer.requestPlay(music, true, true, true, true);
				// Free play starts with 3 lives; story mode uses the saved count.
				boolean noSave = !hasFlags(1048576);
				if ((keys & 0x300) != 0) {
					lives = noSave ? 3 : savedLives;
					GameView.runTransition(false);
					GameView.resetTransition();
					startLevel(selectedLevel);
				} else if (noSave) {
					if ((keys & 2) != 0) {
						// The selection wraps through 0..maxLevel, for example from maxLevel back
						// to 0; shakeTick 0 restarts the map blink.
						selectedLevel++;
						if (selectedLevel > maxLevel) {
							selectedLevel = 0;
						}
						GameView.shakeTick = 0;
						setLevelLabel(selectedLevel);
						bestTimeText = formatTime(levelScores[selectedLevel], bestTimeText);
					} else if ((keys & 0x40) != 0) {
						selectedLevel--;
						if (selectedLevel < 0) {
							selectedLevel = maxLevel;
						}
						GameView.shakeTick = 0;
						setLevelLabel(selectedLevel);
						bestTimeText = formatTime(levelScores[selectedLevel], bestTimeText);
					} else if ((keys & 0x400) != 0) {
						GameView.runTransition(true);
						dismissToast();
					}
				}
			} else {
				if (hintText != null) {
					// A timed hint starts its 2-second clock on the first frame it is seen; a
					// negative deadline never expires.
					if (hintDeadline == 0L) {
						hintDeadline = GameView.frameTime + 2000L;
					} else if (hintDeadline >= 0L && GameView.frameTime > hintDeadline) {
						hintText = null;
					}
				}
				// The size is read once, so sprites added during these updates (fallers, split
				// balls) start on the next frame.
				int count = activeSprites.size();
				for (int i = 0; i < count; i++) {
					Sprite sprite;
					if (!(sprite = (Sprite) activeSprites.elementAt(i)).hasFlags(2)) {
						sprite.update();
					}
				}
				updateParticles();
				updateFallers();
				updatePopups();
				pulseFlash();
				// unitsDone stays true while no visible unit still has flag 8; beginLevel sets
				// flag 8 on every unit.
				boolean unitsDone = true;
				for (int i = 0; i < unitCount; i++) {
					if (!units[i].hasFlags(2)) {
						updateUnit(units[i]);
						if (units[i].hasFlagsExcluding(8, 2)) {
							unitsDone = false;
						}
					}
				}
				if (phase == 2) {
					updateCutscene();
				} else if (phase == 5) {
					SoundPlayer.requestPlay(resources[11], true, false, false, false);
					// Confirm skips the 5-second wait for action 4.
					if ((keys & 0x300) != 0) {
						advanceLevel();
					}
				} else if (phase == 4) {
					SoundPlayer.requestPlay(resources[10], true, false, false, false);
					if ((keys & 0x300) != 0) {
						// Retries the same level with fresh lives.
						lives = currentScene.hasFlags(1048576) ? savedLives : 3;
						GameView.runTransition(true);
						GameView.resetTransition();
						startLevel(levelIndex);
					} else if ((keys & 0x400) != 0) {
						if (currentScene.hasFlags(1048576)) {
							GameView.runTransition(true);
							dismissToast();
						} else {
							GameView.runTransition(false);
							GameView.resetTransition();
							showLevelMap();
						}
					}
				} else {
					// The framing box starts inverted on the paddle (min at its right edge, max at
					// its left edge), so the balls widen it; with no live ball, its midpoint is
					// still the paddle centre.
					boundsMinX = 0;
					boundsMaxX = 0;
					boundsMinY = 0;
					boundsMaxY = 0;
					boolean tracking = false;
					if (!paddle.hasFlags(2)) {
						boundsMinX = paddle.getRight();
						boundsMaxX = paddle.getX();
						boundsMinY = paddle.getBottom();
						boundsMaxY = paddle.getY();
						tracking = true;
						// The run clock advances only while the paddle is visible.
						runTime++;
					}
					boolean ballLive = false;
					boolean aiming = hasFlags(8192);
					for (int b = 0; b < balls.length; b++) {
						if (!balls[b].hasFlags(2)) {
							ballLive = true;
							balls[b].findTile();
							if (tracking) {
								int left;
								if ((left = balls[b].getX()) < boundsMinX) {
									boundsMinX = left;
								}
								int right;
								if ((right = balls[b].getRight()) > boundsMaxX) {
									boundsMaxX = right;
								}
								int top;
								if ((top = balls[b].getY()) < boundsMinY) {
									boundsMinY = top;
								}
								int bottom;
								if ((bottom = balls[b].getBottom()) > boundsMaxY) {
									boundsMaxY = bottom;
								}
							}
							// Flag 8192 comes from reward kind 5, and resetRound clears it.
							if (aiming) {
								balls[b].predictPaddleHit(paddle);
							}
						}
					}
					if (tracking) {
						// When the spread outgrows the view, keep the ball nearest the paddle in frame.
						if (boundsMaxX - boundsMinX > GameView.cameraW || boundsMaxY - boundsMinY > GameView.cameraH) {
							int cx = paddle.getCenterX();
							int cy = paddle.getCenterY();
							// Squared distance is computed in long, so large fixed-point offsets
							// do not overflow an int.
							long best = Long.MAX_VALUE;
							Sprite nearest = null;
							for (int b = 0; b < balls.length; b++) {
								long dx;
								long dy;
								long dist;
								if (!balls[b].hasFlags(2)
										&& (dist = (dx = cx - balls[b].pos[0]) * dx + (dy = cy - balls[b].pos[1]) * dy) < best) {
									best = dist;
									nearest = balls[b];
								}
							}
							if (nearest != null) {
								int excessX;
								// This is half the excess span, so the centred window [min+excess,
								// max-excess] is exactly camera-sized. For example, a span of
								// 0..400 with cameraW 240 gives excess 80 and a window of 80..320;
								// a nearest ball at 350 shifts the box by 30, to 30..430.
								if ((excessX = boundsMaxX - boundsMinX - GameView.cameraW >> 1) > 0) {
									int lo = boundsMinX + excessX;
									int hi = boundsMaxX - excessX;
									int shift = 0;
									if (nearest.pos[0] < lo) {
										shift = nearest.pos[0] - lo;
									} else if (nearest.pos[0] > hi) {
										shift = nearest.pos[0] - hi;
									}
									boundsMinX += shift;
									boundsMaxX += shift;
								}
								int excessY;
								if ((excessY = boundsMaxY - boundsMinY - GameView.cameraH >> 1) > 0) {
									int lo = boundsMinY + excessY;
									int hi = boundsMaxY - excessY;
									int shift = 0;
									if (nearest.pos[1] < lo) {
										shift = nearest.pos[1] - lo;
									} else if (nearest.pos[1] > hi) {
										shift = nearest.pos[1] - hi;
									}
									boundsMinY += shift;
									boundsMaxY += shift;
								}
							}
						}
						// The paddle is pulled back into the box when the result still fits the
						// camera; otherwise the ball-based box wins.
						int left = paddle.getRight();
						if (boundsMinX < left) {
							left = boundsMinX;
						}
						int right = paddle.getX();
						if (boundsMaxX > right) {
							right = boundsMaxX;
						}
						if (right - left < GameView.cameraW) {
							boundsMaxX = right;
							boundsMinX = left;
						}
						cameraFocus.pos[0] = boundsMinX + (boundsMaxX - boundsMinX >> 1);
						int top = paddle.getBottom();
						if (boundsMinY < top) {
							top = boundsMinY;
						}
						int bottom = paddle.getY();
						if (boundsMaxY > bottom) {
							bottom = boundsMaxY;
						}
						if (bottom - top < GameView.cameraH) {
							boundsMaxY = bottom;
							boundsMinY = top;
						}
						cameraFocus.pos[1] = boundsMinY + (boundsMaxY - boundsMinY >> 1);
						// Takes over the camera only when nothing else targets it, and releases it
						// when the paddle is hidden.
						if (GameView.target == null) {
							GameView.target = cameraFocus;
						}
					} else if (GameView.target == cameraFocus) {
						GameView.target = null;
					}
					// Life lost: no ball is in play or held and no action is pending, so action 2
					// after one second decides the outcome.
					if (!ballLive && paddle.heldBall == null && pendingAction == 0) {
						hideSprites();
						requestSound(9);
						scheduleAction(2, 1000);
						paddle.setFlag(2, true);
					}
					// Level cleared: action 5 waits until the units are gone and then records the
					// time.
					if (pendingAction == 0 && unitsDone) {
						hideSprites();
						for (int b = 0; b < balls.length; b++) {
							balls[b].setFlag(2, true);
						}
						scheduleAction(5, 1000);
					}
				}
				// Flag 131072 is set on clear. The remaining bricks then break a few per frame as
				// particle slots free up, each with kind 0, so no reward drops.
				if (hasFlags(131072)) {
					// Break the remaining bricks from the top layer down while particles are free.
					boolean room = true;
					for (int layer = cells.length - 1; layer >= 0 && room; layer--) {
						for (int idx = 0; idx < cells[layer].length && room; idx++) {
							if ((cells[layer][idx] & 0x1000000) == 0 && (room = canDestroyCell(layer, idx))) {
								destroyCell(layer, idx, 0);
							}
						}
					}
				}
				// Hidden sprites are removed from the back so the indices stay valid.
				for (int i = activeSprites.size() - 1; i >= 0; i--) {
					Sprite sprite;
					if ((sprite = (Sprite) activeSprites.elementAt(i)).hasFlags(2)) {
						activeSprites.removeElementAt(i);
					}
				}
			}
			// Scheduled actions run in every phase, after the phase logic.
			runScheduledAction();
			if (ResourceManager.isOptionOn(ResourceManager.OPT_SOUND)) {
				SoundPlayer.requestPlay(music, true, true, true, true);
			}
			// Only the top-priority sound requested this frame plays.
			if (requestedSound >= 0) {
				SoundPlayer.requestPlay(resources[requestedSound], true, false, true, true);
			}
			requestedSound = -1;
			return;
		}
		// During a reward screen (flag 262144), the marked brick blinks, four ticks on and four
		// off, for reward bits 0x20000 and 0x100000.
		if (currentScene.hasFlags(262144)) {
			blinkTick++;
			if (hoverCell != -1 && (pendingAwardBits & 0x120000) != 0) {
				setCellHighlight(hoverCell, (blinkTick >> 2 & 1) == 0);
			}
		}
	}

	/**
	 * Replaces any pending action; the delay is in the ms units of GameView.frameTime.
	 */
	public static final void scheduleAction(int id, int delayMs) {
		pendingAction = id;
		pendingActionTime = GameView.frameTime + delayMs;
	}

	/** Dispatch a due scheduled action exactly once. */
	private static void runScheduledAction() {
		// The action is cleared before dispatch, so an action can schedule its successor.
		if (pendingAction != 0 && GameView.frameTime > pendingActionTime) {
			int id = pendingAction;
			pendingAction = 0;
			// Action 1 is the serve. It raises the reward-screen bits for serving and for the unit
			// types on this level, serves ball 0, and clears paddle flag 512 set by hideSprites.
			if (id == 1) {
				pendingBits |= 0x10000;
				if (currentScene.hasFlags(32768)) {
					pendingBits |= 0x80000;
				} else if (currentScene.hasFlags(65536)) {
					pendingBits |= 0x40000;
				}
				paddle.serveBall(balls[0]);
				paddle.setFlag(512, false);
				return;
			}
			// Action 2 is a lost ball. Lives may reach 0 and play goes on; only going below 0 ends
			// the game, so 1 life left becoming 0 still gives a serve.
			if (id == 2) {
				if (!currentScene.hasFlags(4096)) {
					lives--;
				}
				if (lives >= 0) {
					resetRound();
					paddle.serveBall(balls[0]);
					return;
				}
				phase = 4;
				music = resources[10];
				showHint(1, false);
				return;
			}
			// Action 5 is the clear; it polls every 100 ms until all units are hidden.
			if (id == 5) {
				for (int i = 0; i < unitCount; i++) {
					if (!units[i].hasFlags(2)) {
						scheduleAction(5, 100);
						return;
					}
				}
				boolean noSave = !currentScene.hasFlags(1048576);
				// A time beats the record when none is stored (0) or when it is lower.
				boolean better = levelScores[levelIndex] == 0 || runTime < levelScores[levelIndex];
				// Only free play records best times; story mode goes on to the next cutscene
				// chapter instead.
				if (noSave) {
					if (better) {
						levelScores[levelIndex] = runTime;
						saveProgress(unlockedLevel, savedLives);
						bestTimeText = formatTime(levelScores[levelIndex], bestTimeText);
					}
					runTimeText = formatTime(runTime, runTimeText);
				}
				currentScene.setFlag(131072, true);
				paddle.setFlag(2, true);
				resetRound();
				if (noSave) {
					phase = 5;
					music = resources[11];
					currentScene.setFlag(131072, true);
					scheduleAction(4, 5000);
				} else {
					startCutscene();
				}
				return;
			}
			// Action 4 is the advance.
			if (id == 4) {
				advanceLevel();
			}
		}
	}

	/** Hide reward and badge sprites between rounds. */
	public static final void hideSprites() {
		// Hides rewards (flag 16) and sprites of kind 21, and sets paddle flag 512, which action 1
		// clears.
		int n = activeSprites.size();
		for (int s = 0; s < n; s++) {
			Sprite sprite;
			if ((sprite = (Sprite) activeSprites.elementAt(s)).hasFlags(16) || sprite.kind == 21) {
				sprite.setFlag(2, true);
			}
		}
		paddle.setFlag(512, true);
	}

	/** Reset paddle and power-up state for a new serve. */
	public static final void resetRound() {
		// Ball.speed 1950 is the middle of the 1350..2550 range that kinds 8 and 15 move through
		// in steps of 600.
		flashTicks = 0;
		bonusCount = 0;
		currentScene.setFlag(8192, false);
		Ball.speed = 1950;
		// 2944 = 2048 | 512 | 256 | 128: the paddle flags that rewards 1, 13 and 11 set, plus 512
		// from hideSprites.
		paddle.setFlag(2944, false);
		paddle.setSegmentsAndSpeed(1, 1);
	}

	private static boolean isBossLevel(int level) {
		// Every sixth level is a boss level (5, 11, 17 and 23), the last level of each world.
		if ((level + 1) % 6 == 0) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g) {
		// Nothing is drawn until startGame sets flag 64.
		if (!hasFlags(64)) {
			return;
		}
		// Outro: background colour, the outro sheet centred, and text 73 centred in its frame 1
		// and clamped to the top.
		if (phase == 3) {
			GameView.fillClip(g, Sprite.accentColor);
			int textY;
			if (outroSheet != null) {
				int x = GameView.centerX - (outroSheet.frameSize[2] >> 1);
				int y = GameView.centerY - (outroSheet.frameSize[3] >> 1);
				outroSheet.drawFrame(g, x, y, 1, 0);
				if ((textY = y + (outroSheet.getFrameRect(1)[1] - TextRenderer.textHeight(73, false) >> 1)) < 0) {
					textY = 0;
				}
			} else {
				textY = GameView.centerY - (TextRenderer.textHeight(73, false) >> 1);
			}
			TextRenderer.drawText(g, 73, GameView.centerX, textY, false, true, GameView.screenW);
			return;
		}
		if (phase == 0) {
			GameView.fillClip(g, 0);
			int mapX = GameView.centerX - (mapSheet.frameSize[2] >> 1);
			int mapY = GameView.viewY;
			mapSheet.drawFrame(g, mapX, mapY, 1, 0);
			// The map shows levels up to unlockedLevel in story mode or up to maxLevel in free
			// play; lines join the anchors of consecutive shown levels.
			int last = hasFlags(1048576) ? unlockedLevel : maxLevel;
			g.setColor(16777215);
			for (int i = 1; i <= last; i++) {
				g.drawLine(mapX + mapSheet.frameAnchors[i - 1][0], mapY + mapSheet.frameAnchors[i - 1][1],
						mapX + mapSheet.frameAnchors[i][0], mapY + mapSheet.frameAnchors[i][1]);
			}
			for (int i = 0; i <= last; i++) {
				// The selected dot is drawn only while GameView.shakeDir is non-zero, which makes
				// it blink.
				if (i != selectedLevel || GameView.shakeDir != 0) {
					if (dotSheet != null) {
						int x = mapX + mapSheet.frameAnchors[i][0] - (dotSheet.frameSize[2] >> 1);
						int y = mapY + mapSheet.frameAnchors[i][1] - (dotSheet.frameSize[3] >> 1);
						dotSheet.drawFrame(g, x, y, isBossLevel(i) ? 2 : 1, 0);
					} else {
						int x = mapX + mapSheet.frameAnchors[i][0] - 4;
						int y = mapY + mapSheet.frameAnchors[i][1] - 4;
						g.setColor(0);
						g.fillRect(x, y, 8, 8);
						g.setColor(isBossLevel(i) ? 16711680 : 16777215);
						g.fillRect(x + 1, y + 1, 6, 6);
					}
				}
			}
			if (titleText != null) {
				int maxW = GameView.screenW;
				int w;
				if ((w = TextRenderer.textWidth(titleText)) > maxW) {
					w = maxW;
				}
				int lineH = TextRenderer.metrics[0];
				int y = GameView.viewY + lineH;
				int x = GameView.centerX - (w >> 1);
				TextRenderer.drawText(g, titleText, 0, x, y, false, maxW);
				if (!hasFlags(1048576)) {
					if (maxLevel > 0) {
						LayoutItem.drawArrows(g, x, y, w, lineH, false, false, true);
					}
					// The best-time label and value are centred as one line above the bottom
					// soft-key area.
					int bestY = GameView.viewBottom - GameView.spriteSheet.frameSize[3] - (lineH << 1) + lineH;
					int labelW = TextRenderer.textWidth(72) + 4;
					int totalW = TextRenderer.textWidth(bestTimeText) + labelW;
					int left = GameView.centerX - (totalW >> 1);
					TextRenderer.drawText(g, 72, left, bestY, false, false, 0);
					TextRenderer.drawText(g, bestTimeText, 0, left + labelW, bestY, false, 0);
				}
			}
			return;
		}
		// Flag 512 on the scene gives one all-white frame and then clears itself.
		if (hasFlags(512)) {
			GameView.fillClip(g, 16777215);
			setFlag(512, false);
			return;
		}
		GameView.fillClip(g, 0);
		// Board origin on screen, matching OFFSET_X and OFFSET_Y.
		int left = GameView.tileToScreenX(0) + 1;
		int top = GameView.tileToScreenY(0) + 5;
		int height = GameView.cameraTileBottom - top;
		int clipX = GameView.clipX;
		int clipY = GameView.clipY;
		int clipW = GameView.clipW;
		int clipH = GameView.clipH;
		g.setColor(16777215);
		// White border on the top, right and left edges, each drawn only when inside the clip.
		if (top > GameView.clipY) {
			g.fillRect(left - 1, top - 1, mapPxW + 1, 1);
		}
		int right;
		if ((right = left + mapPxW) < GameView.clipRight) {
			g.fillRect(right, top - 1, 1, height + 1);
		}
		if (left > GameView.clipX) {
			g.fillRect(left - 1, top - 1, 1, height + 1);
		}
		if (backdrop != null) {
			GameView.intersectClip(g, left, top, mapPxW, height);
			drawBackdrop(g, left + backdropOffsetX, top + backdropOffsetY, GameView.clipX, GameView.clipY, GameView.clipRight, GameView.clipBottom);
			GameView.setClip(g, clipX, clipY, clipW, clipH);
		}
		// Clips to the board's left edge so sprites do not draw over the left margin.
		GameView.intersectClip(g, left, clipY, clipW + (clipX - left), clipH);
		int count = activeSprites.size();
		// Insertion sort of the active sprites by depth.
		int prev = 0;
		int cur = 1;
		while (cur < count) {
			Sprite sprite = (Sprite) activeSprites.elementAt(cur);
			Sprite before = (Sprite) activeSprites.elementAt(prev);
			if (sprite.getDepthOrder() < before.getDepthOrder()) {
				// After an element bubbles down, scanning resumes from where it came from.
				int resume = cur;
				do {
					activeSprites.setElementAt(before, cur);
					activeSprites.setElementAt(sprite, prev);
					if (prev == 0) {
						break;
					}
					cur--;
					prev--;
					sprite = before;
					before = (Sprite) activeSprites.elementAt(prev);
				} while (prev >= 0 && sprite.getDepthOrder() < before.getDepthOrder());
				prev = resume;
				cur = resume + 1;
				continue;
			}
			prev++;
			cur++;
		}
		// Bricks are drawn in slices between the sprites, in depth order.
		int drawn = 0;
		// Sprite depth is compared with a packed layer << 16 | index position, and end is one past
		// the last brick; for example, 3 layers with 10 bricks in the last give 0x2000A.
		int end = cells == null ? 0 : layerCount - 1 << 16 | cells[layerCount - 1].length;
		for (int i = 0; i < count; i++) {
			Sprite sprite;
			// Flag 1 hides a sprite from painting without removing it.
			if (!(sprite = (Sprite) activeSprites.elementAt(i)).hasFlags(1)) {
				int depth = sprite.getDepthOrder();
				// Before each sprite, the bricks below its depth are drawn, so a sprite of depth d
				// appears above the bricks before d and under the rest.
				if (drawn < depth && drawn < end) {
					if (depth > end) {
						depth = end;
					}
					drawCellRange(g, left, top, drawn >> 16, drawn & 0xffff, depth >> 16, depth & 0xffff, GameView.clipX, GameView.clipY, GameView.clipRight, GameView.clipBottom);
					drawn = depth;
				}
				sprite.paint(g);
			}
		}
		if (drawn < end) {
			drawCellRange(g, left, top, drawn >> 16, drawn & 0xffff, end >> 16, end & 0xffff, GameView.clipX, GameView.clipY, GameView.clipRight, GameView.clipBottom);
		}
		GameView.setClip(g, clipX, clipY, clipW, clipH);
		if (hoverSprite != null) {
			int x = GameView.tileToScreenX(hoverSprite.getCenterX());
			int y = GameView.tileToScreenY(hoverSprite.getCenterY());
			int size;
			int half = (size = hoverSprite.getContentWidth()) >> 1;
			// The ring radius pulses with blinkTick; for a 16-wide sprite, half is 8, so r runs
			// between 12 and 16.
			int r = size - Math.abs(blinkTick % half - (half >> 1));
			g.setColor(16777215);
			g.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
		}
		if (flashTicks > 0) {
			int x = left - 1;
			int y = top + mapPxH - 1;
			g.setColor(flashColor);
			// The bar grows upward from the board bottom, one pixel per flashTicks.
			g.fillRect(x, y - flashTicks, mapPxW + 2, flashTicks);
		}
		for (int i = 0; i < particles.length; i++) {
			if (!particles[i].hasFlags(2)) {
				particles[i].paint(g);
			}
		}
		for (int i = 0; i <= popMax; i++) {
			// Only popups with life above 128 show, as grey squares whose shade is the life capped
			// at 255.
			if (popLife[i] > 128) {
				short shade;
				g.setColor((shade = popLife[i] > 255 ? (short) 255 : popLife[i]) | (shade << 8 | shade << 16));
				g.fillRect(GameView.tileToScreenX(popX[i]), GameView.tileToScreenY(popY[i]), 2, 2);
			}
		}
		if (phase == 2) {
			int floor;
			int y = (floor = GameView.tileToScreenY(floorY)) - (GameView.viewBottom - floor);
			int anchor;
			int x = (anchor = GameView.tileToScreenX(getX())) - (GameView.viewX - anchor);
			unitRing.drawTiled(g, x, y, 1, 0, 0, 1);
			// Once a chapter is chosen, the three actors stand on the floor line at their cutscene
			// x, which is relative to the view's left edge.
			if (scriptPos >= 0) {
				units[0].drawAt(g, GameView.viewX + Sprite.fromFixed(units[0].pos[0]), y - units[0].getContentHeight(), units[0].getFrame(), units[0].flip);
				units[1].drawAt(g, GameView.viewX + Sprite.fromFixed(units[1].pos[0]), y - units[1].getContentHeight(), units[1].getFrame(), units[1].flip);
				units[2].drawAt(g, GameView.viewX + Sprite.fromFixed(units[2].pos[0]), y - units[2].getContentHeight(), units[2].getFrame(), units[2].flip);
				// Opcode bit 8 marks speech; the text is centred over the speaker and clamped to 4
				// pixels inside the view.
				if ((CUTSCENE_SCRIPT[scriptPos] & 8) != 0) {
					// Speech text above the speaker, clamped to the view.
					int textY;
					if ((textY = y - units[speakerIdx].getContentHeight() - speechHeight) < GameView.viewY) {
						textY = GameView.viewY;
					}
					int textX = GameView.viewX + Sprite.fromFixed(units[speakerIdx].getCenterX());
					int minX = GameView.viewX + 4 + (speechWidth >> 1);
					if (textX < minX) {
						textX = minX;
					} else {
						int maxX = GameView.viewRight - 4 - (speechWidth >> 1);
						if (textX > maxX) {
							textX = maxX;
						}
					}
					TextRenderer.drawText(g, scriptTextId, textX, textY, true, true, 0);
				}
			}
		}
	}

	/** Paint the HUD after the gameplay layer. */
	public final void paintOverlay(Graphics g) {
		// Soft-key ids per phase: -21 in play; -24 on the map plus -22 in free play; -24 on clear;
		// -24 and -22 on game over; -24 in the cutscene and the outro.
		if (!hasFlags(1024)) {
			int rightKey = -1;
			int leftKey = -1;
			if (hintText != null) {
				TextRenderer.drawText(g, hintText, 0, GameView.centerX, GameView.centerY - hintHalfHeight, true, 0);
			}
			if (phase == 1) {
				if (GameView.demoMode && GameView.shakeDir == 0) {
					TextRenderer.drawText(g, 79, GameView.centerX, GameView.viewY + 4, true, true, GameView.screenW);
				}
				// Remaining lives are drawn as ball icons from the bottom-right corner leftwards.
				int y = GameView.viewBottom - 4 - Ball.sheet.frameSize[3];
				int x = GameView.viewRight - 4 - Ball.sheet.frameSize[2];
				for (int i = 0; i < lives; i++) {
					Ball.sheet.drawFrame(g, x, y, 1, 0);
					x -= Ball.sheet.frameSize[2] + 1;
				}
				leftKey = -21;
			} else if (phase == 0) {
				rightKey = -24;
				if (!hasFlags(1048576)) {
					leftKey = -22;
				}
			} else if (phase != 2 && phase != 3) {
				if (phase == 5) {
					rightKey = -24;
					if (hasFlags(1048576)) {
						TextRenderer.drawText(g, 70, GameView.centerX, GameView.centerY - (TextRenderer.metrics[0] >> 1), false, true, 0);
					} else {
						int lineStep = TextRenderer.metrics[0] + 4;
						int y = GameView.centerY - (TextRenderer.metrics[0] * 3 + 8 >> 1);
						TextRenderer.drawText(g, 70, GameView.centerX, y, false, true, 0);
						// In free play, the times blink when this run set the record, because both
						// values are then equal.
						boolean showTimes = !(levelScores[levelIndex] == runTime && GameView.shakeDir != 0);
						int bestY = y + lineStep;
						int labelW = TextRenderer.textWidth(72) + 4;
						int x = GameView.centerX - (labelW + TextRenderer.textWidth(bestTimeText) >> 1);
						TextRenderer.drawText(g, 72, x, bestY, false, false, 0);
						if (showTimes) {
							TextRenderer.drawText(g, bestTimeText, 0, x + labelW, bestY, false, 0);
						}
						int runY = bestY + lineStep;
						labelW = TextRenderer.textWidth(71) + 4;
						x = GameView.centerX - (labelW + TextRenderer.textWidth(runTimeText) >> 1);
						TextRenderer.drawText(g, 71, x, runY, false, false, 0);
						if (showTimes) {
							TextRenderer.drawText(g, runTimeText, 0, x + labelW, runY, false, 0);
						}
					}
				} else if (phase == 4) {
					rightKey = -24;
					leftKey = -22;
				}
			} else {
				rightKey = -24;
			}
			GameView.drawSoftKeys(g, rightKey, leftKey, 256);
		}
	}

	/** Request a sound, keeping the one with the highest priority this frame. */
	public static final void requestSound(int sound) {
		// A lower or equal priority never replaces the current choice.
		if (requestedSound < 0 || SOUND_PRIORITY[sound] > SOUND_PRIORITY[requestedSound]) {
			requestedSound = (byte) sound;
		}
	}

	/** Draw the run-length encoded 16px backdrop tiles. */
	public static final void drawBackdrop(Graphics g, int x0, int y0, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		// Tiles are laid left to right in 16-pixel steps, wrapping to the next row at x0 + width ×
		// 16.
		int x = x0;
		int y = y0;
		int nextX = x + 16;
		int nextY = y + 16;
		int rowEnd = x + backdrop[0] * 16;
		for (int i = 3; i < backdropLength; i++) {
			int run;
			// A negative byte is a run length for the tile id after it, so -5 followed by 7 draws
			// tile 7 five times; any other byte is a single tile.
			if (backdrop[i] < 0) {
				run = -backdrop[i];
				i++;
			} else {
				run = 1;
			}
			for (; run > 0; run--) {
				// A tile is skipped when it lies fully outside horizontally; vertically, drawing
				// stops once a new row would start at or below clipBottom.
				if (x < clipRight && x + tileSheet.getFrameRect(backdrop[i])[2] > clipLeft) {
					tileSheet.drawFrame(g, x, y, backdrop[i], 0);
				}
				if (nextX >= rowEnd) {
					if (nextY >= clipBottom) {
						return;
					}
					x = x0;
					nextX = x0 + 16;
					y = nextY;
					nextY += 16;
				} else {
					x = nextX;
					nextX += 16;
				}
			}
		}
	}

	/** Draw the bricks from (fromLayer, fromIdx) up to (toLayer, toIdx); each layer is offset 2px up-right. */
	public static final void drawCellRange(Graphics g, int x, int y, int fromLayer, int fromIdx, int toLayer, int toIdx, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		// Layer l is drawn at (x - 2 + 2l, y - 2l); for example, layer 0 at x - 2, and layer 2 at
		// x + 2 and y - 4.
		x -= 2;
		for (int layer = 0; layer <= toLayer; layer++) {
			if (layer >= fromLayer) {
				int start = layer == fromLayer ? fromIdx : 0;
				int stop = layer == toLayer ? toIdx : cells[layer].length;
				for (int i = start; i < stop; i++) {
					// Skips broken bricks (0x1000000) and bricks carrying bit 0x4000000 from the
					// level file.
					if ((cells[layer][i] & 0x5000000) == 0) {
						int frame = (cells[layer][i] & 0xff0000) >>> 16;
						int px = x + ((cells[layer][i] & 0xff00) >>> 8) * 8;
						int py = y + ((cells[layer][i] & 0xff) >>> 0) * 8;
						if (px < clipRight && px + pixelW[frame] >= clipLeft && py <= clipBottom && py + pixelH[frame] >= clipTop) {
							// The highlight countdown sits in the top two bits: setCellHighlight
							// sets it to 3, so the brick shows white for three draws and then
							// draws normally.
							if ((cells[layer][i] & 0xc0000000) == 0) {
								brickSheets[layer].drawFrame(g, px, py, frame, 0);
							} else {
								// Highlighted brick: flash white and count the highlight down.
								g.setColor(16777215);
								g.fillRect(px, py, cellW[frame] * 8, cellH[frame] * 8);
								int blink = (cells[layer][i] & 0xc0000000) >>> 30;
								blink--;
								cells[layer][i] = cells[layer][i] & 0x3fffffff | blink << 30;
							}
						}
					}
				}
			}
			x += 2;
			y -= 2;
		}
	}

	private static void loadOutroSheet() {
		GameView.startProgress(0, 0, 1);
		if (outroSheet == null) {
			try {
				ResourceManager res;
				// A load failure leaves outroSheet null, and paint() then centres the text alone.
				outroSheet = (res = ResourceManager.load("/outro", null, null, 1)).getBundle(0);
				resources[14] = res.getObject(1);
			} catch (IOException skip) {}
		}
		GameView.resetFrame();
	}

	private static void loadMapSheet() throws IOException {
		if (mapSheet == null) {
			ResourceManager res;
			mapSheet = (res = ResourceManager.load("/map", null, null, 1)).getBundle(0);
			dotSheet = res.getBundle(8);
		}
	}

	private static void loadWorld(int world) throws IOException {
		// The previous world is dropped and collected before loading, so two worlds are never held
		// at once.
		if (loadedWorld != world) {
			if (loadedWorld >= 0) {
				unloadWorld();
				System.gc();
			}
			ResourceManager res;
			tileSheet = (res = ResourceManager.load(new StringBuffer().append("/w").append(world).toString(), null, null, 1)).getBundle(0);
			pieceSheet = res.getBundle(1);
			// resources[13] is the world's music.
			resources[13] = res.getObject(2);
		}
		loadedWorld = world;
	}

	/** Drop the world-scoped sheets. */
	public static final void unloadWorld() {
		tileSheet = null;
		pieceSheet = null;
		if (resources != null) {
			resources[13] = null;
		}
		loadedWorld = -1;
	}

	/** Create the sprite pools and load the shared and world-scoped resources. */
	private static void loadStage(int world) throws IOException {
		// Drops the unit sheets so the old world's images can be collected.
		if (units != null) {
			for (int i = 0; i < units.length; i++) {
				units[i].setSheet(null);
			}
		}
		activeSprites.setSize(0);
		System.gc();
		// The pools are created once and reused for every level.
		if (paddle == null) {
			paddle = new Paddle();
		}
		if (balls == null) {
			balls = new Ball[4];
			for (int i = 0; i < balls.length; i++) {
				balls[i] = new Ball();
			}
		}
		if (units == null) {
			units = new AnimatedSprite[3];
			for (int i = 0; i < units.length; i++) {
				units[i] = new AnimatedSprite();
			}
		}
		if (particles == null) {
			particles = new AnimatedSprite[16];
			for (int i = 0; i < particles.length; i++) {
				particles[i] = new AnimatedSprite();
			}
		}
		if (fallers == null) {
			fallers = new AnimatedSprite[4];
			for (int i = 0; i < fallers.length; i++) {
				fallers[i] = new AnimatedSprite(rewardSheet);
			}
		}
		if (noShorts == null) {
			noShorts = new short[0];
		}
		if (noBytes == null) {
			noBytes = new byte[0];
		}
		if (cameraFocus == null) {
			cameraFocus = new Sprite();
		}
		GameView.startProgress(0, 0, 3);
		// The /game bundle loads only while Ball.sheet is null; resources 0..12 are objects 20..32
		// of that bundle.
		if (Ball.sheet == null) {
			ResourceManager res;
			mapSheet = (res = ResourceManager.load("/game", null, null, 1)).getBundle(0);
			dotSheet = res.getBundle(8);
			unitRing = res.getBundle(2);
			heroSheet = res.getBundle(3);
			moverSheet = res.getBundle(5);
			sparkSheet = res.getBundle(6);
			debrisSheet = res.getBundle(7);
			Ball.setFrames(res.getBundle(1));
			if (resources == null) {
				resources = new Object[15];
			}
			for (int i = 0; i < 13; i++) {
				resources[i] = res.getObject(20 + i);
			}
			if (Menu.cursorData == null) {
				Menu.cursorData = resources[0];
			}
		}
		// Repainting between loads lets the progress display update.
		GameView.serviceRepaint();
		loadMapSheet();
		GameView.serviceRepaint();
		loadWorld(world);
		GameView.resetFrame();
	}

	public final int getHeight() {
		// Scene size in fixed units, including the board margin.
		return bottomEdgeFixed;
	}

	public final int getWidth() {
		return rightEdgeFixed;
	}

	/** Show a text id as the tooltip. */
	public static final void showHint(int msg, boolean timed) {
		keyArgs[0] = (short) msg;
		setHint(keyArgs, timed);
		// Overrides the half height that setHint set, using the real height of this text.
		hintHalfHeight = TextRenderer.textHeight(msg, true) >> 1;
	}

	public static final void setHint(Object text, boolean timed) {
		hintText = text;
		// Timed hints get deadline 0, meaning the 2-second timer starts on the next play update;
		// untimed hints get -1.
		hintDeadline = timed ? 0L : -1L;
		hintHalfHeight = TextRenderer.metrics[0] >> 1;
	}

	/**
	 * Find which unbroken brick of a layer contains a cell position.
	 * @return brick index, or -1 when none
	 */
	public static final int findCellIndex(int layer, int x, int y) {
		// The layer mask answers a miss without scanning. The scan then checks only bricks whose
		// origin is at most four cells left of and above the position.
		if (isBitSet(layerOccupancy[layer], x, y)) {
			int minY = y - 4;
			int minX = x - 4;
			for (int i = 0; i < cells[layer].length; i++) {
				int cy;
				if ((cells[layer][i] & 0x1000000) == 0 && (cy = (cells[layer][i] & 0xff) >>> 0) <= y && cy >= minY) {
					int cx = (cells[layer][i] & 0xff00) >>> 8;
					if (x >= cx && cx >= minX) {
						int frame = (cells[layer][i] & 0xff0000) >>> 16;
						// For example, a 3x1 brick at column 10, row 4 contains x 10..12 at y 4.
						if (x < cx + cellW[frame] && y < cy + cellH[frame]) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Find the topmost breakable brick at a cell position.
	 * @return layer << 16 | index, or -1 when none can be hit
	 */
	public static final int pickCell(int x, int y, boolean mark) {
		// Layers are scanned from the top, so the first breakable, uncovered brick found wins.
		for (int layer = layerCount - 1; layer >= 0; layer--) {
			int idx;
			if ((idx = findCellIndex(layer, x, y)) >= 0) {
				int cell = layer << 16 | idx;
				// Unbreakable bricks, and bricks overlapped by a brick on the layer above, are not
				// returned.
				if ((cells[layer][idx] & 0x8000000) == 0 && !isCoveredFromAbove(layer, idx)) {
					return cell;
				}
				// When marking, a blocking brick is highlighted and raises reward-screen bit
				// 0x20000 (covered) or 0x100000 (unbreakable); the search then goes on through the
				// lower layers.
				if (mark) {
					setCellHighlight(cell, true);
					hoverCell = cell;
					if ((cells[layer][idx] & 0x8000000) == 0) {
						pendingBits |= 0x20000;
					} else {
						pendingBits |= 0x100000;
					}
				}
			}
		}
		return -1;
	}

	public static final void setCellHighlight(int cell, boolean on) {
		// cell is packed as layer << 16 | index, the form pickCell returns.
		int layer = cell >> 16;
		int idx = cell & 0xffff;
		if (on) {
			cells[layer][idx] = cells[layer][idx] & 0x3fffffff | 0xc0000000;
			return;
		}
		cells[layer][idx] &= 0x3fffffff;
	}

	/** Break the brick at a cell position, if any. */
	public static final boolean hitCellAt(int x, int y) {
		int cell;
		if ((cell = pickCell(x, y, true)) != -1) {
			// The reward kind is rolled from 1..16 with spawnChance.
			destroyCell(cell >> 16, cell & 0xffff, pickRandomKind(spawnChance, 1, 16));
			return true;
		}
		return false;
	}

	public static final void destroyCell(int layer, int idx, int kind) {
		// Every break is counted, including those from the clear sweep.
		placedCount++;
		cells[layer][idx] |= 0x1000000;
		int frame = (cells[layer][idx] & 0xff0000) >>> 16;
		int col = (cells[layer][idx] & 0xff00) >>> 8;
		int row = (cells[layer][idx] & 0xff) >>> 0;
		// Occupancy must be cleared before traceRay or pickCell run again, or they would still see
		// the brick.
		clearOccupied(frame, layer, col, row);
		int px = toPixelX(col);
		int py = toPixelY(row);
		Sprite faller;
		// At most one reward drops every 50 frames; kind 0 or a full pool drops nothing.
		if (frameCounter >= nextSpawnTime && (faller = spawnFaller(kind)) != null) {
			int w = faller.getWidth();
			// The reward is centred on the brick and then clamped into the board horizontally.
			int x = px + (cellW[frame] * TILE_SIZE >> 1) - (w >> 1);
			int y = py + (cellH[frame] * TILE_SIZE >> 1) - (faller.getHeight() >> 1);
			if (x < playBounds[0][0]) {
				x = playBounds[0][0];
			} else {
				int maxX = playBounds[0][1] - w;
				if (x > maxX) {
					x = maxX;
				}
			}
			faller.setPosition(x, y);
			activeSprites.addElement(faller);
			nextSpawnTime = frameCounter + 50;
		}
		spawnParticle(px + (cellW[frame] * TILE_SIZE >> 1), py + (cellH[frame] * TILE_SIZE >> 1), 0, 0, 22, 0);
	}

	/** True if enough particles are free to break this brick. */
	public static final boolean canDestroyCell(int layer, int idx) {
		int frame = (cells[layer][idx] & 0xff0000) >>> 16;
		// One free particle is needed per cell the brick covers; for example, a 3x2 brick needs 6.
		if (cellW[frame] * cellH[frame] <= particles.length - particleCount) {
			return true;
		}
		return false;
	}

	/** True if any brick on the next layer up overlaps this brick. */
	public static final boolean isCoveredFromAbove(int layer, int idx) {
		// Only the next layer up is checked, so the top layer is never covered.
		layer++;
		if (layer < layerCount) {
			int cell;
			int frame = ((cell = cells[layer - 1][idx]) & 0xff0000) >>> 16;
			int col = (cell & 0xff00) >>> 8;
			int row;
			int rowEnd = (row = (cell & 0xff) >>> 0) + cellH[frame];
			// Footprint of the brick in occupancy rows; for example, a 3-wide brick at column 5
			// sets bits 58..56 (columns 5..7).
			long mask = rowMasks[frame] >>> col;
			for (int r = row; r < rowEnd; r++) {
				if ((layerOccupancy[layer][r] & mask) != 0L) {
					return true;
				}
			}
		}
		return false;
	}

	/** Load the brick sheets for a palette triple and derive per-frame sizes. */
	public static final void loadPalette(byte first, byte second, byte third) throws IOException {
		if (brickSheets == null || paletteKey[0] != first || paletteKey[1] != second || paletteKey[2] != third) {
			if (paletteKey == null) {
				paletteKey = new byte[3];
			}
			paletteKey[0] = first;
			paletteKey[1] = second;
			paletteKey[2] = third;
			ResourceManager res = ResourceManager.load("/pal", null, paletteKey, 0);
			// Palette i colours brick sheet i, which draws layer i.
			byte[][] palettes = new byte[paletteKey.length][];
			for (int i = 0; i < paletteKey.length; i++) {
				palettes[i] = res.getBytes(paletteKey[i]);
			}
			brickSheets = new SpriteSheet[paletteKey.length];
			brickSheets[0] = SpriteSheet.loadFromResource("/bricks.s2", palettes);
			for (int i = 1; i < paletteKey.length; i++) {
				brickSheets[i] = brickSheets[0].getSubSet(i);
			}
			int frames;
			// frameCount + 1 entries, so frame ids up to frameCount index directly.
			cellW = new byte[frames = brickSheets[0].frameCount + 1];
			cellH = new byte[frames];
			pixelW = new byte[frames];
			pixelH = new byte[frames];
			rowMasks = new long[frames];
			for (int f = 0; f < frames; f++) {
				short[] bounds = brickSheets[0].getFrameRect(f);
				pixelW[f] = (byte) bounds[2];
				pixelH[f] = (byte) bounds[3];
				// Sizes in cells round down, so a 20-pixel frame counts as 2 cells.
				cellW[f] = (byte) (bounds[2] / 8);
				cellH[f] = (byte) (bounds[3] / 8);
				// One bit per column, leftmost column in the top bit.
				rowMasks[f] = Long.MIN_VALUE;
				// For example, width 3 gives 0xE000000000000000.
				for (int i = 1; i < cellW[f]; i++) {
					rowMasks[f] = rowMasks[f] >>> 1 | 0x8000000000000000L;
				}
			}
		}
	}

	public static final void loadBackdrop(int id) throws IOException {
		if (backdrop == null || id != backdropId) {
			InputStream stream = ResourceManager.openEntry("/back", id, false);
			// The buffer grows only when it is too small; otherwise it is reused.
			if (backdrop == null || backdrop.length < ResourceManager.entrySize) {
				backdrop = new byte[ResourceManager.entrySize];
			}
			ResourceManager.readFully(stream, backdrop, 0, ResourceManager.entrySize);
			stream.close();
			backdropLength = ResourceManager.entrySize;
			backdropWidth = backdrop[0] * 16;
		}
		// The backdrop is centred over the board; for example, a 160-pixel board and a 12-tile
		// (192-pixel) backdrop give offset -16.
		backdropOffsetX = mapPxW - backdropWidth >> 1;
		backdropOffsetY = 0;
	}

	private static int stageForLevel(int level) {
		// Four worlds of six levels each: levels 0..5 map to world 0, 6..11 to world 1, and so on.
		return level * 4 / 24;
	}

	private static int backdropForLevel(int level) {
		// Three backdrops per world, cycling by level; for example, level 7 is world 1, variant 1,
		// backdrop 4.
		int variant = level % 3;
		return 3 * stageForLevel(level) + variant;
	}

	/** Load a level, rebuild the occupancy maps and place its units. */
	public static final void startLevel(int level) {
		int world = stageForLevel(level);
		int backdropIndex = backdropForLevel(level);
		// Each world uses palettes base+1..base+3, one per layer; for example, world 1 uses 4, 5
		// and 6.
		int paletteBase = world * 3;
		try {
			loadStage(world);
			music = isBossLevel(level) ? resources[12] : resources[13];
			// The palette must load before the level, because loadLevel reads brickSheets and the
			// frame sizes.
			loadPalette((byte) (paletteBase + 1), (byte) (paletteBase + 2), (byte) (paletteBase + 3));
			InputStream stream;
			loadLevel(stream = ResourceManager.openEntry("/lvls", level, true));
			stream.close();
			loadBackdrop(backdropIndex);
		} catch (IOException e) {
			// Load failures surface here as unchecked exceptions.
			throw new RuntimeException(e.toString());
		}
		// Occupancy is rebuilt from scratch from every loaded brick.
		rowOccupancy = new long[mapRows];
		for (int i = 0; i < rowOccupancy.length; i++) {
			rowOccupancy[i] = 0L;
		}
		layerOccupancy = new long[layerCount][mapRows];
		for (int layer = 0; layer < layerCount; layer++) {
			for (int r = 0; r < layerOccupancy[layer].length; r++) {
				layerOccupancy[layer][r] = 0L;
			}
		}
		for (int layer = 0; layer < layerCount; layer++) {
			for (int i = 0; i < cells[layer].length; i++) {
				markOccupied((cells[layer][i] & 0xff0000) >>> 16, layer, (cells[layer][i] & 0xff00) >>> 8, (cells[layer][i] & 0xff) >>> 0);
			}
		}
		levelIndex = level;
		// Resets flags 65536 and 32768 for this level; the spawn loop below may change them, and
		// action 1 turns them into reward-screen bits.
		currentScene.replaceFlags(65536, 32768);
		int slot = 0;
		for (int i = 0; i < spawns.length; i++) {
			int col = (spawns[i] & 0xff00) >>> 8;
			int row = (spawns[i] & 0xff) >>> 0;
			int type = (spawns[i] & 0xff0000) >>> 16;
			int px = 1 + col * 8;
			int py = 5 + row * 8;
			// Type 1 is a kind-19 unit standing at its cell.
			if (type == 1) {
				units[slot].setSheet(pieceSheet);
				units[slot].kind = 19;
				units[slot].resetFlags();
				units[slot].setPosition(Sprite.toFixed(px), Sprite.toFixed(py));
				units[slot].setFrameFromSheet(3, false, false);
				units[slot].setFlag(4, true);
				if (currentScene.hasFlags(65536)) {
					// The flag stays only while every row under the unit is fully occupied.
					int cols = units[slot].getContentWidth() / 8;
					long mask = 0L;
					for (int c = 0; c < cols; c++) {
						mask = 0x8000000000000000L | mask >>> 1;
					}
					long shifted = mask >>> col;
					// The test runs through the row just below the unit, so it also requires the
					// row the unit rests on.
					int lastRow = row + units[slot].getContentHeight() / 8;
					for (int r = row; r <= lastRow; r++) {
						if ((rowOccupancy[r] & shifted) != shifted) {
							currentScene.setFlag(65536, false);
							break;
						}
					}
				}
				slot++;
			} else if (type == 2) {
				units[slot].setSheet(moverSheet);
				units[slot].kind = 20;
				units[slot].resetFlags();
				sweptRow = row + units[slot].getContentHeight() / 8;
				while (!isBitSet(rowOccupancy, col, sweptRow)) {
					sweptRow++;
				}
				units[slot].setAnchored(Sprite.toFixed(px), toPixelY(sweptRow), 32, true);
				units[slot].setFrameFromSheet(0, true, false);
				units[slot].setFlag(4, true);
				// Its first action comes in 20..30 frames.
				nextBounceIn = Sprite.randomInt(20, 30);
				currentScene.setFlag(32768, true);
				slot++;
			}
		}
		beginLevel();
	}

	private static void setLevelSize(int cols, int rows) {
		mapPxW = cols * 8;
		mapPxH = rows * 8;
		mapFixW = Sprite.toFixed(mapPxW);
		mapFixH = Sprite.toFixed(mapPxH);
		// Right edge = board + 1-pixel left offset + 5-pixel margin; bottom = board + 5-pixel top
		// offset.
		rightEdgePx = mapPxW + 1 + 5;
		bottomEdgePx = mapPxH + 5 + 0;
		rightEdgeFixed = Sprite.toFixed(rightEdgePx);
		bottomEdgeFixed = Sprite.toFixed(bottomEdgePx);
		playBounds[0][0] = OFFSET_X;
		playBounds[0][1] = OFFSET_X + mapFixW;
		playBounds[1][0] = OFFSET_Y;
		playBounds[1][1] = OFFSET_Y + mapFixH;
		floorY = bottomEdgePx < GameView.screenH ? Sprite.toFixed(GameView.viewBottom) : playBounds[1][1];
	}

	/** Parse a level entry: size, layer count, unit spawns and brick layers. */
	public static final void loadLevel(InputStream stream) throws IOException {
		// Entry format: cols, rows, layers + 1, spawn count, the spawn triples, then per layer a
		// count and its brick triples. Each triple is a head byte (top 3 bits flags, low 5 bits
		// type or frame), a column and a row.
		mapCols = ResourceManager.readByte(stream);
		mapRows = ResourceManager.readByte(stream);
		setLevelSize(mapCols, mapRows);
		// The stored layer count is one more than the number of brick layers.
		layerCount = ResourceManager.readByte(stream) - 1;
		short spawnCount;
		spawns = new int[spawnCount = ResourceManager.readByte(stream)];
		unitCount = 0;
		for (int i = 0; i < spawnCount; i++) {
			short head;
			int flags = (head = ResourceManager.readByte(stream)) & 0xe0;
			int type = head & 0x1f;
			short col = ResourceManager.readByte(stream);
			short row = ResourceManager.readByte(stream);
			spawns[i] = flags << 24 | type << 16 | col << 8 | row << 0;
			unitCount++;
		}
		openCount = 0;
		placedCount = 0;
		// Frame ids listed in frame data 0 of the brick sheet are unbreakable.
		byte[] solidFrames = brickSheets[0].frameData[0];
		cells = new int[layerCount][];
		for (int layer = 0; layer < layerCount; layer++) {
			short n = ResourceManager.readByte(stream);
			cells[layer] = new int[n];
			for (int i = 0; i < n; i++) {
				short head;
				int flags = (head = ResourceManager.readByte(stream)) & 0xe0;
				int frame = head & 0x1f;
				short col = ResourceManager.readByte(stream);
				short row = ResourceManager.readByte(stream);
				cells[layer][i] = flags << 24 | frame << 16 | col << 8 | row << 0;
				for (int s = 0; s < solidFrames.length; s++) {
					if (solidFrames[s] == frame) {
						cells[layer][i] |= 0x8000000;
						break;
					}
				}
				// openCount counts only breakable bricks.
				if ((cells[layer][i] & 0x8000000) == 0) {
					openCount++;
				}
			}
		}
	}

	/**
	 * Marks every pooled sprite as free; the caller clears activeSprites.
	 */
	private static void resetSprites() {
		for (int i = 0; i < balls.length; i++) {
			balls[i].setFlag(2, true);
		}
		particleCount = 0;
		for (int i = 0; i < particles.length; i++) {
			particles[i].setFlag(2, true);
		}
		popMax = -1;
		for (int i = 0; i < popLife.length; i++) {
			popLife[i] = 0;
		}
		for (int i = 0; i < fallers.length; i++) {
			fallers[i].setFlag(2, true);
		}
		for (int i = 0; i < units.length; i++) {
			units[i].setFlag(2, true);
		}
		attacker = null;
		paddle.setFlag(2, true);
	}

	/** Put the loaded level's units and the paddle into play and schedule the serve. */
	public static final void beginLevel() {
		currentScene.setFlag(131072, false);
		resetRound();
		activeSprites.setSize(0);
		resetSprites();
		for (int i = 0; i < unitCount; i++) {
			// Units become visible (flag 2 off) and carry flag 8, which the clear check waits on.
			units[i].replaceFlags(8, 3);
			activeSprites.addElement(units[i]);
		}
		paddle.resetFlags();
		activeSprites.addElement(paddle);
		GameView.clampCamera = true;
		GameView.target = null;
		setLevelLabel(levelIndex);
		// The level title shows as a timed hint, and the serve follows 2.5 s later via action 1.
		setHint(titleText, true);
		runTime = 0;
		GameView.centerOn(currentScene, 17);
		hideSprites();
		scheduleAction(1, 2500);
		phase = 1;
	}

	private static void setLevelLabel(int level) {
		TextRenderer.release(titleText);
		// The label is text 21 followed by the 1-based level number.
		titleText = TextRenderer.appendId(21, titleText, 0);
		titleText = TextRenderer.appendNumber(level + 1, 0, titleText, TextRenderer.END + 1);
	}

	/** Format a time in 1/16 s units as minutes:seconds:ticks, or "-" when unset. */
	private static Object formatTime(int time, Object buf) {
		// The old buffer is released first, so callers must store the returned text back.
		TextRenderer.release(buf);
		Object text;
		if (time > 0) {
			int seconds;
			// For example, 1000 gives 62 s, so minutes 1, seconds 2 and ticks 8; the text is built
			// inside out, minutes first.
			int minutes = (seconds = time / 16) / 60;
			int secs = seconds % 60;
			text = TextRenderer.appendNumber(time % 16, 2, TextRenderer.appendChar(':', TextRenderer.appendNumber(secs, 2,
					TextRenderer.appendChar(':', TextRenderer.appendNumber(minutes, 0, buf, 0), TextRenderer.END), TextRenderer.END), TextRenderer.END), TextRenderer.END);
		} else {
			text = TextRenderer.appendChar('-', buf, 0);
		}
		return text;
	}

	/** Switch to the level map. */
	public static final void showLevelMap() {
		boolean noSave = !currentScene.hasFlags(1048576);
		// Boss levels only switch the music; other levels first load their world's sheets, so the
		// music slot matches.
		if (isBossLevel(selectedLevel)) {
			music = resources[12];
		} else {
			int world;
			if ((world = stageForLevel(selectedLevel)) != loadedWorld) {
				try {
					loadStage(world);
				} catch (IOException e) {
					throw new RuntimeException(e.toString());
				}
			}
			music = resources[13];
		}
		if (noSave) {
			bestTimeText = formatTime(levelScores[selectedLevel], bestTimeText);
		}
		hintText = null;
		// Drops any pending action, which would otherwise fire on the map.
		pendingAction = 0;
		phase = 0;
	}

	/** Move on after a cleared level: next level, outro after the last one. */
	public static final void advanceLevel() {
		if (currentScene.hasFlags(1048576)) {
			// Finishing level 23 in story mode resets the saved story to level 0 with 3 lives and
			// plays the outro.
			if (levelIndex == 23) {
				GameView.runTransition(true);
				GameView.resetTransition();
				GameView.target = null;
				currentScene.setFlag(2097152, true);
				saveProgress(0, 3);
				loadOutroSheet();
				music = resources[14];
				phase = 3;
				return;
			}
			GameView.runTransition(false);
			saveProgress(levelIndex + 1, lives);
			// In GameView.demoMode, play stops once level 3 is unlocked.
			if (GameView.demoMode && unlockedLevel >= 3) {
				dismissToast();
				return;
			}
			selectedLevel = unlockedLevel;
			setLevelLabel(selectedLevel);
			GameView.resetTransition();
			showLevelMap();
			return;
		}
		GameView.runTransition(false);
		GameView.resetTransition();
		showLevelMap();
	}

	public static final void markOccupied(int frame, int layer, int col, int row) {
		int colEnd = col + cellW[frame];
		int rowEnd = row + cellH[frame];
		for (int r = row; r < rowEnd; r++) {
			for (int c = col; c < colEnd; c++) {
				// Both the combined mask and the per-layer mask get every covered cell.
				setBit(rowOccupancy, c, r);
				setBit(layerOccupancy[layer], c, r);
			}
		}
	}

	public static final void clearOccupied(int frame, int layer, int col, int row) {
		int colEnd = col + cellW[frame];
		int rowEnd = row + cellH[frame];
		for (int r = row; r < rowEnd; r++) {
			for (int c = col; c < colEnd; c++) {
				clearBit(layerOccupancy[layer], c, r);
			}
			// The combined row is rebuilt from all layers, since another layer may still cover the
			// same cells.
			rowOccupancy[r] = 0L;
			for (int l = 0; l < layerCount; l++) {
				rowOccupancy[r] |= layerOccupancy[l][r];
			}
		}
	}

	public static final void setBit(long[] rows, int col, int row) {
		// Column c is bit 63 - c; col must be 0..63 and row must be inside the array, and neither
		// is checked here.
		rows[row] |= Long.MIN_VALUE >>> col;
	}

	public static final void clearBit(long[] rows, int col, int row) {
		rows[row] &= ~(Long.MIN_VALUE >>> col);
	}

	public static final boolean isBitSet(long[] rows, int col, int row) {
		// Positions outside the board count as empty.
		if (col >= 0 && col < mapCols && row >= 0 && row < mapRows && (rows[row] & Long.MIN_VALUE >>> col) != 0L) {
			return true;
		}
		return false;
	}

	public static final int toCellX(int px) {
		// Integer division turns a fixed-point x into a column; for example, OFFSET_X plus 2.5
		// cells gives column 2.
		return (px - OFFSET_X) / TILE_SIZE;
	}

	public static final int toCellY(int py) {
		return (py - OFFSET_Y) / TILE_SIZE;
	}

	public static final int toPixelX(int cx) {
		return cx * TILE_SIZE + OFFSET_X;
	}

	public static final int toPixelY(int cy) {
		return cy * TILE_SIZE + OFFSET_Y;
	}

	/** Where the segment crosses the top edge of a cell row, or null. */
	private static int[] crossRow(int x1, int y1, int x2, int y2, int row) {
		// The y and x arguments are swapped so interpolateY solves along y, and the result is
		// swapped back to (x, y).
		if (Sprite.interpolateY(y1, x1, y2, x2, toPixelY(row), hitA)) {
			int swap = hitA[0];
			hitA[0] = hitA[1];
			hitA[1] = swap;
			return hitA;
		}
		return null;
	}

	/** Where the segment crosses the left edge of a cell column, or null. */
	private static int[] crossColumn(int x1, int y1, int x2, int y2, int col) {
		if (Sprite.interpolateY(x1, y1, x2, y2, toPixelX(col), hitB)) {
			return hitB;
		}
		return null;
	}

	/**
	 * Walk the grid lines crossed by a segment and stop at the first occupied cell.
	 * On a hit, hitCellX/Y, hitX/Y and hitEdge describe it.
	 */
	public static final boolean traceRay(int x1, int y1, int x2, int y2) {
		int[] colHit = null;
		int[] rowHit = null;
		// Start and end cells of the segment; the loop steps one grid line at a time from the
		// start cell.
		int col = toCellX(x1);
		int row = toCellY(y1);
		int endCol = toCellX(x2);
		int endRow = toCellY(y2);
		while (true) {
			// The next column line and the next row line in the direction of travel are each
			// computed once and kept until crossed.
			if (colHit == null && col != endCol) {
				colHit = crossColumn(x1, y1, x2, y2, x1 < x2 ? col + 1 : col);
			}
			if (rowHit == null && row != endRow) {
				rowHit = crossRow(x1, y1, x2, y2, y1 < y2 ? row + 1 : row);
			}
			boolean vertical;
			int[] hit;
			boolean corner;
			if (colHit != null && rowHit != null) {
				// Takes whichever crossing comes first along x; it is a corner when both crossings
				// share the same x or the same y.
				hit = (vertical = x1 < x2 ? colHit[0] < rowHit[0] : colHit[0] > rowHit[0]) ? colHit : rowHit;
				corner = !(colHit[0] != rowHit[0] && colHit[1] != rowHit[1]);
			} else {
				if (vertical = colHit != null) {
					hit = colHit;
				} else {
					hit = rowHit;
				}
				corner = false;
			}
			if (hit == null) {
				return false;
			}
			boolean past;
			// A crossing beyond the end point ends the walk with no hit.
			if (!(past = x1 < x2 ? hit[0] > x2 : hit[0] < x2)) {
				past = y1 < y2 ? hit[1] > y2 : hit[1] < y2;
			}
			if (past) {
				return false;
			}
			if (vertical) {
				// The cell entered: across a column line, the column steps by one and the row
				// comes from the crossing's y; across a row line, the reverse.
				hitCellX = x1 < x2 ? col + 1 : col - 1;
				hitCellY = toCellY(hit[1]);
			} else {
				hitCellX = toCellX(hit[0]);
				hitCellY = y1 < y2 ? row + 1 : row - 1;
			}
			if (isBitSet(rowOccupancy, hitCellX, hitCellY)) {
				hitX = hit[0];
				hitY = hit[1];
				hitEdge = corner ? -1 : vertical ? x1 < x2 ? 0 : 2 : y1 < y2 ? 1 : 3;
				return true;
			}
			// The cell is empty, so the walk steps past the line just crossed and computes its
			// successor on the next pass.
			if (vertical) {
				colHit = null;
				col += x1 < x2 ? 1 : -1;
				continue;
			}
			rowHit = null;
			row += y1 < y2 ? 1 : -1;
		}
	}

	/** Take a free faller from the pool for a reward kind. */
	public static final Sprite spawnFaller(int kind) {
		// Valid kinds are 1 up to the number of reward frames, and frame kind-1 is used; null when
		// the kind is out of range or all four fallers are busy.
		if (kind > 0 && kind <= rewardSheet.frameData.length) {
			AnimatedSprite faller = null;
			for (int s = 0; s < fallers.length; s++) {
				if (fallers[s].hasFlags(2)) {
					faller = fallers[s];
					break;
				}
			}
			if (faller != null) {
				faller.resetFlags();
				// Flag 16 marks the sprite as a reward for hideSprites.
				faller.setFlag(16, true);
				faller.kind = (byte) kind;
				faller.velocity[0] = 0;
				faller.velocity[1] = 0;
				faller.setFrameFromSheet(kind - 1, true, false);
				return faller;
			}
			return null;
		}
		return null;
	}

	/**
	 * Roll whether a reward drops and pick one in [kindMin, kindMax],
	 * skipping kinds that would have no effect right now.
	 * @return the reward kind, or 0 for none
	 */
	public static final int pickRandomKind(int chance, int kindMin, int kindMax) {
		int kind = 0;
		// With chance 64, a drop happens only on rolls below 64.
		if (Sprite.randomInt(0, 255) < chance) {
			while (kind == 0) {
				// A single-kind range is taken without the checks below.
				if (kindMin == kindMax) {
					kind = kindMin;
					continue;
				}
				// A kind is accepted when it differs from lastPicked and would change something
				// now: for example, no kind 1 while paddle flag 2048 is on, no extra life at 5
				// lives, and no speed change past 1350 or 2550.
				if ((kind = Sprite.randomInt(kindMin, kindMax)) != lastPicked && (kind != 1 || !paddle.hasFlags(2048)) && (kind != 2 || paddle.segments != 2)
						&& (kind != 5 || !currentScene.hasFlags(8192)) && (kind != 7 || lives < 5) && (kind != 8 || Ball.speed != 1350)
						&& (kind != 9 || paddle.speedLevel != Paddle.SPEEDS.length - 1) && (kind != 11 || !paddle.hasFlags(128)) && (kind != 12 || paddle.segments != 0)
						&& (kind != 16 || paddle.speedLevel != 0) && (kind != 15 || Ball.speed != 2550)
						&& (kind != 10 || paddle.segments < 1 || paddle.speedLevel < 1 || paddle.hasFlags(256) || Ball.speed > 1950)) {
					continue;
				}
				// A rejected end kind shrinks the range; for example, kind 16 rejected at speed
				// level 0 leaves 1..15. A rejected kind in the middle is simply rolled again.
				if (kind == kindMin) {
					kindMin++;
				} else if (kind == kindMax) {
					kindMax--;
				}
				kind = 0;
			}
			lastPicked = kind;
		}
		return kind;
	}

	/** Apply a caught reward and show its hint. */
	public static final void applyUpgrade(int kind) {
		if (kind == 1) {
			paddle.setFlag(2048, true);
		} else if (kind == 2) {
			if (paddle.segments < 2) {
				paddle.setSegmentsAndSpeed(paddle.segments + 1, paddle.speedLevel);
			}
		} else if (kind == 3) {
			pairBalls();
		} else if (kind == 4) {
			flashTicks++;
			requestSound(7);
		} else if (kind == 5) {
			currentScene.setFlag(8192, true);
		} else if (kind == 6) {
			bonusCount++;
		} else if (kind == 7) {
			lives++;
		} else if (kind == 8) {
			// Speed stays within 1350..2550 in steps of 600 around the 1950 start, and live balls
			// are rescaled to the new speed.
			Ball.speed -= 600;
			if (Ball.speed < 1350) {
				Ball.speed = 1350;
			}
			for (int i = 0; i < balls.length; i++) {
				if (!balls[i].hasFlags(2)) {
					Sprite.normalizeVector(balls[i].velocity, Ball.speed);
				}
			}
		} else if (kind == 9) {
			if (paddle.speedLevel < Paddle.SPEEDS.length) {
				paddle.setSegmentsAndSpeed(paddle.segments, paddle.speedLevel + 1);
			}
		} else if (kind == 10) {
			// Kind 10 restores at least one segment and speed level 1, clears flag 256, and caps
			// ball speed at 1950.
			paddle.setSegmentsAndSpeed(paddle.segments < 1 ? 1 : paddle.segments, paddle.speedLevel < 1 ? 1 : paddle.speedLevel);
			paddle.setFlag(256, false);
			if (Ball.speed > 1950) {
				Ball.speed = 1950;
			}
		} else if (kind == 11) {
			paddle.setFlag(128, true);
		} else if (kind == 12) {
			if (paddle.segments > 0) {
				paddle.setSegmentsAndSpeed(paddle.segments - 1, paddle.speedLevel);
			}
		} else if (kind == 13) {
			paddle.toggleFlag(256);
		} else if (kind == 15) {
			Ball.speed += 600;
			if (Ball.speed > 2550) {
				Ball.speed = 2550;
			}
			for (int i = 0; i < balls.length; i++) {
				if (!balls[i].hasFlags(2)) {
					Sprite.normalizeVector(balls[i].velocity, Ball.speed);
				}
			}
		} else if (kind == 16) {
			if (paddle.speedLevel > 0) {
				paddle.setSegmentsAndSpeed(paddle.segments, paddle.speedLevel - 1);
			}
		} else {
			// Kind 14 removes every ball, which leads to action 2 on the next play update when no
			// other action is pending.
			if (kind != 14) {
				return;
			}
			paddle.heldBall = null;
			for (int i = 0; i < balls.length; i++) {
				balls[i].setFlag(2, true);
			}
		}
		// Hint texts 42..57 follow the order of the kinds.
		showHint((short) (42 + (kind - 1)), true);
	}

	public static final boolean isUpgradeId(int id) {
		// Kinds 1..11 use text 58 on the reward screen; the other kinds use text 59.
		if (id >= 1 && id <= 11) {
			return true;
		}
		return false;
	}

	/** Let fallers drop under gravity; flag their reward hint once they reach top speed. */
	private static void updateFallers() {
		for (int i = 0; i < fallers.length; i++) {
			if (!fallers[i].hasFlags(2)) {
				// A faller is removed once it is below floorY or has flag 256.
				if (fallers[i].getY() <= floorY && !fallers[i].hasFlags(256)) {
					// Flag 512 marks the attacker while it is still carried; it then moves through
					// its own update instead.
					if (!fallers[i].hasFlags(512)) {
						long vx = fallers[i].velocity[0];
						// Gravity 375 plus 200/256 damping per frame gives speeds from rest of
						// 292, 521, 700, and so on, toward about 1339. The step first drops below
						// 37 on the tenth frame (40, then 32), which sets bit kind-1 for the
						// reward screen.
						long vy = fallers[i].velocity[1] + 375L;
						long dx = vx * 200L >> 8;
						long dy;
						if ((dy = vy * 200L >> 8) - fallers[i].velocity[1] < 37L) {
							pendingBits |= 1 << fallers[i].kind - 1;
						}
						int[] pos = fallers[i].pos;
						pos[0] = (int) (pos[0] + dx);
						pos[1] = (int) (pos[1] + dy);
						fallers[i].velocity[0] = (int) dx;
						fallers[i].velocity[1] = (int) dy;
					} else {
						fallers[i].update();
					}
				} else {
					fallers[i].setFlag(2, true);
				}
			}
		}
	}

	/** Keep the carried attacker at the top of the carrying unit. */
	private static void alignAttacker(AnimatedSprite unit) {
		if (attacker != null) {
			int y = unit.pos[1];
			short[][] shape;
			// The frame shape's first point is used as the top when the frame has a shape.
			if ((shape = unit.sheet.getFrameShape(unit.getFrame())) != null) {
				y += Sprite.toFixed(shape[0][1]);
			}
			attacker.setAnchored(unit.getCenterX(), y, 3, false);
		}
	}

	private static void updateUnit(AnimatedSprite unit) {
		if (unit.kind == 19) {
			if (unit.hasFlags(64)) {
				int frame;
				// After each finished animation, the idle piece shows frame 4 or 5 when the random
				// roll lands on those values, and frame 3 otherwise.
				if ((frame = Sprite.randomInt(0, 20)) != 5 && frame != 4) {
					frame = 3;
				}
				unit.setFrameFromSheet(frame, false, false);
				return;
			}
		} else if (unit.kind == 20) {
			unit.lastPos[0] = unit.pos[0];
			unit.lastPos[1] = unit.pos[1];
			if (unit.usesFrameSet(4)) {
				// Falling off the board.
				long vx = unit.velocity[0];
				// A falling mover uses gravity 750 with the same 200/256 damping and disappears
				// once below GameView.mapY1.
				long vy = unit.velocity[1] + 750L;
				long dx = vx * 200L >> 8;
				long dy = vy * 200L >> 8;
				int[] pos = unit.pos;
				pos[0] = (int) (pos[0] + dx);
				pos[1] = (int) (pos[1] + dy);
				unit.velocity[0] = (int) dx;
				unit.velocity[1] = (int) dy;
				if (unit.getY() > GameView.mapY1) {
					unit.setFlag(2, true);
				}
				return;
			}
			unit.computeBox(unit.pos[0], unit.pos[1], bounceBox);
			int firstCol = toCellX(bounceBox[0]);
			int lastCol = toCellX(bounceBox[2]);
			boolean supported = false;
			// The unit is supported while any column under its box is occupied in sweptRow.
			for (int c = firstCol; c <= lastCol; c++) {
				if (isBitSet(rowOccupancy, c, sweptRow)) {
					supported = true;
					break;
				}
			}
			unit.setFlag(4, supported);
			if (!supported) {
				unit.setFrameFromSheet(4, true, false);
				// Losing support clears flag 8, so the unit stops holding back the level clear,
				// and the camera follows its fall.
				unit.setFlag(8, false);
				GameView.target = unit;
				return;
			}
			if (unit.usesFrameSet(3)) {
				alignAttacker(unit);
				// Flag 64 ends the carry animation: the attacker is released to fall (flag 512
				// off), and flag 256 makes the next action a walk.
				if (unit.hasFlags(64)) {
					attacker.setFlag(512, false);
					attacker = null;
					unit.setFrameFromSheet(0, true, false);
					unit.setFlag(256, true);
					return;
				}
				return;
			}
			// A side is blocked when the cell under that edge is empty or the edge is at the board
			// bound.
			boolean leftBlocked = !(isBitSet(rowOccupancy, firstCol, sweptRow) && bounceBox[0] > playBounds[0][0]);
			boolean rightBlocked = !(isBitSet(rowOccupancy, lastCol, sweptRow) && bounceBox[2] < playBounds[0][1]);
			nextBounceIn--;
			if (nextBounceIn <= 0) {
				nextBounceIn = Sprite.randomInt(10, 50);
				boolean spawn = true;
				// When the countdown expires, a unit that just dropped a reward (flag 256) walks
				// if a side is open; in every other case it lifts a new reward from kinds 12..16
				// and carries it on top.
				if (unit.hasFlags(256)) {
					if (!leftBlocked || !rightBlocked) {
						if (leftBlocked) {
							unit.flip = 2;
						} else if (rightBlocked) {
							unit.flip = 0;
						}
						unit.setFrameFromSheet(1, true, false);
						spawn = false;
					}
					unit.setFlag(256, false);
				}
				if (spawn) {
					attacker = spawnFaller(pickRandomKind(255, 12, 16));
					if (attacker != null) {
						unit.setFrameFromSheet(3, false, false);
						attacker.setFlag(512, true);
						activeSprites.addElement(attacker);
						alignAttacker(unit);
					}
				}
				return;
			}
			if (unit.usesFrameSet(1)) {
				// Walking into a blocked side stops the walk by forcing the next action at once.
				if (unit.flip == 0 && leftBlocked || unit.flip == 2 && rightBlocked) {
					nextBounceIn = 0;
					return;
				}
				// Moves 900 per frame, left for flip 0 and right for flip 2, clamped to the board.
				unit.pos[0] += unit.flip == 0 ? -900 : 900;
				unit.computeBox(unit.pos[0], unit.pos[1], bounceBox);
				if (bounceBox[0] < playBounds[0][0]) {
					unit.pos[0] -= bounceBox[0] - playBounds[0][0];
					return;
				}
				if (bounceBox[2] > playBounds[0][1]) {
					unit.pos[0] -= bounceBox[2] - playBounds[0][1];
					return;
				}
			}
			return;
		}
	}

	/** Take a free particle from the pool. */
	public static final AnimatedSprite spawnParticle(int x, int y, int vx, int vy, int kind, int time) {
		if (particleCount < particles.length) {
			AnimatedSprite particle = null;
			for (int i = 0; i < particles.length; i++) {
				if (particles[i].hasFlags(2)) {
					particle = particles[i];
					break;
				}
			}
			if (particle != null) {
				particleCount++;
				particle.kind = (byte) kind;
				particle.resetFlags();
				particle.setSheet(kind == 22 ? sparkSheet : debrisSheet);
				if (time > 0) {
					// A positive time delays the visible frames: EMPTY_FRAMES plays for time << 8
					// first, and updateParticles then starts frame 0.
					particle.setFrames(AnimatedSprite.EMPTY_FRAMES, time << 8, false);
				} else {
					particle.setFrameFromSheet(0, false, false);
				}
				// The particle is centred on (x, y).
				particle.setPosition(x - (particle.getWidth() >> 1), y - (particle.getHeight() >> 1));
				particle.velocity[0] = vx;
				particle.velocity[1] = vy;
				return particle;
			}
			return null;
		}
		return null;
	}

	private static void updateParticles() {
		int alive = 0;
		int i = 0;
		// Walks slots until it has seen particleCount live ones, so it relies on particleCount
		// matching the pool.
		while (alive < particleCount) {
			if (!particles[i].hasFlags(2)) {
				boolean keep = false;
				particles[i].update();
				// Flag 64 means the animation ended: a delayed particle starts its real frames,
				// and any other particle is freed.
				if (particles[i].hasFlags(64)) {
					if (particles[i].frames == AnimatedSprite.EMPTY_FRAMES) {
						particles[i].setFrameFromSheet(0, false, false);
						keep = true;
					}
				} else {
					keep = true;
					if (particles[i].kind == 22) {
						long vx = particles[i].velocity[0];
						// Sparks (kind 22) rise by 75 each frame with 200/256 damping.
						long vy = particles[i].velocity[1] + -75L;
						long dx = vx * 200L >> 8;
						long dy = vy * 200L >> 8;
						int[] pos = particles[i].pos;
						pos[0] = (int) (pos[0] + dx);
						pos[1] = (int) (pos[1] + dy);
						particles[i].velocity[0] = (int) dx;
						particles[i].velocity[1] = (int) dy;
					}
				}
				if (keep) {
					alive++;
				} else {
					particles[i].setFlag(2, true);
					particleCount--;
				}
			}
			i++;
		}
	}

	/** Start a popup dot in the first free slot. */
	public static final boolean spawnPopup(int x, int y, int vx, int vy) {
		for (int i = 0; i < 16; i++) {
			if (popLife[i] <= 128) {
				popX[i] = x;
				popY[i] = y;
				popVX[i] = (short) vx;
				popVY[i] = (short) vy;
				// Life starts at 300 and falls by 20..40 per frame, so a popup stays visible for
				// about five to nine frames.
				popLife[i] = 300;
				popFade[i] = (byte) Sprite.randomInt(20, 40);
				if (i > popMax) {
					popMax = i;
				}
				return true;
			}
		}
		return false;
	}

	private static void updatePopups() {
		for (int i = 0; i <= popMax; i++) {
			if (popLife[i] > 128) {
				// Velocity roughly halves each frame (130/256), with 450 added downward on y.
				popVX[i] = (short) (popVX[i] * 130 >> 8);
				popVY[i] = (short) ((popVY[i] + 450) * 130 >> 8);
				popX[i] += popVX[i];
				popY[i] += popVY[i];
				popLife[i] -= popFade[i];
				// popMax shrinks past trailing dead slots, so paint and update loop over fewer
				// slots.
				if (i == popMax) {
					while (popMax >= 0 && popLife[popMax] <= 128) {
						popMax--;
					}
				}
			}
		}
	}

	/** Pulse the flash color between grey and white. */
	private static void pulseFlash() {
		if (flashTicks > 0) {
			int level;
			if ((level = ((flashColor & 0xff00) >> 8) + flashStep) < 127) {
				level = 127;
				flashStep *= -1;
			} else if (level > 255) {
				level = 255;
				flashStep *= -1;
			}
			// Red and green follow the level while blue stays 255, swinging from white down to
			// (127, 127, 255) and back; for example, 255 with step -20 gives 235.
			flashColor = flashColor & 0xff | level << 8 | level << 16;
		}
	}

	/** Emit a burst of sparks in random directions. */
	public static final void spawnBurst(int x, int y, int strength) {
		// For example, strength 4 gives 8 sparks at 4200 ± 750, stopping early when the particle
		// pool is full.
		int count = 2 * strength;
		int speed = 3000 + strength * 300;
		for (int i = 0; i < count; i++) {
			// bounceBox serves here only as scratch for a random direction.
			bounceBox[0] = Sprite.randomInt(-100, 100);
			bounceBox[1] = Sprite.randomInt(-100, 100);
			Sprite.normalizeVector(bounceBox, speed + Sprite.randomInt(-750, 750));
			if (spawnParticle(x, y, bounceBox[0], bounceBox[1], 22, 0) == null) {
				return;
			}
		}
	}

	/** Show the explanation screen for a newly earned reward bit, once per bit. */
	public static final void showRewards() {
		if (phase == 1) {
			// With option 3 off, new bits count as shown without any screen.
			if (!ResourceManager.isOptionOn(3)) {
				unlockedBits |= pendingBits;
				return;
			}
			if (pendingBits != unlockedBits) {
				pendingAwardBits = 0;
				int textId = -1;
				// Bits already shown are dropped. Hint bits get their screens first, in this fixed
				// order, then reward kinds whose faller is still on screen.
				pendingBits &= ~unlockedBits;
				LayoutItem[] items = null;
				if ((pendingBits & 0x10000) != 0) {
					pendingAwardBits = 65536;
					textId = 37;
				} else if ((pendingBits & 0x100000) != 0) {
					pendingAwardBits = 1048576;
					textId = 41;
				} else if ((pendingBits & 0x20000) != 0) {
					pendingAwardBits = 131072;
					textId = 38;
				} else if ((pendingBits & 0x40000) != 0) {
					pendingAwardBits = 262144;
					textId = 39;
				} else if ((pendingBits & 0x80000) != 0) {
					pendingAwardBits = 524288;
					textId = 40;
				}
				if (pendingAwardBits != 0) {
					(items = new LayoutItem[1])[0] = new LayoutItem(0, 0, 0, 0);
					items[0].bindIndex(0, (short) textId, 1024);
				} else {
					// Reward kind k is bit k-1; a kind whose faller has already gone stays pending
					// until another faller of that kind appears.
					for (int bit = 0; bit <= 15 && pendingAwardBits == 0; bit++) {
						int mask = 1 << bit;
						if ((pendingBits & mask) != 0) {
							for (int f = 0; f < fallers.length && pendingAwardBits == 0; f++) {
								if (!fallers[f].hasFlags(2) && fallers[f].kind == bit + 1) {
									pendingAwardBits = mask;
									(items = new LayoutItem[2])[0] = new LayoutItem(0, 0, 0, 0);
									items[0].bindIndex(0, isUpgradeId(fallers[f].kind) ? (short) 58 : (short) 59, 1024);
									items[1] = new LayoutItem(0, 0, 0, 0);
									items[1].bindIndex(0, (short) (42 + bit), 1024);
									hoverSprite = fallers[f];
								}
							}
						}
					}
				}
				if (pendingAwardBits != 0) {
					Menu menu;
					(menu = new Menu()).show(items, (short) -1, (short) -24, (short) -1, 2, 136256, 0);
					menu.parent = currentScene;
					// 263168 = 262144 | 1024: update() pauses play and runs the highlight blink
					// while the menu blocks.
					currentScene.setFlag(263168, true);
					// The camera points at the reward during the screen and returns to its
					// previous target afterwards.
					Sprite focus = GameView.target;
					if (hoverSprite != null) {
						GameView.target = hoverSprite;
					}
					blinkTick = 0;
					menu.waitForResult();
					menu.startExit(1);
					GameView.target = focus;
					currentScene.setFlag(263168, false);
					// The shown bit is persisted right away.
					saveUnlocked(unlockedBits |= pendingAwardBits);
					hoverSprite = null;
					pendingAwardBits = 0;
				}
				return;
			}
		} else {
			// Outside play, no bits queue up.
			pendingBits = 0;
		}
	}

	/** Switch to the cutscene phase and centre the camera over the floor. */
	private static void startCutscene() {
		phase = 2;
		// scriptPos -1 makes updateCutscene choose the chapter on its next call.
		scriptPos = -1;
		scriptTextId = -1;
		speakerIdx = 0;
		speechWidth = 0;
		speechHeight = 0;
		GameView.clampCamera = false;
		GameView.target = cameraFocus;
		cameraFocus.pos[0] = currentScene.getCenterX();
		// The camera is placed so the middle of the floor ring sits in view.
		cameraFocus.pos[1] = floorY - (GameView.cameraH >> 1) + (Sprite.toFixed(unitRing.frameSize[3]) >> 1);
	}

	/** Play a talk animation until the text time runs out or a key is pressed. */
	private static boolean unitSpeak(AnimatedSprite unit, boolean alt) {
		if (scriptDeadline == 0L) {
			// A line lasts 2 s plus 70 ms per character (30 characters give 4.1 s); keys 0x300 end
			// it early.
			int duration = 2000 + TextRenderer.stringLength(scriptTextId) * 70;
			scriptDeadline = GameView.frameTime + duration;
		}
		int frame = alt ? 3 : 2;
		if (!unit.usesFrameSet(frame)) {
			unit.setFrameFromSheet(frame, true, false);
		}
		if ((GameView.getKeysTapped() & 0x300) == 0 && scriptDeadline >= GameView.frameTime) {
			return false;
		}
		return true;
	}

	/** Walk a unit towards a target x; a key press jumps there. */
	private static boolean unitWalkTo(AnimatedSprite unit, int target, int step) {
		// Keys 0x300 jump straight to the target.
		if ((GameView.getKeysTapped() & 0x300) != 0) {
			unit.pos[0] = target;
		}
		// The unit keeps walking while the target is still ahead; after that it switches to frame
		// set 0 and reports done.
		if (step > 0 ? target >= unit.pos[0] : target <= unit.pos[0]) {
			if (!unit.usesFrameSet(1)) {
				unit.setFrameFromSheet(1, true, false);
			}
			unit.pos[0] += step;
			return false;
		}
		if (!unit.usesFrameSet(0)) {
			unit.setFrameFromSheet(0, true, false);
		}
		return true;
	}

	/** Step the cutscene script for the current chapter. */
	private static void updateCutscene() {
		SoundPlayer.requestPlay(music, true, true, true, true);
		if (scriptPos < 0) {
			// levelIndex -1 (a new story) plays chapter 0 from the start.
			if (levelIndex < 0) {
				scriptPos = 0;
			} else if (!GameView.cameraSettled) {
				if ((GameView.getKeysTapped() & 0x300) != 0) {
					GameView.centerOn(currentScene, 17);
				}
			} else {
				// Skip to the chapter that follows the finished level.
				int chapter = -1;
				// For example, levelIndex 0 stops just after the first -128, at chapter 1.
				scriptPos = 0;
				while (chapter < levelIndex) {
					if (CUTSCENE_SCRIPT[scriptPos] == -128) {
						chapter++;
					}
					scriptPos++;
				}
			}
			if (scriptPos >= 0) {
				// The actors start off screen: unit 0 left of the view, and units 1 and 2 at its
				// right edge.
				units[0].setSheet(heroSheet);
				units[1].setSheet(pieceSheet);
				units[2].setSheet(moverSheet);
				units[0].setPosition(-units[0].getWidth(), 0);
				units[1].setPosition(GameView.cameraW, 0);
				units[2].setPosition(GameView.cameraW, 0);
				units[0].flip = 0;
				units[1].flip = 0;
				units[2].flip = 0;
				scriptDeadline = 0L;
				return;
			}
		} else {
			if (CUTSCENE_SCRIPT[scriptPos] != -128) {
				units[0].update();
				units[1].update();
				units[2].update();
				boolean done = true;
				// Opcode bits: 0x10 walk in, 0x20 unit 2 walks out, 8 speech. Bits 1, 2 and 4 pick
				// units 0, 1 and 2, and 0x40 selects the alternate talk frames for unit 0. done is
				// true only when every selected move has finished.
				if ((CUTSCENE_SCRIPT[scriptPos] & 0x10) != 0) {
					if ((CUTSCENE_SCRIPT[scriptPos] & 1) != 0) {
						done = unitWalkTo(units[0], (GameView.cameraW >> 2) - (units[0].getWidth() >> 1), 900);
					}
					if ((CUTSCENE_SCRIPT[scriptPos] & 2) != 0) {
						done = unitWalkTo(units[1], (GameView.cameraW >> 1) - (units[1].getWidth() >> 1), -900) && done;
					}
					if ((CUTSCENE_SCRIPT[scriptPos] & 4) != 0) {
						music = resources[12];
						SoundPlayer.requestPlay(music, true, false, true, true);
						// Unit 2's entrance switches the music to resources[12], the boss music.
						done = unitWalkTo(units[2], (GameView.cameraW >> 2) * 3 - (units[2].getWidth() >> 1), -900) && done;
					}
				} else if ((CUTSCENE_SCRIPT[scriptPos] & 0x20) != 0) {
					if ((CUTSCENE_SCRIPT[scriptPos] & 4) != 0) {
						units[2].flip = 2;
						done = unitWalkTo(units[2], GameView.cameraW, 900);
					}
				} else if ((CUTSCENE_SCRIPT[scriptPos] & 8) != 0) {
					if (scriptTextId < 0) {
						// The speech text id is 92 plus the byte after the opcode.
						scriptTextId = 92 + CUTSCENE_SCRIPT[scriptPos + 1];
						speechWidth = TextRenderer.textWidth(scriptTextId);
						speechHeight = TextRenderer.textHeight(scriptTextId, true);
					}
					if ((CUTSCENE_SCRIPT[scriptPos] & 1) != 0) {
						done = unitSpeak(units[0], (CUTSCENE_SCRIPT[scriptPos] & 0x40) != 0);
						speakerIdx = 0;
						units[0].flip = 0;
						units[1].flip = 0;
						units[2].flip = 0;
					} else if ((CUTSCENE_SCRIPT[scriptPos] & 2) != 0) {
						done = unitSpeak(units[1], false);
						speakerIdx = 1;
						units[0].flip = 0;
						units[1].flip = 0;
						units[2].flip = 0;
					} else if ((CUTSCENE_SCRIPT[scriptPos] & 4) != 0) {
						done = unitSpeak(units[2], false);
						speakerIdx = 2;
						units[0].flip = 0;
						units[1].flip = 2;
						units[2].flip = 0;
					}
				}
				if (done) {
					if ((CUTSCENE_SCRIPT[scriptPos] & 8) != 0) {
						// The speaker goes idle unless unit 0 talks again two bytes on (bits 0x49
						// all set), in which case its talk animation continues.
						if (speakerIdx != 0 || scriptPos + 2 >= CUTSCENE_SCRIPT.length || (CUTSCENE_SCRIPT[scriptPos + 2] & 0x49) != 73) {
							units[speakerIdx].setFrameFromSheet(0, true, false);
						}
						scriptDeadline = 0L;
						// Speech opcodes take two bytes; the others take one.
						scriptPos++;
						scriptTextId = -1;
					}
					scriptPos++;
				}
				return;
			}
			// The chapter end (-128) moves on to the next level or to the outro.
			advanceLevel();
		}
	}
}
