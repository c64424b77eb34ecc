import javax.microedition.lcdui.Graphics;

/* The menu pointer drawn beside the selected item; it bobs from side to side. */
public class Cursor
{
	public int ticks;

	public void reset()
	{
		ticks = 0;
	}

	/* Points right at (x, y). */
	public void paint(Graphics g, int x, int y)
	{
		x -= ticks / 100 % 4;
		g.setColor(0xE0407A);
		g.fillTriangle(x - 7, y - 5, x - 7, y + 5, x, y);
	}
}
