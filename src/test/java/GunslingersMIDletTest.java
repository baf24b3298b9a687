/*
 * Drives the one running MIDlet through its two screen changes in a fixed order. Start shows a
 * splash alert whose start command switches to the game screen. Exit then shows a credits alert
 * whose quit command ends the game thread and the MIDlet. Both tests share the MIDlet that Host
 * starts, so the second depends on the screen the first leaves.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Start, then Exit, in this order: Exit ends the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GunslingersMIDletTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Host.start();
    }

    @Test
    public void test1StartShowsSplashThenGame() throws Exception {
        Display display = Display.getDisplay(Host.midlet);
        Alert splash = (Alert) display.getCurrent();
        assertSame(Host.get(Host.midlet, "splashImage"), splash.getImage());

        Command start = (Command) Host.get(Host.midlet, "startCommand");
        assertTrue(Host.commands(splash).contains(start));
        ((GunslingersMIDlet) Host.midlet).commandAction(start, splash);
        // The switch to the game screen is awaited by polling rather than asserted at once.
        Host.until(() -> display.getCurrent() instanceof GameScreen);
        assertSame(Host.get(Host.midlet, "gameScreen"), display.getCurrent());
    }

    @Test
    public void test2ExitShowsCreditsThenEnds() throws Exception {
        Display display = Display.getDisplay(Host.midlet);
        GunslingersMIDlet midlet = (GunslingersMIDlet) Host.midlet;
        midlet.commandAction((Command) Host.get(midlet, "exitCommand"), (GameScreen) Host.get(midlet, "gameScreen"));
        Host.until(() -> display.getCurrent() instanceof Alert);
        Alert credits = (Alert) display.getCurrent();
        assertSame(Host.get(midlet, "creditsImage"), credits.getImage());
        // Showing the credits does not end the game thread; only the quit command below does.
        assertTrue(Host.gameThread.isAlive());

        Command quit = (Command) Host.get(midlet, "quitCommand");
        assertEquals(Command.EXIT, quit.getCommandType());
        assertTrue(Host.commands(credits).contains(quit));
        midlet.commandAction(quit, credits);
        // The wait is bounded at two seconds, so a thread that never ends fails the next assertion
        // instead of hanging the run.
        Host.gameThread.join(2000);
        assertFalse(Host.gameThread.isAlive());
        // Once quit is handled, the emulator's context no longer holds this MIDlet.
        assertNotSame(midlet, org.microemu.MIDletBridge.getMIDletContext().getMIDlet());
    }
}
