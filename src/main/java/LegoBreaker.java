/*
 * Runs the game as a MIDlet. The first startApp registers this MIDlet with GameView, prepares
 * text, resources and options, then starts a thread. That thread loads the sprite bundles, shows
 * the splash and loops over the main menu, starting games until the menu returns an exit choice or
 * a demo reaches its level limit. Later startApp calls only resume the display, and pauseApp asks
 * GameView to pause. Errors are printed and shown through GameView, and run finishes by calling
 * destroyApp.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet.
 */
public final class LegoBreaker extends MIDlet implements Runnable {

    /**Thread used by the MIDlet.*/
    private Thread gameThread = null;

    /**MIDlet destroyed status.*/
    private boolean destroyed = false;

    /**
     * The destroyed flag makes repeated calls notify the platform only once. run also reads it
     * after the splash, so loading can stop early once the MIDlet is destroyed.
     */
    public final void destroyApp(final boolean unconditional) {
        if (!destroyed) {
            destroyed = true;
            notifyDestroyed();
        }
    }

    public final void pauseApp() {
        GameView.requestPause();
        notifyPaused();
    }

    public final void startApp() {
        // A null GameView.midlet marks the first start. Any later call, such as after pauseApp,
        // takes the resume branch instead.
        if (GameView.midlet == null) {
            try {
                GameView.midlet = this;

                //setup the text renderer.
                TextRenderer.init();

                //setup the resource manager.
                ResourceManager.checkVersion(this);

                //load the options.
                ResourceManager.loadOptions(this);

                //enable the first option.
                ResourceManager.optionValues[0] = 1;

                //create the game view.
                GameView.getInstance();
                gameThread = new Thread(this);
                gameThread.start();
            } catch (final Exception e) {
                //show error message.
                e.printStackTrace();
                GameView.showError(e.toString());
                // After the error is shown, it is rethrown as a RuntimeException, so startApp
                // fails instead of returning normally.
                throw new RuntimeException(e.toString());
            }
        } else {
            //resuming.
            GameView.needsRedraw = true;

            //stop sounds.
            SoundPlayer.stopCurrent();
            Display.getDisplay(this).setCurrent(GameView.getInstance());
        }
    }

    /**
     * The whole game flow runs on this thread so that startApp can return at once. After the loop
     * ends or an exception is caught, it falls through to destroyApp(true).
     */
    public final void run() {
        try {
            //clear the sound player.
            SoundPlayer.clearCurrent();

            //load the resources.
            loadResources();

            //show the splash screen.
            new SplashScreen().resetState();
            GameView.loadBuyConfig();
            if (destroyed) {
                return;
            }

            //go to the main menu.
            System.gc();
            GameView.runTransition(true);
            GameView.resetTransition();
            GameView.pauseOnHide = true;
            // Only the first showMainMenu call receives true.
            boolean getHelp = true;
            do {

                //main menu.
                int levelIndex = Menu.showMainMenu(getHelp);
                getHelp = false;

                // Any menu result other than 30 or 29 leaves the loop and heads to exit.
                if (levelIndex != 30 && levelIndex != 29) {
                    //exit the game.
                    break;
                }
                Level.loadScores();

                if (!GameView.demoMode || Level.maxLevel < 3) {
                    short result;
                    if (levelIndex == 30) {
                        //ask for confirmation if balls are left.
                        if (Level.unlockedLevel > 0) {
                            GameView.runTransition(false);
                            GameView.resetTransition();
                            result = Menu.askYesNo(null, false, 4096);
                            // Progress is saved only when the answer is 32. When unlockedLevel is
                            // 0, result is set to 32 without asking and without saving.
                            if (result == 32) {
                                Level.saveProgress(0, 3);
                            }
                        } else {
                            result = 32;
                        }
                    } else {
                        result = 29;
                    }

                    // A result of -1 skips the game and returns to the menu.
                    if (result != -1) {
                        //start the level.
                        GameView.runTransition(true);
                        System.gc();
                        // The 29 path passes false. Every other result that reaches this line
                        // passes true, for example 32 from the 30 path.
                        Level.startGame(result != 29);
                        GameView.resetTransition();
                        GameView.runScreen(Sprite.currentScene, 60, 1, 0);
                        GameView.resetTransition();
                    } else {
                        GameView.runTransition(false);
                        GameView.resetTransition();
                    }
                }
                // This check also runs after a game has just been played. Once a demo reaches
                // maxLevel 3, the world is unloaded and the loop ends after confirmExit.
                if (GameView.demoMode && Level.maxLevel >= 3) {
                    //end of the trial.
                    Level.unloadWorld();
                    Menu.confirmExit();
                    break;
                }
            } while (true);

            GameView.runTransition(true);
            Menu.reset();
            System.gc();
            GameView.resetTransition();
            new SplashScreen().startIntro();

        } catch (final Exception e) {
            //show error message.
            e.printStackTrace();
            GameView.showError(e.toString());
        }

        //exiting the game.
        destroyApp(true);
    } //run

    /**Load the resources of the game.
     * @throws IOException if an unexpected I/O error occurs.
     */
    public static final void loadResources() throws IOException {
        GameView.startProgress(0, 0, 1);

        //load the general sprites.
        ResourceManager resources = ResourceManager.load("/all", null, null, 1);
        // The indexes 0 to 4 depend on the order of the bundles inside "/all".
        GameView.spriteSheet = resources.getBundle(0);
        Level.rewardSheet = resources.getBundle(1);
        Paddle.sprites = resources.getBundle(2);
        GameView.setTileSet(resources.getBundle(3));
        Menu.arrowSheet = resources.getBundle(4);

        // The header height is the larger of the two sheets' frameSize[2], so sizes of 12 and 16
        // give 16.
        Menu.headerHeight = (GameView.spriteSheet.frameSize[2] > Level.rewardSheet.frameSize[2])
                ? GameView.spriteSheet.frameSize[2] : Level.rewardSheet.frameSize[2];

        GameView.resetFrame();
    } //loadResources

} //LegoBreaker
