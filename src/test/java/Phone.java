import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/* Runs the game in MicroEmulator inside the test's JVM, presses its keys and reads where it is. */
public class Phone
{
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/* Attributes of the jad beside the shipped ones, such as "Feature-16: on\n". */
	static String attributes = "";

	private static boolean started;

	/* Start the game as the shipped suite has it: the first time in a new phone, then again in the
	 same phone, whose records stay unless fresh. */
	static synchronized DCSweet start(boolean fresh) throws Exception
	{
		GameBase old = GameBase.instance;
		// The jad is written on every start, so a changed attributes value takes effect at the
		// next start.
		FileOutputStream jad = new FileOutputStream("target/test.jad");
		jad.write(("MIDlet-1: DCSweet,,DCSweetMIDlet\nMIDlet-Name: DCSweet\nMIDlet-Vendor: DCSweet\n"
			+ "MIDlet-Version: 1.0.0\nFeature-5: on\nFeature-6: on\n" + attributes).getBytes());
		jad.close();
		if (!started)
		{
			// With "--rms memory" the records last only as long as this JVM, which is why a later
			// start can keep or delete them.
			Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
				"--propertiesjad", "target/test.jad", "DCSweetMIDlet"});
			started = true;
		}
		else
		{
			// The 300 ms pause lets the old game see the request before its records are deleted
			// and the MIDlet starts again.
			old.exitRequested = true;
			Thread.sleep(300);
			String[] names = RecordStore.listRecordStores();
			// listRecordStores gives null when there are no stores, so the null check is needed.
			// Only a fresh start deletes the stores.
			for (int i = 0; fresh && names != null && i < names.length; i++)
			{
				RecordStore.deleteRecordStore(names[i]);
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// Waiting for a new instance and for its activeState stops state() from reading the old
		// game or a half-built new one.
		while (GameBase.instance == old || state() == null)
		{
			Thread.sleep(20);
		}
		return (DCSweet) GameBase.instance;
	}

	static Object get(String name) throws Exception
	{
		Field f = DCSweet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameBase.instance);
	}

	static Object[] state() throws Exception
	{
		return (Object[]) get("activeState");
	}

	/* The item on screen, or -1 while it is changing. */
	static int current() throws Exception
	{
		int[] vars = (int[]) state()[10];
		return vars[1] != -1 || vars[12] > 0 || vars[13] > 0 || (Boolean) get("loading") ? -1 : vars[0];
	}

	static Object[] screen() throws Exception
	{
		return (Object[]) state()[16];
	}

	static Layer layer() throws Exception
	{
		return (Layer) state()[11];
	}

	static void waitFor(int item) throws Exception
	{
		// Polls every 20 ms and fails after about 15 s, naming the item actually shown. The last
		// 150 ms lets that item settle before keys arrive.
		for (int t = 0; current() != item; t += 20)
		{
			if (t > 15000)
			{
				throw new AssertionError("waited for " + item + ", at " + ((int[]) state()[10])[0]);
			}
			Thread.sleep(20);
		}
		Thread.sleep(150);
	}

	static void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			GameBase.instance.keyPressed(code);
			GameBase.instance.keyReleased(code);
			// The pause gives the game's thread time to handle each press before the next one.
			Thread.sleep(150);
		}
	}

	/* Move the menu's selection down to an item and choose it. */
	static void choose(int item) throws Exception
	{
		for (int n = 0; layer().selected != item; n++)
		{
			if (n > 20)
			{
				throw new AssertionError("no item " + item);
			}
			keys(DOWN);
		}
		keys(FIRE);
	}

	/* Through the splashes, each skipped with 5, to the first-run language list. */
	static void toLanguageList() throws Exception
	{
		waitFor(16);
		keys(FIRE);
		waitFor(17);
		keys(FIRE);
		waitFor(8);
	}

	/* From a start to the main menu: the splashes skipped with 5, English chosen on a first run. */
	static void toMainMenu() throws Exception
	{
		// Each FIRE skips a splash until either the main menu (0) or the language list (8) shows.
		while (current() != 0 && current() != 8)
		{
			keys(FIRE);
		}
		if (current() == 8)
		{
			keys(FIRE);
			waitFor(0);
		}
	}
}
