/*
 * Plays single frames of a level in the test's own thread through Game.startLevel and Game.frame,
 * placing the ball or a falling item by hand and asserting what the level state holds afterwards.
 * The tests cover rays against bricks, covered and solid bricks, breaking, the fire ball, the
 * mover, caught items, lost balls and lives, the barrier, winning, the outro and the stored
 * progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of play, run in the test's thread while the game waits in its main menu. */
@RunWith(InEmulator.class)
public class LevelTest extends StillMenu {

    /**
     * Half a tile, so x and y give the pixel centre of a cell.
     */
    private static final int HALF = Level.TILE_SIZE / 2;

    private static int x(int col) {
        return Level.toPixelX(col) + HALF;
    }

    private static int y(int row) {
        return Level.toPixelY(row) + HALF;
    }

    /** Move the ball to a cell centre with a velocity, as if it flew there. */
    private static Ball ballAt(int col, int row, int dx, int dy) {
        // Uses ball 0; after Game.startLevel it is held on the paddle, so it is detached before
        // the launch.
        Ball ball = Level.balls[0];
        if (Level.paddle.heldBall != null) {
            Level.paddle.detachBall();
        }
        ball.launch(x(col), y(row), dx, dy);
        return ball;
    }

    @Test
    public void rayStopsAtTheFirstBrickAndReportsTheSideItCrossed() throws Exception {
        Game.startLevel(0);
        // level 1: bricks fill rows 3 to 8 from column 1; column 0 is free in row 8
        assertTrue(Level.traceRay(x(5), y(15), x(5), y(1)));
        // Going up column 5, the first brick is in row 8; it is entered through edge 3, and hitY
        // is the top pixel of row 9, the line under row 8.
        assertEquals(5, Level.hitCellX);
        assertEquals(8, Level.hitCellY);
        assertEquals(3, Level.hitEdge);
        assertEquals(Level.toPixelY(9), Level.hitY);

        // Moving right along row 8 from the free column 0, the first brick is in column 1 and the
        // side crossed reports as edge 0.
        assertTrue(Level.traceRay(x(0), y(8), x(6), y(8)));
        assertEquals(1, Level.hitCellX);
        assertEquals(0, Level.hitEdge);

        // Rows 12 to 15 lie below the bricks, so this ray meets none.
        assertFalse(Level.traceRay(x(2), y(15), x(12), y(12)));
    }

    @Test
    public void aBrickUnderAnotherCannotBeHitUntilItIsUncovered() throws Exception {
        Game.startLevel(3);
        // level 4 has two layers; the top layer's brick over (1..2, 5) goes, its neighbour (3..4, 5) stays
        Level.destroyCell(1, Level.findCellIndex(1, 1, 5), 0);
        int under = Level.findCellIndex(0, 2, 5);
        // The remaining neighbour still covers (2, 5), so a hit there returns false, leaves flag
        // 0x1000000 clear and sets 0x20000 in pendingBits.
        assertTrue(Level.isCoveredFromAbove(0, under));
        assertFalse(Level.hitCellAt(2, 5));
        assertEquals(0, Level.cells[0][under] & 0x1000000);
        assertNotEquals(0, Level.pendingBits & 0x20000);

        // Once the neighbour goes too, the cell can be hit: its flag is set and its bit leaves
        // rowOccupancy.
        Level.destroyCell(1, Level.findCellIndex(1, 3, 5), 0);
        assertTrue(Level.hitCellAt(2, 5));
        assertNotEquals(0, Level.cells[0][under] & 0x1000000);
        assertFalse(Level.isBitSet(Level.rowOccupancy, 2, 5));
    }

    @Test
    public void aSolidBrickNeverBreaks() throws Exception {
        Game.startLevel(2);
        int solid = Level.findCellIndex(0, 5, 8);
        assertNotEquals(0, Level.cells[0][solid] & 0x8000000);
        // The hit returns false, the cell stays in rowOccupancy and pendingBits gains 0x100000.
        assertFalse(Level.hitCellAt(5, 8));
        assertTrue(Level.isBitSet(Level.rowOccupancy, 5, 8));
        assertNotEquals(0, Level.pendingBits & 0x100000);
    }

    @Test
    public void aBallFlyingIntoABrickBreaksItBouncesBackAndAsksForTheBrickSound() throws Exception {
        Game.startLevel(0);
        ResourceManager.setOption(0, 0);
        Level.music = null;
        SoundPlayer.stopCurrent();
        Field lastStart = SoundPlayer.class.getDeclaredField("lastStartTime");
        lastStart.setAccessible(true);
        lastStart.setLong(null, 0L);
        int placed = Level.placedCount;
        // placedCount changes when a brick goes, so the loop stops after the first hit or 20
        // frames; exactly one brick must go, and the ball must then move down.
        Ball ball = ballAt(5, 10, 0, -1950);
        for (int i = 0; i < 20 && Level.placedCount == placed; i++) {
            Game.frame();
        }
        assertEquals(placed + 1, Level.placedCount);
        assertFalse(Level.isBitSet(Level.rowOccupancy, 5, 8));
        assertTrue(ball.velocity[1] > 0);
        assertSame(Level.resources[2], SoundPlayer.getCurrent());
    }

    @Test
    public void aFireBallExplodesTheBricksAroundItAndShakesThePhone() throws Exception {
        Game.startLevel(0);
        Level.applyUpgrade(6);
        int placed = Level.placedCount;
        ballAt(9, 10, 0, -1950);
        for (int i = 0; i < 20 && Level.placedCount == placed; i++) {
            Game.frame();
        }
        assertTrue(Level.placedCount - placed > 1);
        // the game's own frames count the vibration down from 10
        assertTrue(((Integer) Game.field(GameView.class, null, "vibrateTicks")).intValue() > 0);
    }

    @Test
    public void theMoverThrowsBadItemsAndFallsWhenItsBricksGo() throws Exception {
        Game.startLevel(3);
        AnimatedSprite mover = Level.units[1];
        // A thrown item is taken to be an active sprite with flag 16, without flag 512 and of kind
        // 12 or more; it must not be an upgrade.
        assertEquals(20, mover.kind);
        Sprite thrown = null;
        for (int i = 0; i < 120 && thrown == null; i++) {
            Game.frame();
            for (int s = 0; s < Level.activeSprites.size(); s++) {
                Sprite sprite = (Sprite) Level.activeSprites.elementAt(s);
                if (sprite.hasFlags(16) && !sprite.hasFlags(512) && sprite.kind >= 12) {
                    thrown = sprite;
                }
            }
        }
        assertNotNull(thrown);
        assertFalse(Level.isUpgradeId(thrown.kind));

        // Each cell of sweptRow without flag 0x1000000 is destroyed; the mover must then gain flag
        // 2 within 200 frames and use frame set 4.
        for (int layer = 0; layer < Level.layerCount; layer++) {
            for (int i = 0; i < Level.cells[layer].length; i++) {
                if ((Level.cells[layer][i] & 0xff) == Level.sweptRow && (Level.cells[layer][i] & 0x1000000) == 0) {
                    Level.destroyCell(layer, i, 0);
                }
            }
        }
        for (int i = 0; i < 200 && !mover.hasFlags(2); i++) {
            Game.frame();
        }
        assertTrue(mover.usesFrameSet(4));
        assertTrue(mover.hasFlags(2));
    }

    @Test
    public void caughtItemsChangeThePaddle() throws Exception {
        Game.startLevel(0);
        Paddle paddle = Level.paddle;
        int width = paddle.getWidth();
        // Faller 2, set on the paddle, is caught in one frame: two segments, a wider paddle and
        // flag 256 on the item; faller 12 takes it back to one segment.
        Sprite longer = Level.spawnFaller(2);
        longer.setPosition(paddle.getX(), paddle.getY());
        Level.activeSprites.addElement(longer);
        Game.frame();
        assertEquals(2, paddle.segments);
        assertTrue(paddle.getWidth() > width);
        assertTrue(longer.hasFlags(256));

        Sprite shorter = Level.spawnFaller(12);
        shorter.setPosition(paddle.getX(), paddle.getY());
        Level.activeSprites.addElement(shorter);
        Game.frame();
        assertEquals(1, paddle.segments);
    }

    @Test
    public void aLostBallCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Game.startLevel(0);
        int lives = Level.lives;
        // A ball launched down from the last row gains flag 2 once lost; two more frames take a
        // life and put the ball back on the paddle.
        Ball ball = ballAt(2, Level.mapRows - 1, 0, 1950);
        for (int i = 0; i < 40 && !ball.hasFlags(2); i++) {
            Game.frame();
        }
        assertTrue(ball.hasFlags(2));
        Game.frame();
        Game.frame();
        assertEquals(lives - 1, Level.lives);
        assertSame(ball, Level.paddle.heldBall);

        // With lives at 0, the next loss drops them to -1 and switches the music to resources[10].
        Level.lives = 0;
        ballAt(2, Level.mapRows - 1, 0, 1950);
        for (int i = 0; i < 40 && Level.lives == 0; i++) {
            Game.frame();
        }
        assertEquals(-1, Level.lives);
        assertSame(Level.resources[10], Level.music);
    }

    @Test
    public void theBarrierBouncesTheBallOnceThenItIsLost() throws Exception {
        Game.startLevel(0);
        int lives = Level.lives;
        // The first ball sent down bounces up, takes flashTicks to 0 and costs nothing; the second
        // is lost and costs a life.
        Level.applyUpgrade(4);
        assertEquals(1, Level.flashTicks);
        Ball ball = ballAt(2, Level.mapRows - 1, 0, 1950);
        for (int i = 0; i < 10 && ball.velocity[1] > 0; i++) {
            Game.frame();
        }
        assertTrue(ball.velocity[1] < 0);
        assertFalse(ball.hasFlags(2));
        assertEquals(0, Level.flashTicks);
        assertEquals(lives, Level.lives);

        ballAt(2, Level.mapRows - 1, 0, 1950);
        for (int i = 0; i < 40 && Level.lives == lives; i++) {
            Game.frame();
        }
        assertEquals(lives - 1, Level.lives);
    }

    @Test
    public void theLevelIsWonWhenItsUnitsAreGoneAndTheBestTimeIsKept() throws Exception {
        Game.startLevel(0);
        // The best time is cleared first, so a value above zero after the win shows it was stored.
        Level.levelScores[0] = 0;
        for (int i = 0; i < Level.unitCount; i++) {
            Level.units[i].setFlag(2, true);
        }
        Game.frame();
        Game.frame();
        assertSame(Level.resources[11], Level.music);
        assertTrue(Level.levelScores[0] > 0);
    }

    @Test
    public void theLastLevelOfTheStoryEndsWithTheOutro() throws Exception {
        Game.startLevel(23);
        Sprite.currentScene.setFlag(1048576, true);
        // With scene flag 1048576 set, advancing past level 24 enters phase 3, loads the outro
        // sheet, plays resources[14] and sets unlockedLevel to 0.
        Level.advanceLevel();
        assertEquals(3, Game.phase());
        assertNotNull(Level.outroSheet);
        assertSame(Level.resources[14], Level.music);
        assertEquals(0, Level.unlockedLevel);
    }

    @Test
    public void progressAndBestTimesComeBackFromTheRecordStoreUntilANewVersion() throws Exception {
        Level.loadScores();
        Level.levelScores[3] = 123;
        Level.saveProgress(5, 2);
        ResourceManager.syncRecords();
        // Clearing the private record cache makes loadScores read back from the record store what
        // syncRecords wrote.
        Field cache = ResourceManager.class.getDeclaredField("recordCache");
        cache.setAccessible(true);
        cache.set(null, null);
        Level.levelScores[3] = 0;
        Level.loadScores();
        assertEquals(5, Level.unlockedLevel);
        assertEquals(2, Level.savedLives);
        assertEquals(123, Level.levelScores[3]);

        ResourceManager.setOption(3, 1);
        ResourceManager.optionValues[3] = 0;
        ResourceManager.loadOptions(GameView.midlet);
        assertEquals(1, ResourceManager.getOption(3));

        // The first record of store v is overwritten with the three bytes of 0.9; after
        // checkVersion, the saved progress and best times read as 0.
        RecordStore version = RecordStore.openRecordStore("v", true);
        version.setRecord(version.enumerateRecords(null, null, false).nextRecordId(), "0.9".getBytes(), 0, 3);
        version.closeRecordStore();
        ResourceManager.checkVersion(GameView.midlet);
        Level.loadScores();
        assertEquals(0, Level.unlockedLevel);
        assertEquals(0, Level.levelScores[3]);
    }
}
