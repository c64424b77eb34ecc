/*
 * Runs a frame loop on its own thread: each pass measures the time since the last pass, hands it
 * to update, paints and waits for the paint to finish, then sleeps so a frame takes about 40 ms.
 * Key events and the canvas being hidden are passed to the subclass's handlers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/* A full-screen canvas that runs the game's frame loop. */
public abstract class GameBase extends Canvas implements Runnable
{
	public static GameBase instance;
	public static boolean redrawAll;
	public static MIDlet midlet;

	public boolean exitRequested;
	private long clock;

	public GameBase()
	{
		instance = this;
		setFullScreenMode(true);
	}

	public abstract void update(int dt);

	public abstract void handleKey(int keycode, int type);

	public abstract void onCommand(int event);

	public abstract String[][] getMenuItems();

	public abstract String formatInt(int value);

	/* Time spent before this call is not counted in the next frame. */
	public void restartClock()
	{
		clock = System.currentTimeMillis();
	}

	public static boolean openUrl(String url)
	{
		try
		{
			midlet.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void run()
	{
		restartClock();
		while (!exitRequested)
		{
			long start = System.currentTimeMillis();
			// restartClock moves the base, so a long stall is not handed to update as one large
			// step.
			int dt = (int) (start - clock);
			clock = start;
			update(dt);
			repaint();
			serviceRepaints();
			redrawAll = false;
			try
			{
				// A frame that took 15 ms sleeps 25 ms; one that overran sleeps at least 1 ms, so
				// other threads still get to run.
				Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException ie) {}
		}
		Platform.stopSound();
		midlet.notifyDestroyed();
	}

	/**
	 * Key type codes: 0 pressed, 1 released, 2 repeated.
	 */
	protected void keyPressed(int keycode)
	{
		handleKey(keycode, 0);
	}

	protected void keyReleased(int keycode)
	{
		handleKey(keycode, 1);
	}

	protected void keyRepeated(int keycode)
	{
		handleKey(keycode, 2);
	}

	protected void hideNotify()
	{
		onCommand(1);
	}
}
