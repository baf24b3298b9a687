/*
 * Checks that the loader reads a base and an overlay tile layer from a level file and refuses a
 * truncated file. It also checks that loading a level into GameScreen turns overlay markers into
 * the player, bandit, pickups and goal, then clears those markers. The last test checks that
 * reaching each goal moves along the level list and wraps from the last level back to the first.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// the level files, the set-up of a level from its markers, and the goal that ends it
public class LevelTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    @Test
    public void loaderReadsBothLayersAndRejectsShortFile() throws Exception {
        Image tiles = Image.createImage("/canyon_tiles.png");
        TileMapLoader loader = new TileMapLoader();
        loader.load("/cave.level", tiles);
        // cave.level is 26 columns wide and 8 rows high. The cells below sit on row 6, where the
        // player marker and goal marker lie.
        assertEquals(26, loader.baseLayer.getColumns());
        assertEquals(8, loader.overlayLayer.getRows());
        assertEquals(1, loader.baseLayer.getCell(8, 6));
        assertEquals(0, loader.baseLayer.getCell(4, 6));
        assertEquals(2, loader.overlayLayer.getCell(4, 6));
        assertEquals(5, loader.overlayLayer.getCell(22, 6));
        try {
            // A file holding fewer cells than its stated size must end in an IOException, not a
            // partly filled layer.
            loader.load("/short.level", tiles);
            fail("a file shorter than its size loaded");
        } catch (IOException expected) {
        }

        // a stream may hand over a whole file in several reads
        URL classes = TileMapLoader.class.getProtectionDomain().getCodeSource().getLocation();
        // This loader defines its own copy of TileMapLoader instead of delegating, so that copy's
        // resource reads go through the getResourceAsStream below. Each read there returns at most
        // 100 bytes, so the final assertion holds only if load keeps reading until the whole file
        // is in.
        Class<?> chunked = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("TileMapLoader") ? findClass(name) : super.loadClass(name, resolve);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        }.loadClass("TileMapLoader");
        // The copy is a different class from the test's TileMapLoader, so it can only be created
        // and called by reflection.
        Object chunkedLoader = chunked.newInstance();
        chunked.getMethod("load", String.class, Image.class).invoke(chunkedLoader, "/cave.level", tiles);
        assertEquals(5, ((TiledLayer) Host.get(chunkedLoader, "overlayLayer")).getCell(22, 6));
    }

    @Test
    public void loadLevelPlacesItemsOnTheirMarkers() throws Exception {
        GameScreen screen = Host.screen("/cave.level");
        // A zero-millisecond step, so the positions below are read after one update with no time
        // passing.
        screen.update(0);
        Player player = (Player) Host.get(screen, "player");
        // The marker at column 4, row 6 gives x = 64 and y = 96 - 16 = 80, one tile above the
        // marker row.
        assertEquals(4 * 16, player.sprite.getX());
        assertEquals(6 * 16 - 16, player.sprite.getY());
        Bandit bandit = (Bandit) ((Vector) Host.get(screen, "enemies")).elementAt(0);
        // The bandit is drawn 4 pixels left of its column: 9 * 16 - 4 = 140.
        assertEquals(9 * 16 - 4, bandit.sprite.getX());
        assertEquals(4 * 16 - 16, bandit.sprite.getY());
        Vector pickups = (Vector) Host.get(screen, "pickups");
        assertEquals(2, pickups.size());
        Pickup crate = (Pickup) pickups.elementAt(0);
        Pickup ammo = (Pickup) pickups.elementAt(1);
        assertEquals(1, crate.type);
        // The crate sits half a tile above its row (y = 88), and the ammo box 2 pixels right of
        // column 6 (x = 98).
        assertEquals(6 * 16 - 8, crate.sprite.getY());
        assertEquals(0, ammo.type);
        assertEquals(6 * 16 + 2, ammo.sprite.getX());
        Goal goal = (Goal) ((Vector) Host.get(screen, "goals")).elementAt(0);
        assertEquals(22, goal.tileX);
        assertEquals(6, goal.tileY);
        TiledLayer overlay = (TiledLayer) Host.get(screen, "mapOverlay");
        // Marker cells at columns 2, 4, 6 and 22 of row 6, and at (9, 4), are cleared to 0. The
        // ordinary tile at (8, 6) stays 1.
        for (int x : new int[] {2, 4, 6, 22}) {
            assertEquals(0, overlay.getCell(x, 6));
        }
        assertEquals(0, overlay.getCell(9, 4));
        assertEquals(1, overlay.getCell(8, 6));
    }

    @Test
    public void goalLoadsTheNextLevelAndTheLastLeadsToTheFirst() throws Exception {
        // Unlike Host.screen, this screen is started, so its own thread loads each level.
        GameScreen screen = new GameScreen();
        screen.start();
        Vector names = (Vector) Host.get(screen, "levelNames");
        // i runs up to names.size(), so the last goal must lead back to element 0.
        for (int i = 0; i <= names.size(); i++) {
            String level = (String) names.elementAt(i % names.size());
            // Waits for the game thread to finish the level change before that level's goal is
            // read.
            Host.until(() -> level.equals(Host.get(screen, "currentLevel")));
            Goal goal = (Goal) ((Vector) Host.get(screen, "goals")).elementAt(0);
            ((Player) Host.get(screen, "player")).setPosition(goal.tileX * 16, goal.tileY * 16 - 16);
        }
        // Stops the thread this test started.
        screen.stop();
    }
}
