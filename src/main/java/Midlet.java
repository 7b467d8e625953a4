/*
 * Entry point that registers itself as the shared instance, then on the first start shows the game
 * canvas and runs it on its own thread.
 */
import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class Midlet extends MIDlet {
	public static Midlet instance;
	Display dispatcher;
	private GameCanvas gameLoop;

	public Midlet()
	{
		instance = this;
	}

	@Override
	protected final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent((Displayable) null);
		notifyDestroyed();
	}

	@Override
	protected final void pauseApp() {
		notifyPaused();
	}

	@Override
	protected final void startApp() {
		// Resumes after a pause skip this, so only one game thread is ever started.
		if (gameLoop == null) {
			gameLoop = GameCanvas.getInstance();
			dispatcher = Display.getDisplay(this);
			Display.getDisplay(this).setCurrent((Displayable) gameLoop);
			new Thread(gameLoop).start();
		}
	}
}
