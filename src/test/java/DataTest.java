/*
 * Opens the data files through ResourceManager.load and SpriteSheet.loadFromResource, as the game
 * does, and asserts that the ids the game asks for hold the right kind of object and the expected
 * counts. A second test starts all 24 levels in turn and checks the rules each level map keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The data files, read by the game's own readers as the game asks for them. */
@RunWith(InEmulator.class)
public class DataTest extends StillMenu {

    /**
     * Loads a bundle and fails, naming the file and the id, unless every listed id gives a
     * SpriteSheet or a SoundPlayer; the bundle is returned for further checks.
     */
    private static ResourceManager expect(String name, int[] sheets, int[] sounds) throws IOException {
        ResourceManager bundle = ResourceManager.load(name, null, null, 0);
        for (int i = 0; i < sheets.length; i++) {
            assertTrue(name + " " + sheets[i], bundle.getObject(sheets[i]) instanceof SpriteSheet);
        }
        for (int i = 0; i < sounds.length; i++) {
            assertTrue(name + " " + sounds[i], bundle.getObject(sounds[i]) instanceof SoundPlayer);
        }
        return bundle;
    }

    @Test
    public void everyFileHoldsTheEntriesItsReadersAskFor() throws Exception {
        ResourceManager all = expect("/all", new int[] { 0, 1, 2, 3, 4 }, new int[0]);
        assertEquals(16, all.getBundle(1).frameData.length);
        assertEquals(5, all.getBundle(2).frameData[0].length);
        assertEquals(4, all.getBundle(4).frameCount);
        // a mirrored frame has the pixels of its frame; a sheet without shapes has none to give
        assertEquals(all.getBundle(0).getPixelColor(1, 0, 0), all.getBundle(0).getPixelColor(-1, 0, 0));
        assertNull(all.getBundle(1).getFrameShape(1));
        assertEquals(3, expect("/menu", new int[] { 1, 2, 3 }, new int[] { 4 }).getBundle(3).frameAnchors.length);
        expect("/title", new int[] { 0 }, new int[] { 1 });
        ResourceManager game = expect("/game", new int[] { 0, 1, 2, 3, 5, 6, 7, 8 },
                new int[] { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32 });
        assertEquals(24, game.getBundle(0).frameAnchors.length);
        assertEquals(2, game.getBundle(1).frameData.length);
        assertEquals(5, game.getBundle(5).frameData.length);
        assertNotNull(game.getBundle(5).getFrameShape(1));
        for (int w = 0; w < 4; w++) {
            assertEquals(6, expect("/w" + w, new int[] { 0, 1 }, new int[] { 2 }).getBundle(1).frameData.length);
        }
        expect("/outro", new int[] { 0 }, new int[] { 1 });
        // The twelve palettes are stored by id 1 to 12 in slots 0 to 11; bytes 4 to 7 of each must
        // spell PLTE, the PNG chunk type that follows a chunk's four-byte length.
        ResourceManager pal = ResourceManager.load("/pal", null, null, 0);
        byte[][] palettes = new byte[12][];
        for (int id = 1; id <= 12; id++) {
            palettes[id - 1] = pal.getBytes(id);
            assertEquals("PLTE", new String(palettes[id - 1], 4, 4));
        }
        SpriteSheet bricks = SpriteSheet.loadFromResource("/bricks.s2", palettes);
        assertTrue(bricks.frameData[0].length > 0);
        // Loading the brick sheet with only the first palette must give the same frame count as
        // loading it with all twelve.
        assertEquals(bricks.frameCount, SpriteSheet.loadFromResource("/bricks.s2", new byte[][] { palettes[0] }).frameCount);
        // Frame ids run from 1 to frameCount; entries 2 and 3 of each frame rectangle must be
        // multiples of 8.
        for (int f = 1; f <= bricks.frameCount; f++) {
            assertEquals(0, bricks.getFrameRect(f)[2] % 8);
            assertEquals(0, bricks.getFrameRect(f)[3] % 8);
        }
        ResourceManager back = ResourceManager.load("/back", null, null, 0);
        for (int id = 0; id < 12; id++) {
            // The first byte of each of the 12 entries must be at least 10: 10 * 16 = 160 passes,
            // 9 * 16 = 144 fails.
            assertTrue(back.getBytes(id)[0] * 16 >= 8 * 20);
        }
        assertTrue(SpriteSheet.loadFromResource("/handson.s2", null).frameCount >= 1);
        assertTrue(SpriteSheet.loadFromResource("/splash.s2", null).frameCount >= 1);
    }

    @Test(timeout = 60000)
    public void everyLevelLoadsAndKeepsTheRules() throws Exception {
        // Sets option 3, loads the scores and starts a game, so Level.startLevel can then be
        // called for each level.
        Game.startLevel(0);
        boolean layers = false;
        boolean solid = false;
        for (int n = 0; n < 24; n++) {
            Level.startLevel(n);
            // Levels go to worlds in groups of six: n = 13 gives 13 * 4 / 24 = 2.
            assertEquals(n * 4 / 24, Level.loadedWorld);
            assertTrue(Level.unitCount >= 1 && Level.unitCount <= 3);
            assertTrue(Level.mapCols <= 64);
            assertTrue(Level.openCount > 0);
            int lowest = 0;
            for (int layer = 0; layer < Level.layerCount; layer++) {
                for (int i = 0; i < Level.cells[layer].length; i++) {
                    int cell = Level.cells[layer][i];
                    // The low byte of a cell plus the height looked up by bits 16 to 23 is the row
                    // the cell reaches, so lowest ends as the deepest row of any layer.
                    lowest = Math.max(lowest, (cell & 0xff) + Level.cellH[(cell >> 16) & 0xff]);
                    solid |= (cell & 0x8000000) != 0;
                }
            }
            assertTrue("room for the paddle in level " + n, Level.toPixelY(lowest) < Level.paddle.getY() - Level.TILE_SIZE * 4);
            layers |= Level.layerCount > 1;
            // The last level of each group, n = 5, 11, 17 and 23, must play resources[12] as its
            // music.
            if ((n + 1) % 6 == 0) {
                assertTrue(Level.music == Level.resources[12]);
            }
        }
        assertTrue(layers);
        assertTrue(solid);
    }
}
