/*
 * Drives the running game through its emulator runner by sending key presses with the Game
 * helpers, then reads back static state held by Game, GameView, Level and ResourceManager. The
 * tests run in ascending name order, and some start where the one before stopped: job10 presses
 * SELECT on whatever screen job07 left, and job11 expects the unlocked level saved by job07 to
 * drop back to 0. Most tests end by pressing the left soft key until the main menu returns, so the
 * next test starts there. Saved progress is prepared directly with Level.loadScores followed by
 * Level.saveProgress, before any menu is opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The jobs of the game, done as a player does them: keys pressed on the running MIDlet. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

    @Test
    public void job01StartsIntoTheMainMenuAsATrialWithTheBuyItem() throws Exception {
        Game.toMainMenu();
        assertTrue(Game.atMainMenu());
        // Item 30 is the same id that later tests pass to openMainItem to start play.
        assertEquals(30, Game.focused());
        assertTrue(GameView.demoMode);
        assertNotNull(Game.menu().items[6]);
        assertEquals(-103, Game.menu().items[6].slot);
        assertEquals("http://localhost:8080/lego-breaker/en", GameView.buyUrl);
    }

    @Test
    public void job02TheMainMenuWrapsAndExitAsksFirst() throws Exception {
        Game.waitForMainMenu();
        // LEFT from item 30 lands on item 8, and RIGHT from 8 returns to 30, so focus wraps at
        // both ends of the menu.
        Game.press(Game.LEFT);
        assertEquals(8, Game.focused());
        Game.press(Game.SELECT);
        Game.sleep(1000);
        // A menu with one item is taken as the confirmation question, and the left soft key backs
        // out of it without exiting.
        assertEquals(1, Game.menu().items.length);
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
        assertTrue(Game.atMainMenu());
        Game.press(Game.RIGHT);
        assertEquals(30, Game.focused());
    }

    @Test
    public void job03OptionsChangeASettingAndResetProgressAfterAsking() throws Exception {
        Level.loadScores();
        Level.saveProgress(2, 3);
        Game.openMainItem(9);
        assertEquals(0, Game.focused());
        // The value is read before the press so the toggle can be checked as 1 - sound, which only
        // holds while option 0 is 0 or 1.
        int sound = ResourceManager.getOption(0);
        Game.press(Game.RIGHT);
        assertEquals(1 - sound, ResourceManager.getOption(0));
        // A second RIGHT flips option 0 back, so later tests see the setting they started with.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(6, Game.focused());
        Game.press(Game.SELECT);
        Game.sleep(1000);
        // The first SELECT opens the question and the second confirms it, after which record 0 no
        // longer loads.
        Game.press(Game.SELECT);
        Game.sleep(1000);
        assertNull(ResourceManager.loadRecord(0));
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
        assertTrue(Game.atMainMenu());
    }

    @Test
    public void job04ControlsRebindAKeyToTheNextKeyPressed() throws Exception {
        Game.openMainItem(23);
        assertEquals(8, Game.focused());
        Game.press(Game.SELECT);
        // After SELECT, the next key pressed is stored as option 8; the second rebind puts LEFT
        // back so later tests can still move left.
        Game.press('4');
        assertEquals('4', ResourceManager.getOption(8));
        Game.press(Game.SELECT);
        Game.press(Game.LEFT);
        assertEquals(Game.LEFT, ResourceManager.getOption(8));
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
        assertTrue(Game.atMainMenu());
    }

    @Test
    public void job05HelpListsTheItemsTheKeysAndTheBuyText() throws Exception {
        Game.openMainItem(22);
        LayoutItem[] items = Game.menu().items;
        assertEquals(23, items.length);
        assertNotNull(items[22]);
        // Game.field reads the value field by reflection; the last help item must hold three
        // nested items.
        assertEquals(3, ((LayoutItem[]) Game.field(LayoutItem.class, items[22], "value")).length);
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
    }

    @Test
    public void job06AboutShowsTheVersionWithTheTrialMark() throws Exception {
        Game.openMainItem(2);
        Object version = Game.field(LayoutItem.class, Game.menu().items[1], "value");
        assertEquals("Version 1.0.0 Trial", Game.text(version));
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
    }

    @Test
    public void job07PlayTellsTheStoryThenPlaysWithHintsAndSavesTheNextLevel() throws Exception {
        // Option 3 is set to 0 before play starts.
        ResourceManager.setOption(3, 0);
        Game.openMainItem(30);
        Game.waitForPhase(2);
        assertEquals(2, Game.phase());
        Game.selectUntil(0);
        assertEquals(0, Level.selectedLevel);
        Game.press(Game.SELECT);
        // Polls for up to 60 times 100 ms, about 6 seconds, until a menu appears.
        for (int i = 0; i < 60 && Game.menu() == null; i++) {
            Game.sleep(100);
        }
        assertNotNull(Game.menu());
        Game.selectUntil(1);
        assertNotEquals(0, Level.unlockedBits & 0x10000);
        int placed = Level.placedCount;
        // Keeps pressing SELECT for at most 20 seconds until placedCount grows past the count
        // taken before the loop.
        long end = System.currentTimeMillis() + 20000;
        while (Level.placedCount == placed && System.currentTimeMillis() < end) {
            Game.selectUntil(1);
            Game.sleep(100);
        }
        assertTrue(Level.placedCount > placed);
        // After the typed keys, 2.5 seconds are allowed before level 1 is expected to be both
        // unlocked and selected.
        Game.type("946");
        Game.sleep(2500);
        Game.selectUntil(0);
        assertEquals(1, Level.unlockedLevel);
        assertEquals(1, Level.selectedLevel);
    }

    @Test
    public void job10ThePauseMenuQuitsTheLevelAfterAsking() throws Exception {
        // Starts from the screen job07 left open, so this test fails if run on its own.
        Game.press(Game.SELECT);
        Game.selectUntil(1);
        Game.press(Game.LEFT_SOFT);
        Game.sleep(600);
        assertEquals(31, Game.focused());
        Game.press(Game.LEFT);
        assertEquals(24, Game.focused());
        Game.press(Game.SELECT);
        Game.sleep(600);
        assertEquals(1, Game.menu().items.length);
        Game.press(Game.SELECT);
        Game.waitForMainMenu();
        assertTrue(Game.atMainMenu());
    }

    @Test
    public void job11PlayAsksBeforeANewGameOverwritesTheSavedOne() throws Exception {
        Game.openMainItem(30);
        assertEquals(31, Game.focused());
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.sleep(800);
        Game.press(Game.SELECT);
        Game.waitForPhase(2);
        assertEquals(0, Level.unlockedLevel);
        assertEquals(2, Game.phase());
        Game.quitLevel();
    }

    @Test
    public void job12LevelSelectPlaysTheChosenLevelAndRecordsItsTime() throws Exception {
        Level.loadScores();
        Level.saveProgress(0, 3);
        // Score 0 is cleared here so that the check after play proves a new time was stored.
        Level.levelScores[0] = 0;
        Game.openMainItem(29);
        Game.waitForPhase(0);
        assertEquals(0, Game.phase());
        // Level select opens on maxLevel, and one UP press moves the selection to level 0.
        assertEquals(Level.maxLevel, Level.selectedLevel);
        Game.press(Game.UP);
        assertEquals(0, Level.selectedLevel);
        Game.press(Game.SELECT);
        Game.selectUntil(1);
        Game.type("324");
        // Each '*' press toggles debugVisible, first on and then back off.
        Game.press('*');
        assertTrue(GameView.debugVisible);
        Game.press('*');
        assertFalse(GameView.debugVisible);
        Game.type("946");
        Game.waitForPhase(5);
        assertEquals(5, Game.phase());
        assertTrue(Level.levelScores[0] > 0);
        Game.selectUntil(0);
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
        assertTrue(Game.atMainMenu());
    }

    @Test
    public void job14HidingPausesTheGameAndAKeyResumesIt() throws Exception {
        // hideNotify is called directly, as the platform would call it; paused is static, so the
        // field is read with a null target.
        GameView.getInstance().hideNotify();
        assertTrue(((Boolean) Game.field(GameView.class, null, "paused")).booleanValue());
        Game.press(Game.LEFT_SOFT);
        assertFalse(((Boolean) Game.field(GameView.class, null, "paused")).booleanValue());
        Game.waitForMainMenu();
    }

    @Test
    public void job18AFailureShowsAnAlertWithTheMessage() throws Exception {
        // showError runs on its own thread, and the test joins it only after checking the Alert
        // text shown by the display.
        Thread error = new Thread() {
            public void run() {
                GameView.showError("broken");
            }
        };
        error.start();
        Game.sleep(500);
        Display display = Display.getDisplay(GameView.midlet);
        assertEquals("broken", ((Alert) display.getCurrent()).getString());
        error.join();
        // Puts the game view back as the current screen before backing out to the main menu.
        display.setCurrent(GameView.getInstance());
        Game.sleep(500);
        Game.press(Game.LEFT_SOFT);
        Game.waitForMainMenu();
        assertSame(GameView.getInstance(), display.getCurrent());
    }

    @Test
    public void job19TheTrialEndsAfterThreeLevelsWithTheBuyQuestionAndTheExitScreen() throws Exception {
        Level.loadScores();
        // With progress saved at level 3, play opens a one-item question, and after the left soft
        // key the splash screen is shown at stage 8.
        Level.saveProgress(3, 3);
        Game.openMainItem(30);
        assertEquals(1, Game.menu().items.length);
        Game.press(Game.LEFT_SOFT);
        Game.sleep(2500);
        assertTrue(GameView.getScreen() instanceof SplashScreen);
        assertEquals(8, ((Integer) Game.field(SplashScreen.class, GameView.getScreen(), "stage")).intValue());
    }
}
