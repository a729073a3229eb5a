/*
 * MIDlet entry point that builds the IqGameScreen canvas on the first startApp, shows it and
 * starts it; later startApp calls, as after a pause, only show the existing canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class IQ_Minimal extends MIDlet {
	public static BaseCanvas game;
	public static Display display;
  
    public IQ_Minimal() {
    	display = Display.getDisplay( this );
    }
  
    public final void startApp() {
      if( game == null ) {
        game = new IqGameScreen( this );
        display.setCurrent( game );
        game.start();
      } else {
        display.setCurrent( game );
      }
    }
    
    public final void pauseApp() {}

    public final void destroyApp( boolean unconditional ) {}

}
