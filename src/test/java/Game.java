import java.lang.reflect.Field;

/** Drives the running game as a player does: presses keys on its canvas and waits for screens. */
public final class Game {

    public static final int LEFT = -2, RIGHT = -5, UP = -1, DOWN = -6, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    /** Press and release a key once the screen takes keys: no transition is running. */
    public static void press(int keyCode) {
        // Waits up to 10 s for transitionStep to return to -1. After that the key is sent anyway.
        long end = System.currentTimeMillis() + 10000;
        while (GameView.transitionStep != -1 && System.currentTimeMillis() < end) {
            sleep(50);
        }
        GameView.getInstance().keyPressed(keyCode);
        // The key stays down 120 ms so the game's sampling sees it held, and 200 ms pass after
        // release.
        sleep(120);
        GameView.getInstance().keyReleased(keyCode);
        sleep(200);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu on screen, or null. */
    public static Menu menu() {
        Sprite screen = GameView.getScreen();
        return screen instanceof Menu ? (Menu) screen : null;
    }

    /** The slot of the focused item of the menu on screen, or 0 when there is none. */
    public static int focused() {
        Menu menu = menu();
        return menu == null || menu.getSelectedItem() == null ? 0 : menu.getSelectedItem().slot;
    }

    public static boolean atMainMenu() {
        Menu menu = menu();
        return menu != null && menu.items.length == 8 && menu.items[0] != null && menu.items[0].slot == 30;
    }

    /** From the start of the MIDlet: choose the first language, enable sound, reach the main menu. */
    public static void toMainMenu() throws Exception {
        Field stage = SplashScreen.class.getDeclaredField("stage");
        stage.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        // Gives up after 60 s without an error. Callers learn the outcome only through atMainMenu.
        while (!atMainMenu() && System.currentTimeMillis() < end) {
            Sprite screen = GameView.getScreen();
            // Stage 5 of the splash waits for a key.
            if (menu() != null || screen instanceof SplashScreen && stage.getInt(screen) == 5) {
                press(SELECT);
                sleep(800);
            } else {
                sleep(100);
            }
        }
    }

    /** A private field of a game object or class, as the tests must see it. */
    public static Object field(Class<?> owner, Object object, String name) throws Exception {
        // getDeclaredField does not search superclasses, so owner must be the declaring class.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The phase of the level scene: 0 map, 1 play, 2 cutscene, 3 outro, 4 game over, 5 level clear. */
    public static int phase() throws Exception {
        return ((Integer) field(Level.class, null, "phase")).intValue();
    }

    /** Wait until the level scene is in a phase. */
    public static void waitForPhase(int phase) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while ((Sprite.currentScene == null || phase() != phase) && System.currentTimeMillis() < end) {
            sleep(100);
        }
    }

    /** Press select until the level scene is in a phase, answering the menus and hints on the way. */
    public static void selectUntil(int phase) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Also keeps going while a menu is up, since select answers it.
        while ((Sprite.currentScene == null || phase() != phase || menu() != null) && System.currentTimeMillis() < end) {
            press(SELECT);
            sleep(300);
        }
    }

    /** Type a code on the keypad: # digits #. */
    public static void type(String code) {
        // '#' and the digits are sent as their character codes.
        press('#');
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
        press('#');
    }

    /** From a level in play: the pause menu, its last item, quit and confirm. */
    public static void quitLevel() throws Exception {
        selectUntil(1);
        press(LEFT_SOFT);
        sleep(600);
        press(LEFT);
        press(SELECT);
        sleep(600);
        press(SELECT);
        waitForMainMenu();
    }

    public static void waitForMainMenu() {
        long end = System.currentTimeMillis() + 20000;
        while (!(atMainMenu() && GameView.transitionStep == -1) && System.currentTimeMillis() < end) {
            sleep(100);
        }
    }

    /** Start level n in the test's own thread, hints off, and serve: the ball is held on the paddle. */
    public static void startLevel(int n) throws Exception {
        // Option 3 set to 1 turns hints off.
        ResourceManager.setOption(3, 1);
        Level.loadScores();
        Level.startGame(false);
        Level.startLevel(n);
        // Zero makes the scheduled action due on this update.
        Level.pendingActionTime = 0;
        Sprite.currentScene.update();
    }

    /** One frame of the level, in the test's own thread, with the scheduled action due. */
    public static void frame() {
        // Timers compare against frameTime, so it follows the wall clock.
        GameView.frameTime = System.currentTimeMillis();
        Level.pendingActionTime = 0;
        Sprite.currentScene.update();
    }

    /** The characters of a text built in a buffer; its unwritten slots are spaces. */
    public static String text(Object buffer) {
        return new String((char[]) buffer).replace('\0', ' ').trim();
    }

    private static Thread holder = null;
    private static boolean holding = false;

    /**
     * Reach the main menu, then hold the game's thread at its next key sampling
     * (GameView.sampleKeys is synchronized on the game's canvas), so the test's thread alone runs the game.
     */
    public static void freezeMainMenu() throws Exception {
        toMainMenu();
        holding = true;
        holder = new Thread() {
            public void run() {
                // The canvas monitor is taken first and kept until thawMainMenu, so sampleKeys
                // blocks.
                synchronized (GameView.getInstance()) {
                    synchronized (Game.class) {
                        Game.class.notifyAll();
                        while (holding) {
                            try {
                                Game.class.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            }
        };
        // The test thread holds Game.class while starting holder and releases it only inside wait,
        // so holder's notifyAll cannot come before the wait.
        synchronized (Game.class) {
            holder.start();
            Game.class.wait();
        }
        // Gives the game's thread time to reach sampleKeys and block.
        sleep(200);
    }

    public static void thawMainMenu() throws Exception {
        synchronized (Game.class) {
            // holding changes under Game.class, so the holder sees it when woken.
            holding = false;
            Game.class.notifyAll();
        }
        // After join, the canvas monitor is free and the game's thread runs again.
        holder.join();
    }

    /** Wait until the main menu is on screen and its focus is on the item of a slot. */
    public static void openMainItem(int slot) {
        waitForMainMenu();
        // Tries at most 8 presses. If the slot never gets focus, the current item is selected
        // anyway.
        for (int i = 0; i < 8 && focused() != slot; i++) {
            press(RIGHT);
        }
        press(SELECT);
        sleep(300);
    }
}
