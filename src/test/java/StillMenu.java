import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Tests that run the game's rules in their own thread, while the game's own thread is held in the main menu. */
public abstract class StillMenu {

    @BeforeClass
    public static void freeze() throws Exception {
        // The game's thread waits in the main menu while the rules run here.
        Game.freezeMainMenu();
    }

    @AfterClass
    public static void thaw() throws Exception {
        Game.thawMainMenu();
    }
}
