import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// just the start menu and controller for the game canvas
public class GunslingersMIDlet extends MIDlet implements CommandListener {
    private Display display; // the main display to present the canvas or ui's
    private GameScreen gameScreen;// main game canvas
    private Alert alert; // only for display the splash and credits
    private Command exitCommand, startCommand, quitCommand, okCommand;
   
    private static Image splashImage, creditsImage;
    
    /**
     * Runs again on every resume. The screens are built only on the first call, and each call
     * shows the alert again.
     */
    public void startApp() {
    	if (gameScreen == null) {
			try{
				// the canvas is created here and only once
				gameScreen = new GameScreen();
				gameScreen.start(); // thread created in here
				
				// The Exit on the game screen is an OK-type command, so it opens the credits
				// rather than quitting. Only quitCommand has type EXIT.
				exitCommand = new Command("Exit", Command.OK, 0);
				quitCommand = new Command("Exit", Command.EXIT, 0);
				okCommand = new Command("OK", Command.OK, 0);
				startCommand = new Command("Start", Command.OK, 0);
				
				gameScreen.addCommand(exitCommand);
				gameScreen.setCommandListener(this);
				
				alert = new Alert("Splash");
				alert.setTimeout(Alert.FOREVER);
				alert.addCommand(startCommand);
				alert.setCommandListener(this);
				
				splashImage = Image.createImage("/splash.png");
				creditsImage = Image.createImage("/credits.png");
				
				alert.setImage(splashImage);
				
			}catch(Exception e){System.out.println(e);}
		}
		display = Display.getDisplay(this);
		display.setCurrent(alert); // all action starts here
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) {
    	// here we terminate the thread created in gameScreen class
    	gameScreen.stop();
    }
    
    public void commandAction(Command c, Displayable s) {
    	if (c == startCommand) {
			display.setCurrent(gameScreen); // tell display to switch to this canvas
		}else
		if (c == exitCommand) {
			// The credits reuse the splash alert, with its Start swapped for the EXIT-typed quit.
			alert.removeCommand(startCommand);
			alert.addCommand(quitCommand);
			alert.setImage(creditsImage);
			
			display.setCurrent(alert); // tell display to switch to this alert
		}
		// Any EXIT-typed command ends the MIDlet. Stopping the game thread first lets its level
		// loops end.
		if (c.getCommandType() == Command.EXIT) {
			destroyApp(true); // clean up
			notifyDestroyed(); // notify to midp
		}else
		if (c == okCommand) {
			display.setCurrent(gameScreen);
		}
	}
}
