import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* A round: a match-three on a board of sweets. The cursor moves with 2/4/6/8; 5 picks a sweet
 and a direction swaps it with its neighbour; lines of three or more clear and score. */
public abstract class Dialog
{
	private static final int[] colours = {0xE02040, 0xF08020, 0xF0E020, 0x30C040, 0x3070F0, 0xA040E0, 0xF070C0};

	protected int[] info;
	protected int level, score, moves, time;
	byte[] board;
	/**
	 * picked is -1 when no sweet is picked; resolveTimer is -1 when idle and counts down to the
	 * next clear while a cascade runs.
	 */
	private int kinds, cursor, picked = -1, chain, resolveTimer = -1, endTimer;
	private boolean pauseAsked;

	public Dialog(Object[] game)
	{
		info = (int[]) game[1];
		level = info[5];
		kinds = Tuning.kinds(level);
	}

	/* Has the round run out. */
	protected abstract boolean over();

	/* The counter of the round: moves or time left. */
	protected abstract String status();

	/* Called at the start and on every resume: the board is kept. */
	public void start()
	{
		if (board == null)
		{
			// The key packs info[7] into the thousands, so level must stay below 1000 or two keys
			// collide.
			board = LevelLoader.take(level + 1000 * info[7]);
		}
	}

	public void releaseKeys()
	{
		pauseAsked = false;
	}

	public int getScore()
	{
		return score;
	}

	/* 0 going on, 1 pause asked, 101 round over. */
	public int update(int elapsed)
	{
		if (pauseAsked)
		{
			pauseAsked = false;
			return 1;
		}
		// Once the end has begun, only this 1500 ms countdown runs; time stops and no cascade
		// moves on.
		if (endTimer > 0)
		{
			endTimer -= elapsed;
			return endTimer <= 0 ? 101 : 0;
		}
		time += elapsed;
		if (resolveTimer >= 0)
		{
			resolveTimer -= elapsed;
			if (resolveTimer < 0)
			{
				clearLines();
			}
		}
		else if (over())
		{
			endTimer = 1500;
		}
		return 0;
	}

	public boolean handleKey(int keycode, int type)
	{
		if (type == 1 || endTimer > 0)
		{
			return false;
		}
		int key = Platform.toKeyCode(keycode);
		// Type 1 was dropped above; any other non-zero type is a repeat, and soft keys and 5 act
		// only on the first press.
		if (type != 0 && (key == -6 || key == -7 || key == Canvas.KEY_NUM5))
		{
			return false;
		}
		if (key == -6 || key == -7)
		{
			pauseAsked = true;
			return false;
		}
		// The board takes no move while a cascade resolves.
		if (resolveTimer >= 0)
		{
			return false;
		}
		int c = cursor % LevelLoader.COLUMNS, r = cursor / LevelLoader.COLUMNS;
		int next;
		switch (key)
		{
		case Canvas.KEY_NUM2:
			next = r > 0 ? cursor - LevelLoader.COLUMNS : -1;
			break;
		case Canvas.KEY_NUM8:
			next = r < LevelLoader.ROWS - 1 ? cursor + LevelLoader.COLUMNS : -1;
			break;
		case Canvas.KEY_NUM4:
			next = c > 0 ? cursor - 1 : -1;
			break;
		case Canvas.KEY_NUM6:
			next = c < LevelLoader.COLUMNS - 1 ? cursor + 1 : -1;
			break;
		case Canvas.KEY_NUM5:
			picked = picked == -1 ? cursor : -1;
			return true;
		default:
			return false;
		}
		// At an edge next is -1, so nothing moves and a picked sweet stays picked.
		if (next != -1)
		{
			if (picked != -1)
			{
				// The cursor follows even when the swap is undone, and the pick is dropped either
				// way.
				swap(picked, next);
				picked = -1;
			}
			cursor = next;
		}
		return true;
	}

	/* Swap two sweets; a swap that makes no line is undone. */
	boolean swap(int a, int b)
	{
		byte t = board[a];
		board[a] = board[b];
		board[b] = t;
		// This looks at the whole board, so it relies on the board holding no line before the
		// swap.
		if (markLines(new boolean[board.length]) == 0)
		{
			board[b] = board[a];
			board[a] = t;
			return false;
		}
		moves++;
		// Resetting chain makes the first clear of this move score at times one.
		chain = 0;
		resolveTimer = 200;
		return true;
	}

	/* Mark the sweets that stand in a line of three or more; answer how many. */
	private int markLines(boolean[] marks)
	{
		int count = 0;
		for (int i = 0; i < board.length; i++)
		{
			for (int d = 0; d < 2; d++)
			{
				int step = d == 0 ? 1 : LevelLoader.COLUMNS;
				// room counts the cells from i to the end of its row (d 0) or its column (d 1), i
				// included.
				int room = d == 0 ? LevelLoader.COLUMNS - i % LevelLoader.COLUMNS : LevelLoader.ROWS - i / LevelLoader.COLUMNS;
				int n = 1;
				while (n < room && board[i + n * step] == board[i])
				{
					n++;
				}
				// A run of four is also seen again from its second cell; marks keeps each cell
				// counted once, also where a row and a column line cross.
				for (int j = 0; n >= 3 && j < n; j++)
				{
					if (!marks[i + j * step])
					{
						marks[i + j * step] = true;
						count++;
					}
				}
			}
		}
		return count;
	}

	/* Clear the lines and score them; what stands above falls and new sweets drop in.
	 Each cascade scores more; it goes on until no line is left. */
	private void clearLines()
	{
		boolean[] marks = new boolean[board.length];
		int cleared = markLines(marks);
		if (cleared == 0)
		{
			resolveTimer = -1;
			return;
		}
		chain++;
		// Five sweets on the second cascade score 5 * 10 * 2 = 100.
		score += cleared * 10 * chain;
		for (int c = 0; c < LevelLoader.COLUMNS; c++)
		{
			// to is the lowest free row; kept sweets move down in order.
			int to = LevelLoader.ROWS;
			for (int r = LevelLoader.ROWS - 1; r >= 0; r--)
			{
				if (!marks[r * LevelLoader.COLUMNS + c])
				{
					board[--to * LevelLoader.COLUMNS + c] = board[r * LevelLoader.COLUMNS + c];
				}
			}
			while (--to >= 0)
			{
				board[to * LevelLoader.COLUMNS + c] = (byte) (EffectKit.random() % kinds);
			}
		}
		// Clearing repeats every 250 ms until markLines finds nothing and sets resolveTimer back
		// to -1.
		resolveTimer = 250;
	}

	public void paint(Graphics g)
	{
		int w = Platform.getWidth(), h = Platform.getHeight();
		Object[] font = DCSweet.uiSet;
		int line = Layer.getFontHeight(font) + 2;
		Layer.drawBackground(g);
		Layer.drawString(font, g, Platform.formatText(Platform.getText(80), new String[]{"" + score}),
			2, 1, Graphics.LEFT | Graphics.TOP);
		Layer.drawString(font, g, status(), w - 2, 1, Graphics.RIGHT | Graphics.TOP);

		/* The board. */
		int size = Math.min((w - 4) / LevelLoader.COLUMNS,
			(h - line - Platform.getSoftKeyHeight() - 4) / LevelLoader.ROWS);
		int left = (w - size * LevelLoader.COLUMNS) >> 1;
		int top = line + 2;
		g.setColor(0x24123C);
		g.fillRect(left, top, size * LevelLoader.COLUMNS, size * LevelLoader.ROWS);
		for (int i = 0; i < board.length; i++)
		{
			int x = left + i % LevelLoader.COLUMNS * size, y = top + i / LevelLoader.COLUMNS * size;
			if (i == picked)
			{
				g.setColor(0x7050A0);
				g.fillRect(x, y, size, size);
			}
			int kind = board[i];
			// colours has seven entries, so Tuning.kinds must not exceed 7.
			g.setColor(colours[kind]);
			int m = size / 6, s = size - 2 * m;
			// Kinds with the same remainder share a shape and differ only in colour.
			switch (kind % 3)
			{
			case 0:
				g.fillArc(x + m, y + m, s, s, 0, 360);
				break;
			case 1:
				g.fillRoundRect(x + m, y + m, s, s, m * 2, m * 2);
				break;
			default:
				g.fillTriangle(x + size / 2, y + m, x + m, y + size - m, x + size - m, y + size - m);
				break;
			}
			if (i == cursor)
			{
				g.setColor(0xFFFFFF);
				g.drawRect(x, y, size - 1, size - 1);
				g.drawRect(x + 1, y + 1, size - 3, size - 3);
			}
		}

		/* The soft key that pauses. */
		int barHeight = Platform.getSoftKeyHeight();
		g.setColor(0x000000);
		g.fillRect(0, h - barHeight, w, barHeight);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString(DCSweet.menuLabel, w - 2, h - barHeight + 2, Graphics.RIGHT | Graphics.TOP);

		if (endTimer > 0)
		{
			Layer.drawString(DCSweet.fontSet, g, Platform.getText(84), w >> 1, h >> 1,
				Graphics.HCENTER | Graphics.BASELINE);
		}
	}
}
