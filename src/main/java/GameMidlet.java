import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's Canvas and starts its thread.
 */
public class GameMidlet extends MIDlet {
	static GameMidlet instance;
	static GameCanvas canvas;

	public GameMidlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, but the canvas and its thread start only once.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	/** Ends the game thread after its current frame. */
	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}
}
