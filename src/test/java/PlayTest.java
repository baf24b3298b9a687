/*
 * Plays the shipped levels on a GameScreen advanced only by update and Host.play, with keys fed
 * through Host.key. It checks moving, jumping and fall damage, the firing limits, a bandit's
 * patrol, shot and death, the ammo and crate pickups, and the restart after the last life. Each
 * test replaces the static screen. The helpers read the screen's private fields by name on every
 * call, so a restart that swaps in a new Player is still seen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import static org.junit.Assert.*;

// the player's moves, shots and pickups, the bandits, and a death, played on the shipped levels
public class PlayTest {
    private static GameScreen screen;

    private static Player player() {
        return (Player) Host.get(screen, "player");
    }

    private static Vector list(String name) {
        return (Vector) Host.get(screen, name);
    }

    /**
     * Steps millis plus 20 ms in all.
     */
    private static void hold(int gameAction, int millis) {
        Host.key(screen, gameAction, true);
        Host.play(screen, millis);
        Host.key(screen, gameAction, false);
        Host.play(screen, 20); // the host reports a key as held for one more poll
    }

    /**
     * Compares by identity, so this tells whether that exact sprite is still drawn.
     */
    private static boolean inLayers(Sprite sprite) {
        LayerManager layers = (LayerManager) Host.get(screen, "layers");
        for (int i = 0; i < layers.getSize(); i++) {
            if (layers.getLayerAt(i) == sprite) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void movesJumpsOnceAndLandsHard() throws Exception {
        screen = Host.screen("/cave.level");
        // Lets the level settle for 200 ms before any key is pressed.
        Host.play(screen, 200);
        Player player = player();
        hold(Canvas.LEFT, 600);
        int x = player.sprite.getX();
        // x must lie between 13 and 15, so the player stops within three pixels of the wall edge
        // at 16.
        assertTrue("the left wall stops the player", x < 16 && x + 3 >= 16);
        hold(Canvas.RIGHT, 300);
        // Holding right for 300 ms must carry the player more than 25 pixels.
        assertTrue(player.sprite.getX() > x + 25);

        int lives = player.lives;
        int y = player.sprite.getY();
        int top = y;
        Host.key(screen, Canvas.UP, true);
        // Runs 1500 ms with up held, keeping the highest point reached, which is the smallest y.
        for (int t = 0; t < 1500; t += 10) {
            screen.update(10);
            top = Math.min(top, player.sprite.getY());
            if (t == 300) { // pressed again in the air
                Host.key(screen, Canvas.UP, false);
                Host.play(screen, 20);
                Host.key(screen, Canvas.UP, true);
            }
        }
        // Pressing up again at 300 ms must add no height: the rise stays between 10 and 25 pixels,
        // the player lands back at y and loses no life.
        assertTrue("one jump, about a tile high", y - top > 10 && y - top < 25);
        assertEquals(y, player.sprite.getY());
        assertEquals(lives, player.lives);
        // Up is released and polled before the next press, so that press counts as new.
        Host.key(screen, Canvas.UP, false);
        Host.play(screen, 20);
        hold(Canvas.UP, 100);
        assertTrue("a landed player jumps again", player.sprite.getY() < y);

        Host.play(screen, 1500);
        player.setPosition(player.sprite.getX(), 16); // four tiles above the floor
        Host.play(screen, 1500);
        assertEquals(y, player.sprite.getY());
        // Landing from that height costs exactly one life and ends at the same floor y.
        assertEquals(lives - 1, player.lives);
    }

    @Test
    public void firesOneBulletAPressTheWayThePlayerFaces() throws Exception {
        screen = Host.screen("/cave.level");
        Host.play(screen, 200);
        Player player = player();
        Sprite revolver = (Sprite) Host.get(screen, "revolver");
        Vector bullets = list("playerBullets");
        Host.key(screen, Canvas.FIRE, true);
        // The player starts with 6 rounds, so one shot leaves 5. The revolver frame follows the
        // count here: 5, then 4 after the second shot.
        Host.play(screen, 300); // held, not pressed again
        assertEquals(1, bullets.size());
        assertEquals(5, player.ammo);
        assertEquals(5, revolver.getFrame());
        Bullet right = (Bullet) bullets.elementAt(0);
        int x = right.sprite.getX();
        Host.key(screen, Canvas.FIRE, false);
        Host.play(screen, 20);
        // Turning left before firing makes the second bullet travel left while the first keeps
        // moving right.
        hold(Canvas.LEFT, 10);
        hold(Canvas.FIRE, 10);
        assertEquals(2, bullets.size());
        assertTrue(right.sprite.getX() > x);
        Bullet left = (Bullet) bullets.elementAt(1);
        x = left.sprite.getX();
        hold(Canvas.FIRE, 10); // inside the 250 ms pause
        assertEquals(2, bullets.size());
        assertTrue(left.sprite.getX() < x);
        assertEquals(4, revolver.getFrame());

        // With no ammo, and the 300 ms wait past the firing pause, a press adds no bullet and the
        // revolver shows frame 6.
        player.ammo = 0;
        Host.play(screen, 300);
        hold(Canvas.FIRE, 10);
        assertEquals(2, bullets.size());
        assertEquals(6, revolver.getFrame());
    }

    @Test
    public void banditPatrolsFiresAndDies() throws Exception {
        screen = Host.screen("/random2.level"); // a bandit between two one-tile walls
        Bandit bandit = (Bandit) list("enemies").elementAt(0);
        // The bandit starts at 13 * 16 - 4 = 204, with the same 4-pixel offset as in the level
        // test.
        int start = 13 * 16 - 4, least = start;
        for (int t = 0; t < 900; t += 100) { // turns by its timer only after 1000 ms
            screen.update(100);
            least = Math.min(least, bandit.sprite.getX());
        }
        // The leftmost x must be from 173 to 176, so the bandit's edge stops against the wall at
        // 176.
        assertTrue("the wall at 176 stops the bandit", least < start && least + 3 >= 176 && least + 3 < 180);
        assertTrue("and it turns back", bandit.sprite.getX() > least);

        Player player = player();
        player.setPosition(230, 80); // in front of the bandit
        Host.play(screen, 50);
        // Within 50 ms of the player appearing there, the bandit has fired once.
        assertEquals(1, list("enemyBullets").size());
        Host.play(screen, 250);
        // After 250 ms more the enemy bullet is gone and the player still has 5 lives.
        assertEquals(0, list("enemyBullets").size());
        assertEquals(5, player.lives);

        // The player turns left, toward the bandit, before firing.
        hold(Canvas.LEFT, 10);
        hold(Canvas.FIRE, 10);
        Host.play(screen, 200);
        assertEquals(0, list("playerBullets").size());
        // A hit bandit stays in the list while it dies and is removed from the list and the layers
        // about 300 ms later.
        assertTrue(list("enemies").contains(bandit)); // hit, dying
        Host.play(screen, 300);
        assertFalse(list("enemies").contains(bandit));
        assertFalse(inLayers(bandit.sprite));
        assertEquals(5, player.lives);
    }

    @Test
    public void ammoAddsSixUpTo24AndCrateAddsTwoLives() throws Exception {
        // Each pair is the starting ammo and the expected result. 6 + 6 gives 12, while 22 + 6 is
        // capped at 24.
        for (int[] rounds : new int[][] {{6, 12}, {22, 24}}) {
            screen = Host.screen("/cave.level");
            player().ammo = rounds[0];
            hold(Canvas.RIGHT, 600); // over the ammo box
            assertEquals(rounds[1], player().ammo);
        }
        Pickup crate = (Pickup) list("pickups").elementAt(0);
        // Moving the player onto the crate raises lives to 8 and removes the crate from the
        // pickups and the layers.
        player().setPosition(2 * 16, 80);
        Host.play(screen, 20);
        assertEquals(8, player().lives);
        assertTrue(list("pickups").isEmpty());
        assertFalse(inLayers(crate.sprite));
    }

    @Test
    public void deathRestartsTheLevelWithSixLivesAndKeptAmmo() throws Exception {
        screen = Host.screen("/cave.level");
        // Each pair is the ammo before death and after the restart: 9 is kept, while 2 is raised
        // to 6.
        for (int[] rounds : new int[][] {{9, 9}, {2, 6}}) {
            Player player = player();
            player.lives = 1;
            player.ammo = rounds[0];
            player.setPosition(4 * 16, 16); // a hard landing takes the last life
            // The fall is capped at 2000 ms so a life that is never lost fails the assertion
            // instead of looping.
            for (int t = 0; player.lives > 0 && t < 2000; t += 10) {
                screen.update(10);
            }
            assertEquals(0, player.lives);
            Host.play(screen, 10);
            // One step after the last life is lost, the same Player remains, showing a two-frame
            // sequence.
            assertSame("the death animation", player, player());
            assertEquals(2, player.sprite.getFrameSequenceLength());
            // After 300 ms the level restarts with a new Player holding 6 lives.
            Host.play(screen, 300);
            Player next = player();
            assertNotSame(player, next);
            assertEquals(6, next.lives);
            assertEquals(rounds[1], next.ammo);
            // One more 20 ms step puts the new player on the start marker at x = 64. The second
            // round reuses this restarted screen.
            Host.play(screen, 20);
            assertEquals(4 * 16, next.sprite.getX()); // on the start marker
        }
    }
}
