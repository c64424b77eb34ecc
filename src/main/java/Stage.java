import javax.microedition.lcdui.Image;

/* The more-games pages: one page an entry, switched with 4 and 6; the link soft key opens the page's link. */
public class Stage
{
	/* Per entry: [0] name text, [1] description text, [2] link text, [3] image (-1 none). */
	public static int[][] entries;
	public static int page, targetPage, pageCount, returnPage, ticks, linkCommand;
	public static String[] links;
	public static String link;
	public static Layer current, failLayer, noLinkLayer;
	public static Layer[] pageLayers;
	public static Image leftArrow, rightArrow;

	public static String[] loadNames()
	{
		String[] names = new String[entries[0].length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = Platform.getText(entries[0][i]);
		}
		return names;
	}

	/* Pages of descriptions, images and links, titled with the names (whose text ids are nameIds). */
	public static void build(int[] texts, int[] images, int[] nameIds, int[] linkIds, String[] names,
		int linkCommand, int backCommand)
	{
		Stage.linkCommand = linkCommand;
		pageCount = texts.length;
		leftArrow = arrow(true);
		rightArrow = arrow(false);
		int margin = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
		pageLayers = new Layer[pageCount];
		links = new String[pageCount];
		for (int i = 0; i < pageCount; i++)
		{
			links[i] = Platform.getText(linkIds[i]);
			pageLayers[i] = box(Platform.getText(texts[i]), backCommand, Platform.getWidth() - 2 * margin);
			pageLayers[i].setTitle(names[i], Platform.getImage(images[i]), 1);
			pageLayers[i].softKeys[0] = linkCommand;
		}
		failLayer = box(Platform.getText(46), backCommand, Platform.getWidth());
		noLinkLayer = box(Platform.getText(47), backCommand, Platform.getWidth());
	}

	private static Layer box(String text, int backCommand, int width)
	{
		Layer layer = new Layer();
		layer.setup(1, 1, 1);
		layer.addItem(0, 1, text, (Image[]) null, -1);
		layer.softKeys[1] = backCommand;
		layer.setBounds(0, 0, width, Platform.getHeight());
		return layer;
	}

	/* A triangle pointing left or right. */
	private static Image arrow(boolean left)
	{
		int[] rgb = new int[8 * 15];
		for (int y = 0; y < 15; y++)
		{
			for (int x = 0; x < 8; x++)
			{
				int reach = 7 - Math.abs(7 - y);
				rgb[y * 8 + x] = (left ? 7 - x : x) <= reach ? 0xFFE0407A : 0;
			}
		}
		return Image.createRGBImage(rgb, 8, 15, true);
	}
}
