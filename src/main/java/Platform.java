/*
 * Wraps the MIDP phone services in static helpers. Screen size comes from GameBase.instance, and
 * each resource is the file /res/<id>. Texts are loaded from "id=text" lines into a table, with
 * the language chosen on first lookup. Saved data is record 1 of a named store, and one sound
 * player is kept at a time. Keys are mapped to digit codes, and a 64-slot soft-key table is read
 * by Layer.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/* The phone: screen, resources, texts, records, sound and keys. */
public class Platform
{
	/* Display name and code of each language; texts are in /res/<code>. */
	private static final String[][] languages = {{"English", "en"}, {"Fran\u00e7ais", "fr"}};

	/**
	 * Integer id to string, filled by previewLanguage; empty when the language file could not be
	 * read.
	 */
	private static Hashtable texts;
	private static int language = -1;
	/**
	 * 0 mutes; the player level is volume * 20, so the default 3 gives 60 out of 100.
	 */
	private static int volume = 3;
	private static Player player;

	/* The soft-key table: label text, icon and action kind of each slot. */
	static int[] keyTexts = new int[64];
	static Image[] keyImages = new Image[64];
	static byte[] keyTypes = new byte[64];

	public static int getWidth()
	{
		return GameBase.instance.getWidth();
	}

	public static int getHeight()
	{
		return GameBase.instance.getHeight();
	}

	public static int getSoftKeyHeight()
	{
		return Font.getDefaultFont().getHeight() + 4;
	}

	/* A resource id is pack << 16 | index; each is the file /res/<id>. */
	public static byte[] readResource(int id)
	{
		return read("/res/" + id);
	}

	private static byte[] read(String name)
	{
		try
		{
			InputStream in = Platform.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Stops at the end of the stream, when read returns -1.
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// A missing resource makes getResourceAsStream give null, and the read then throws;
			// either way the answer is null.
			return null;
		}
	}

	public static Image getImage(int id)
	{
		try
		{
			return Image.createImage("/res/" + id);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String getCharMap(int id)
	{
		byte[] data = readResource(id);
		return data == null ? null : new String(data);
	}

	public static String[][] getLanguages()
	{
		return languages;
	}

	public static int getLanguage()
	{
		if (language == -1)
		{
			/* Start in the phone's language where there are texts for it. */
			String locale = System.getProperty("microedition.locale");
			int index = languages.length;
			// Counts down from the last language and stops at the first whose code starts the
			// locale; 0, English, is used when none match. Example: "fr-FR" gives 1.
			while (--index > 0 && (locale == null || !locale.startsWith(languages[index][1])))
			{}
			setLanguage(index);
		}
		return language;
	}

	public static void setLanguage(int index)
	{
		language = index;
		previewLanguage(languages[index][1]);
	}

	/* Load the texts of a language without choosing it. */
	public static void previewLanguage(String code)
	{
		texts = new Hashtable();
		String data;
		try
		{
			// When the file cannot be read, texts stays empty and every getText returns null;
			// redrawAll is not set.
			data = new String(read("/res/" + code), "UTF-8");
		}
		catch (Exception e)
		{
			return;
		}
		int start = 0;
		while (start < data.length())
		{
			int end = data.indexOf('\n', start);
			if (end == -1)
			{
				end = data.length();
			}
			String line = data.substring(start, end).trim();
			int eq = line.indexOf('=');
			// Only the first '=' splits, so a text may contain '='; lines without a key are
			// skipped.
			if (eq > 0)
			{
				texts.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
			}
			start = end + 1;
		}
		// Screens must be redrawn with the new texts.
		GameBase.redrawAll = true;
	}

	public static String getText(int id)
	{
		// Makes sure a language and its texts are loaded before the first lookup.
		getLanguage();
		return (String) texts.get(new Integer(id));
	}

	/* Put args[i] where the text says %i. */
	public static String formatText(String text, String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			int at = text.indexOf("%" + i);
			if (at != -1)
			{
				// Only the first %i is replaced. Example: "Score %0" with {"120"} gives "Score
				// 120".
				text = text.substring(0, at) + args[i] + text.substring(at + 2);
			}
		}
		return text;
	}

	public static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is kept; an empty store gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data)
	{
		try
		{
			// Creates the store when missing, then overwrites record 1 or adds it as the first.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static String getFeature(int n)
	{
		return GameBase.midlet.getAppProperty("Feature-" + n);
	}

	public static void playSound(int id, int loops)
	{
		// Stops the old player first, so only one plays at a time.
		stopSound();
		if (volume == 0)
		{
			return;
		}
		try
		{
			player = Manager.createPlayer(Platform.class.getResourceAsStream("/res/" + id), "audio/x-wav");
			player.realize();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
			player.setLoopCount(loops);
			player.start();
		}
		catch (Throwable t)
		{
			player = null;
		}
	}

	public static void stopSound()
	{
		try
		{
			// With no player the call throws, and the catch ignores it.
			player.close();
		}
		catch (Throwable t) {}
		player = null;
	}

	public static void setVolume(int level)
	{
		volume = level;
		if (level == 0)
		{
			stopSound();
		}
	}

	public static int getVolume()
	{
		return volume;
	}

	/* Digits, * and # as their characters; the navigation keys as the digits that stand for them. */
	public static int toKeyCode(int keycode)
	{
		if (keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9
			|| keycode == Canvas.KEY_STAR || keycode == Canvas.KEY_POUND)
		{
			return keycode;
		}
		int action;
		try
		{
			// getGameAction can throw for a code that is not valid; the code is then returned as
			// it is.
			action = GameBase.instance.getGameAction(keycode);
		}
		catch (Exception e)
		{
			return keycode;
		}
		switch (action)
		{
		case Canvas.UP:
			return Canvas.KEY_NUM2;
		case Canvas.LEFT:
			return Canvas.KEY_NUM4;
		case Canvas.FIRE:
			return Canvas.KEY_NUM5;
		case Canvas.RIGHT:
			return Canvas.KEY_NUM6;
		case Canvas.DOWN:
			return Canvas.KEY_NUM8;
		default:
			return keycode;
		}
	}

	/* The action kind of a soft-key command: 0 confirm, 2 back. */
	public static int getAction(int code)
	{
		// Codes outside the table give -1, which is neither confirm nor back.
		return code >= 0 && code < keyTypes.length ? keyTypes[code] : -1;
	}

	public static void registerGraphic(int slot, int textId, Image image, int type)
	{
		// Fills one slot of the three tables; the slot must be below 64.
		keyTexts[slot] = textId;
		keyImages[slot] = image;
		keyTypes[slot] = (byte) type;
	}

	public static void freeMemory()
	{
		System.gc();
	}

	public static Object[] newScoreTable()
	{
		Object[] table = new Object[4];
		DCSweet.initHighScores(table);
		return table;
	}

	public static Screen getScreen()
	{
		return new Screen();
	}
}
