/*
 * Starts the real MIDlet once in a headless MicroEmulator and gives the tests reflective access to
 * private fields and to a screen's commands. It also has helpers to feed game keys, step the game
 * clock and poll until a condition holds. start is synchronized and returns early once midlet is
 * set, so every test class may call it. The static midlet and gameThread are shared by all later
 * helpers and tests.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// the real MIDlet started once in MicroEmulator with no window, and what the tests reach through it
final class Host {
    static MIDlet midlet;
    static Thread gameThread; // the thread that startApp started

    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        // This must be set before the emulator starts, so AWT opens no window.
        System.setProperty("java.awt.headless", "true");
        // The threads alive before launch are recorded so the game thread can be picked out as a
        // new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Headless.main(new String[] {"--appclassloader", "system", "GunslingersMIDlet"});
        midlet = MIDletBridge.getMIDletContext().getMIDlet();
        // Waits until the MIDlet has put its first screen on the display.
        until(() -> Display.getDisplay(midlet).getCurrent() != null);
        until(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                // The game thread is the new thread whose stack shows GameScreen.run. It is polled
                // because it may not have entered run yet.
                if (!before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("GameScreen.run")) {
                    gameThread = e.getKey();
                }
            }
            return gameThread != null;
        });
    }

    /**
     * Builds a separate GameScreen with the level loaded but never started, so a test advances it
     * only through update and play.
     */
    static GameScreen screen(String level) throws Exception {
        start();
        GameScreen screen = new GameScreen();
        screen.loadLevel(level);
        set(screen, "currentLevel", level); // as run() does after a load
        return screen;
    }

    // holds or lets go of a game action key, as the phone's key events do
    static void key(GameScreen screen, int gameAction, boolean down) {
        if (down) {
            MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyPressed(screen, gameAction);
        } else {
            MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyReleased(screen, gameAction);
        }
    }

    /**
     * Steps in 10 ms updates, with any remainder rounded up. For example, 25 ms runs three updates
     * (30 ms), while 0 runs none.
     */
    static void play(GameScreen screen, int millis) {
        for (int t = 0; t < millis; t += 10) {
            screen.update(10);
        }
    }

    /**
     * getCommands is not public, so it is called by reflection and returns the screen's own
     * command Vector.
     */
    static Vector commands(Displayable displayable) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(displayable);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
     * must be declared there.
     */
    private static Field field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes up to 500 checks 10 ms apart, about five seconds, before failing.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
