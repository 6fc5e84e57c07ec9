/*
 * Starts the game: it creates a GLCanvas, attaches the Neustart, Info and Ende commands to it, and
 * handles them itself. The MIDlet lifecycle calls are passed to the canvas: starting shows and
 * unpauses it, pausing pauses it, and destroying puts it into its quit state.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GL extends MIDlet implements CommandListener {
	private Command c_exit;
	private Command c_restart = new Command( "Neustart", Command.SCREEN, 1 ); 
	private Command c_info = new Command("Info", Command.SCREEN, 1);
	private Alert info;
	private GLCanvas c;
	
	public GL() {
		c_exit = new Command( "Ende", Command.EXIT, 1 );
		info = new Alert("Program info", "<insert name here>\n(c) 2003 Max Beispiel <max@mail.example>", null, AlertType.INFO);
		// FOREVER keeps the info alert up until the user dismisses it, after which the display
		// returns to the canvas.
		info.setTimeout(Alert.FOREVER);
		c = new GLCanvas(this);
		c.addCommand(c_restart);
		c.addCommand(c_info);
		c.addCommand(c_exit);
		c.setCommandListener( this );
	}
	
	protected void startApp() {
		Display.getDisplay(this).setCurrent(c);
		c.pause(false);
	}

	protected void pauseApp() {
		c.pause(true);
	}

	protected void destroyApp(boolean unconditional) {
		c.quit();
	}

	public void commandAction( Command c, Displayable d ){
		if( c == c_exit ) {
			// notifyDestroyed does not call destroyApp itself, so this call is what sets the
			// canvas to quit and ends its game thread.
			destroyApp( false ); 
			notifyDestroyed(); 
		} else if( c == c_restart ) {
			// this.c is needed because the parameter c hides the canvas field.
			this.c.restart();
		} else if(c == c_info) {
			Display.getDisplay(this).setCurrent(info);
		}
	}
}
