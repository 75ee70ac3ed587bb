/*
 * Checks the texts the game builds at run time, the wrapping of a drawn text into its width, and
 * switching between the first two languages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The texts: built by the game, wrapped, in two languages. */
@RunWith(InEmulator.class)
public class LanguageTest extends StillMenu {

    @Test
    public void theTextsTheGameBuildsComeOutRight() throws Exception {
        Level.loadScores();
        Level.startGame(false);
        assertEquals("Level " + (Level.maxLevel + 1), Game.text(Level.titleText));
        // A stored best time of 16 * 75 + 5 = 1205 must read 1:15:05, and a score of 0 must show a
        // dash.
        Level.levelScores[Level.selectedLevel] = 16 * 75 + 5;
        Level.showLevelMap();
        assertEquals("1:15:05", Game.text(Level.bestTimeText));
        Level.levelScores[Level.selectedLevel] = 0;
        Level.showLevelMap();
        assertEquals("-", Game.text(Level.bestTimeText));

        // -2 is the key code Game uses for LEFT; its default value is a short[] of text ids whose
        // first names the key.
        short[] keyName = (short[]) ResourceManager.defaultValue(ResourceManager.optionRanges[8], -2);
        assertEquals("Left", Game.text(TextRenderer.appendId(keyName[0], null, 0)));
        assertEquals("90", Game.text(ResourceManager.defaultValue(ResourceManager.optionRanges[4], 1)));
    }

    @Test
    public void wrappedLinesStayWithinTheirWidth() {
        // A new mutable image is white, so any other pixel was drawn: each must lie left of x =
        // 80, and the scan leaves lowest at the row of the last one.
        Image image = Image.createImage(176, 120);
        TextRenderer.drawText(image.getGraphics(), 40, 0, 0, true, false, 80);
        int[] pixels = new int[176 * 120];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 120);
        int lowest = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                assertTrue("drawn at x " + i % 176, i % 176 < 80);
                lowest = i / 176;
            }
        }
        // A line drawn at y ends above the next line's y, so a pixel at row 2 * metrics[0] or
        // below belongs to a third line.
        assertTrue(lowest >= 2 * TextRenderer.metrics[0]);
        assertTrue(TextRenderer.textHeight(40, true) > TextRenderer.metrics[0]);
    }

    @Test
    public void switchingTheLanguageChangesTheTexts() throws Exception {
        assertEquals("English", Game.text(TextRenderer.labels[0]));
        assertEquals("Deutsch", Game.text(TextRenderer.labels[1]));
        // Language 1 is loaded for the check and language 0 restored after it, so later tests read
        // the first language.
        TextRenderer.loadStrings(1);
        assertEquals("Info", Game.text(TextRenderer.appendId(2, null, 0)));
        TextRenderer.loadStrings(0);
        assertEquals("About", Game.text(TextRenderer.appendId(2, null, 0)));
    }
}
