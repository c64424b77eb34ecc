/*
 * Checks a Layer on its own inside a started phone. It covers how the selection moves over items,
 * how a gauge keeps its value in range and reports a change, and how text is broken into lines to
 * fit a width.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayerTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		// Runs once before all tests here, with fresh records.
		Phone.start(true);
	}

	private static Layer layer()
	{
		Layer layer = new Layer();
		layer.setup(0, 5, 0);
		return layer;
	}

	@Test
	public void selectionSkipsHiddenAndTextItemsAndWraps()
	{
		Layer layer = layer();
		layer.addItem(0, 1, "text", (Image[]) null, -1);
		layer.addItem(2, 0, "a", (Image[]) null, 7);
		layer.addItem(3, 1, "text", (Image[]) null, -1);
		layer.addItem(4, 0, "b", (Image[]) null, 8);
		// Item 0 is text with command -1, so selecting 0 is expected to land on item 2; down then
		// reaches 4 and wraps back to 2.
		layer.select(0);
		assertEquals(2, layer.selected);
		layer.handleKey(Phone.DOWN, 0);
		assertEquals(4, layer.selected);
		layer.handleKey(Phone.DOWN, 0);
		assertEquals(2, layer.selected);
		// Up from 2 wraps to 4, so fire reports kind 1 with item 4's command 8.
		layer.handleKey(Phone.UP, 0);
		layer.handleKey(Phone.FIRE, 0);
		assertArrayEquals(new int[]{1, 8}, layer.update(0));
	}

	@Test
	public void gaugeStaysWithinZeroAndItsMax()
	{
		Layer layer = layer();
		layer.addGauge(0, "v", (Image[]) null, 4, 5, 9);
		layer.select(0);
		layer.handleKey(Phone.RIGHT, 0);
		// The gauge starts at 4 of max 5: one step right reports its command 9, a second step at
		// the max reports nothing.
		assertArrayEquals(new int[]{1, 9}, layer.update(0));
		layer.handleKey(Phone.RIGHT, 0);
		assertNull(layer.update(0));
		assertEquals(5, layer.gaugeValues[0]);
		// Seven steps left from 5 must stop at 0.
		for (int i = 0; i < 7; i++)
		{
			layer.handleKey(Phone.LEFT, 0);
		}
		assertEquals(0, layer.gaugeValues[0]);
	}

	@Test
	public void textWrapsToTheWidthAndBreaksAtBackslashN()
	{
		Font font = (Font) Layer.itemFont[0];
		int width = font.stringWidth("aaa bbb");
		// The width fits "aaa bbb" exactly, so ccc starts a new line, and the backslash-n in the
		// text forces the break before ddd.
		String[] lines = Layer.wrapText("aaa bbb ccc\\nddd", Layer.itemFont, width);
		assertArrayEquals(new String[]{"aaa bbb", "ccc", "ddd"}, lines);
	}
}
