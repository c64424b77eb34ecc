import java.util.Random;

import javax.microedition.lcdui.Graphics;

/* Random numbers and the loading bar. */
public class EffectKit
{
	private static Random random;

	public static void init()
	{
		random = new Random();
	}

	public static int random()
	{
		return random.nextInt() >>> 1;
	}

	/* A bar in a colour; style 2 adds a light top half. */
	public static void fillBar(Graphics g, int x, int y, int w, int h, int colour, int style)
	{
		g.setColor(colour);
		g.fillRect(x, y, w, h);
		if (style == 2)
		{
			g.setColor(colour | 0x808080);
			g.fillRect(x, y, w, h >> 1);
		}
	}
}
