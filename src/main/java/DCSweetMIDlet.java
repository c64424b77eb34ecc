/*
 * Builds and shows the game canvas once, runs its loop on its own thread, and on destroy asks that
 * loop to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* The start: shows the game and runs its loop. */
public class DCSweetMIDlet extends MIDlet
{
	private DCSweet game;

	protected void startApp()
	{
		// A start that follows a pause finds the game already running.
		if (game == null)
		{
			GameBase.midlet = this;
			game = new DCSweet();
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		game.exitRequested = true;
	}
}
