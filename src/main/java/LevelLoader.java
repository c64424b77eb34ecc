import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Frame sets drawn from shorts, scaled images, and the queue of level boards built while a loading bar shows. */
public class LevelLoader
{
	public static final int COLUMNS = 8, ROWS = 8;

	private static Vector pending;
	private static Hashtable boards;

	/* Each frame: groups of x, y, w, h, colour high 16 bits, colour low 16 bits. */
	public short[][] frames;
	public int[] bounds = new int[4];

	public LevelLoader(short[][] frames, boolean measure)
	{
		this.frames = frames;
		if (measure)
		{
			select(0, -1, true);
		}
	}

	/* Read one frame a resource. */
	public static short[][] loadFrames(int[] ids, boolean optional)
	{
		short[][] frames = new short[ids.length][];
		for (int i = 0; i < ids.length; i++)
		{
			byte[] data = Platform.readResource(ids[i]);
			frames[i] = new short[data == null ? 0 : data.length / 2];
			for (int j = 0; j < frames[i].length; j++)
			{
				frames[i][j] = (short) ((data[2 * j] & 0xff) << 8 | data[2 * j + 1] & 0xff);
			}
		}
		return frames;
	}

	/* Set bounds to the box of a frame, relative to where it is drawn. */
	public void select(int frame, int anchor, boolean whole)
	{
		short[] f = frames[frame];
		int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		for (int i = 0; i + 5 < f.length; i += 6)
		{
			x0 = Math.min(x0, f[i]);
			y0 = Math.min(y0, f[i + 1]);
			x1 = Math.max(x1, f[i] + f[i + 2]);
			y1 = Math.max(y1, f[i + 1] + f[i + 3]);
		}
		bounds[0] = x0;
		bounds[1] = y0;
		bounds[2] = x1 - x0;
		bounds[3] = y1 - y0;
	}

	public void draw(Graphics g, int frame, int x, int y)
	{
		short[] f = frames[frame];
		for (int i = 0; i + 5 < f.length; i += 6)
		{
			g.setColor((f[i + 4] & 0xffff) << 16 | f[i + 5] & 0xffff);
			g.fillRect(x + f[i], y + f[i + 1], f[i + 2], f[i + 3]);
		}
	}

	/* The image scaled by a 16.16 factor, or null where there is none. */
	public static Image loadImage(int id, int frame, int scale)
	{
		Image image = Platform.getImage(id);
		if (image == null || scale == 65536)
		{
			return image;
		}
		int w = image.getWidth(), h = image.getHeight();
		int sw = Math.max(1, w * scale >> 16), sh = Math.max(1, h * scale >> 16);
		int[] src = new int[w * h], dst = new int[sw * sh];
		image.getRGB(src, 0, w, 0, 0, w, h);
		for (int i = 0; i < dst.length; i++)
		{
			dst[i] = src[(i / sw * h / sh) * w + i % sw * w / sw];
		}
		return Image.createRGBImage(dst, sw, sh, true);
	}

	/* Queue the board of the first level. */
	public static void init()
	{
		pending = new Vector();
		boards = new Hashtable();
		queue(0);
	}

	/* Queue the board of a level (+1000 for a timed round). */
	public static void queue(int level)
	{
		Integer key = new Integer(level);
		if (boards.get(key) == null && !pending.contains(key))
		{
			pending.addElement(key);
		}
	}

	public static int pendingCount()
	{
		return pending.size();
	}

	/* Build the next queued board: sweets of the level's kinds, with no line of three. */
	public static void processNext()
	{
		if (pending.isEmpty())
		{
			return;
		}
		Integer level = (Integer) pending.elementAt(0);
		pending.removeElementAt(0);
		int kinds = Tuning.kinds(level.intValue() % 1000);
		byte[] board = new byte[COLUMNS * ROWS];
		for (int i = 0; i < board.length; i++)
		{
			int c = i % COLUMNS;
			do
			{
				board[i] = (byte) (EffectKit.random() % kinds);
			}
			while (c >= 2 && board[i] == board[i - 1] && board[i] == board[i - 2]
				|| i >= 2 * COLUMNS && board[i] == board[i - COLUMNS] && board[i] == board[i - 2 * COLUMNS]);
		}
		boards.put(level, board);
	}

	/* The board built for a level, building it now if it was not. */
	public static byte[] take(int level)
	{
		Integer key = new Integer(level);
		if (boards.get(key) == null)
		{
			pending.insertElementAt(key, 0);
			processNext();
		}
		byte[] board = (byte[]) boards.get(key);
		boards.remove(key);
		return board;
	}
}
