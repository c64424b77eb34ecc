import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The best-score screen: a text box that scrolls; the back soft key leaves. */
public class Hud
{
	static Layer layer;

	public static void show(String text)
	{
		layer = new Layer();
		layer.setup(1, 1, 1);
		layer.setTitle(Platform.getText(44), (Image) null, 1);
		layer.addItem(0, 1, text, (Image[]) null, -1);
		layer.softKeys[1] = 5;
		layer.fit(Platform.getWidth(), Platform.getHeight(), false);
		layer.activate();
	}

	/* Non-zero when the player leaves. */
	public static int update(int dt)
	{
		return layer.update(dt) != null ? 1 : 0;
	}

	public static void paint(Graphics g)
	{
		layer.paint(g);
	}

	public static void handleKey(int keycode, int type)
	{
		layer.handleKey(keycode, type);
	}
}
