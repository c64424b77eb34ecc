/*
 * Wraps a text resource to the box width less 8 pixels when built, then paints a frame of the
 * border width centred across the screen, with the lines centred inside it.
 */
import javax.microedition.lcdui.Graphics;

/* A framed box with a wrapped hint, on the game's loading screen. */
public class HintBox
{
	private int width, height, y, border;
	private String[] lines;

	public HintBox(int width, int height, int y, int textId)
	{
		this.width = width;
		this.height = height;
		this.y = y;
		String text = Platform.getText(textId);
		lines = Layer.wrapText(text == null ? "" : text, DCSweet.uiSet, width - 8);
	}

	public void setBorder(int border)
	{
		this.border = border;
	}

	public void paint(Graphics g)
	{
		int x = (Platform.getWidth() - width) >> 1;
		g.setColor(0xCFB448);
		g.fillRect(x, y, width, height);
		g.setColor(0x3A1F5D);
		g.fillRect(x + border, y + border, width - 2 * border, height - 2 * border);
		int line = Layer.getFontHeight(DCSweet.uiSet) + 1;
		// The text block sits in the middle of the box: for a height of 60 and three lines of 12
		// pixels (font 11 plus 1), the first line starts 12 pixels below y.
		int top = y + ((height - lines.length * line) >> 1);
		for (int i = 0; i < lines.length; i++)
		{
			Layer.drawString(DCSweet.uiSet, g, lines[i], Platform.getWidth() >> 1, top + i * line,
				Graphics.HCENTER | Graphics.TOP);
		}
	}
}
