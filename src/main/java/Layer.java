/*
 * Builds menus and text boxes out of arrays that run side by side, one entry per item, which setup
 * sizes and addItem, addChoice and addGauge fill. A layer is then placed with fit or setBounds and
 * reset with activate before it is used. handleKey scrolls a text box, moves the selection, steps
 * a choice or gauge, or stores a pending result; update hands that result back once and advances
 * the shared static cursor. paintAt draws the frame, the title, the items clipped between title
 * and soft-key bar, and the bar. Wrapped text is cached per width, and the static fonts and frame
 * sets are shared by every layer.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* A menu or text box: a title, items (actions, texts, choices, gauges) and two soft keys. */
public class Layer
{
	/**
	 * Each font is an Object[] of three: the phone Font, the fill colour as an Integer, and the
	 * outline colour as an Integer, with -1 for no outline; setup copies these statics, so they
	 * must be set before it runs.
	 */
	public static Object[] defaultFont, titleFont, itemFont;
	public static LevelLoader frameSet, frameSetAlt, arrowSet, arrowSetAlt;
	public static int frameHeight, frameHeightAlt, arrowWidth, arrowWidthAlt;
	/**
	 * One shared cursor whose ticks each layer's update advances; it also times the item frames in
	 * cursorFrame.
	 */
	public static Cursor cursor;

	public int style, mode, selected;
	public int[] softKeys = {-1, -1};
	public int[] gaugeValues, itemFrameCounts;
	public LevelLoader[] itemFrames, choiceFrames;

	private int type, flags, x, y, width, height, scroll;
	private String title;
	private Image titleImage;
	private LevelLoader titleFrames;
	private int titleAnchor;
	/* Kind of each item: -1 none, 0 action, 1 text, 2 choice, 3 gauge. */
	private int[] kinds, commands, maxValues;
	String[] texts;
	private String[][] choices, wrapped;
	private int wrappedWidth;
	private Image[][] images;
	private Object[] fontTitle, fontItem, fontSelected;
	private int[] result;

	/* A phone font in a colour, with an outline colour (-1 none); there is no bitmap font art. */
	public static void createFont(Object[] font, Image image, String charMap, Font phoneFont,
		int colour, int outlineColour) throws IOException
	{
		// The image and charMap arguments are not read; only the first three slots of font are
		// written.
		font[0] = phoneFont;
		font[1] = new Integer(colour);
		font[2] = new Integer(outlineColour);
	}

	public static int getFontHeight(Object[] font)
	{
		return ((Font) font[0]).getHeight();
	}

	public static void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor)
	{
		g.setFont((Font) font[0]);
		int outline = ((Integer) font[2]).intValue();
		// The outline is the text drawn four times, one pixel off on each side, before the fill
		// colour goes on top.
		if (outline != -1)
		{
			g.setColor(outline);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x, y + 1, anchor);
		}
		g.setColor(((Integer) font[1]).intValue());
		g.drawString(text, x, y, anchor);
	}

	/* Split a text into lines that fit the width; the two characters \n break a line. */
	public static String[] wrapText(String text, Object[] font, int width)
	{
		Font f = (Font) font[0];
		Vector lines = new Vector();
		int start = 0;
		// The loop runs while start <= length, so a text ending in a break gives a last empty
		// line, and an empty text gives one empty line.
		while (start <= text.length())
		{
			// The break is the two characters backslash and n, not a newline, so start moves on by
			// 2 past it.
			int end = text.indexOf("\\n", start);
			String part = text.substring(start, end == -1 ? text.length() : end);
			while (f.stringWidth(part) > width)
			{
				int cut = part.length();
				// Searches back for the last space whose prefix still fits; cut reaches 0 when
				// none does.
				while (--cut > 0 && (part.charAt(cut) != ' ' || f.substringWidth(part, 0, cut) > width))
				{}
				if (cut == 0)
				{
					// With no usable space the part is cut by characters, dropping the last one
					// until the prefix fits.
					for (cut = part.length() - 1; cut > 1 && f.substringWidth(part, 0, cut) > width; cut--)
					{}
				}
				lines.addElement(part.substring(0, cut));
				// The rest starts with the space it was cut at, and trim removes it. Example: "abc
				// def ghi" too wide at index 7 gives "abc def", then "ghi".
				part = part.substring(cut).trim();
			}
			lines.addElement(part);
			// With no further break, start is moved past the end to stop the outer loop.
			start = end == -1 ? text.length() + 1 : end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/* The background of the game's screens. */
	public static void drawBackground(Graphics g)
	{
		g.setColor(0x3A1F5D);
		g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
		if (ResourcePool.background != null)
		{
			g.drawImage(ResourcePool.background, Platform.getWidth() >> 1, Platform.getHeight() >> 1,
				Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/* Type 0 is a list, 1 a text box; flags 1 centres the items. */
	public void setup(int type, int count, int flags)
	{
		this.type = type;
		this.flags = flags;
		kinds = new int[count];
		for (int i = 0; i < count; i++)
		{
			// -1 marks an empty slot, which takes no height, is never selected and is never
			// painted.
			kinds[i] = -1;
		}
		commands = new int[count];
		maxValues = new int[count];
		gaugeValues = new int[count];
		itemFrameCounts = new int[count];
		texts = new String[count];
		choices = new String[count][];
		wrapped = new String[count][];
		images = new Image[count][];
		itemFrames = new LevelLoader[count];
		choiceFrames = new LevelLoader[count];
		// setFonts skips nulls, so a static font that is still null leaves that font unset.
		setFonts(titleFont, itemFont, defaultFont);
	}

	public void setStyle(int style)
	{
		this.style = style;
	}

	public void setFonts(Object[] title, Object[] item, Object[] selected)
	{
		if (title != null) fontTitle = title;
		if (item != null) fontItem = item;
		if (selected != null) fontSelected = selected;
		// -1 matches no width, so the next lines() call throws away every cached wrap.
		wrappedWidth = -1;
	}

	public void setTitle(String text, Image image, int anchor)
	{
		title = text;
		titleImage = image;
		titleAnchor = anchor;
	}

	public void setTitle(String text, LevelLoader frames, int anchor)
	{
		title = text;
		titleFrames = frames;
		titleAnchor = anchor;
	}

	public void addItem(int index, int kind, String text, Image[] images, int command)
	{
		kinds[index] = kind;
		texts[index] = text == null ? "" : text;
		// Drops this item's cached wrap so that the new text is wrapped again.
		wrapped[index] = null;
		this.images[index] = images;
		commands[index] = command;
	}

	public void addItem(int index, int kind, String text, LevelLoader frames, int command)
	{
		addItem(index, kind, text, (Image[]) null, command);
		itemFrames[index] = frames;
		// The frames array must not be null here.
		itemFrameCounts[index] = frames.frames.length;
	}

	public void addChoice(int index, String text, Image[] images, String[] choices,
		Image[] choiceImages, int command)
	{
		addItem(index, 2, text, images, command);
		this.choices[index] = choices;
		// The choice index is kept in gaugeValues and runs from 0 to maxValues.
		maxValues[index] = choices.length - 1;
	}

	public void addGauge(int index, String text, Image[] images, int value, int max, int command)
	{
		addItem(index, 3, text, images, command);
		gaugeValues[index] = value;
		maxValues[index] = max;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public int preferredWidth(int w)
	{
		int max = 0;
		for (int i = 0; i < kinds.length; i++)
		{
			if (kinds[i] != -1 && kinds[i] != 1)
			{
				// Only items that can be chosen count, with room for an arrow on each side.
				max = Math.max(max, ((Font) fontItem[0]).stringWidth(texts[i]) + 2 * arrowWidth);
			}
		}
		max = Math.max(max, title == null ? 0 : ((Font) fontTitle[0]).stringWidth(title));
		// At least three quarters of w and at most w. Example: w 240 with a widest item of 100
		// gives max(124, 180) = 180.
		return Math.min(w, Math.max(max + 24, w * 3 / 4));
	}

	public int preferredHeight(int w, int h)
	{
		// Content is measured at w - 8, the width paintAt wraps at, plus the title and an 8-pixel
		// border; the result is capped at h.
		return Math.min(h, contentHeight(w - 8) + titleHeight() + 8);
	}

	/* Full size, or a centred box sized to the content. */
	public void fit(int w, int h, boolean box)
	{
		if (box)
		{
			int bw = preferredWidth(w);
			// The height is measured at the box width, so wrapped text fits what will be drawn.
			int bh = preferredHeight(bw, h);
			setBounds((w - bw) >> 1, (h - bh) >> 1, bw, bh);
			return;
		}
		setBounds(0, 0, w, h);
	}

	/* Select the first item at or after i that can be chosen. */
	public void select(int i)
	{
		// The index is clamped into range first; if it cannot be chosen, the first choosable item
		// after it is used instead.
		selected = Math.max(0, Math.min(i, kinds.length - 1));
		if (!selectable(selected))
		{
			move(1);
		}
	}

	private boolean selectable(int i)
	{
		return kinds[i] != -1 && kinds[i] != 1;
	}

	/* Move the selection to the next item that can be chosen, wrapping around. */
	private void move(int step)
	{
		int i = selected;
		for (int n = 0; n < kinds.length; n++)
		{
			// Adding kinds.length keeps the index at or above zero when step is -1; after a full
			// turn with nothing choosable, selected stays as it was.
			i = (i + step + kinds.length) % kinds.length;
			if (selectable(i))
			{
				selected = i;
				return;
			}
		}
	}

	public void activate()
	{
		// Drops any result left from before, so a stale press is not reported.
		result = null;
		scroll = 0;
	}

	public void dispose()
	{
		result = null;
		images = null;
		itemFrames = null;
		choiceFrames = null;
	}

	public int[] update(int dt)
	{
		if (cursor != null)
		{
			cursor.ticks += dt;
		}
		// A result is returned once, then cleared; null means nothing happened this frame.
		int[] r = result;
		result = null;
		return r;
	}

	public void handleKey(int keycode, int type)
	{
		// Events of type 1 are ignored.
		if (type == 1)
		{
			return;
		}
		int key = Platform.toKeyCode(keycode);
		if (type != 0 && (key == -6 || key == -7 || key == Canvas.KEY_NUM5))
		{
			/* Only moves repeat. */
			return;
		}
		if (key == -6 || key == -7)
		{
			/* Left and right soft keys. */
			int command = softKeys[key == -6 ? 0 : 1];
			// A confirm soft key on a list chooses the selected item when it has a command, so the
			// result is [1, item command].
			if (command != -1 && Platform.getAction(command) == 0 && this.type == 0
				&& selectable(selected) && commands[selected] != -1)
			{
				/* A confirm soft key chooses the selected item. */
				report();
			}
			else if (command != -1)
			{
				// Otherwise the soft key reports itself as [0, soft-key command].
				result = new int[]{0, command};
			}
			return;
		}
		if (this.type == 1)
		{
			/* A text box scrolls. */
			if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
			{
				int line = getFontHeight(fontItem) + 1;
				// The largest scroll is the content height minus the area under the title and
				// above the soft-key bar, never below 0.
				int max = Math.max(0, contentHeight(width - 8) - (height - titleHeight() - Platform.getSoftKeyHeight()));
				// One step is a font height plus 1, the spacing paintItem uses for text lines.
				scroll = Math.max(0, Math.min(max, scroll + (key == Canvas.KEY_NUM2 ? -line : line)));
			}
			return;
		}
		if (!selectable(selected))
		{
			return;
		}
		int kind = kinds[selected];
		if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
		{
			move(key == Canvas.KEY_NUM2 ? -1 : 1);
		}
		else if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && kind >= 2)
		{
			/* A choice or gauge changes its value and reports its command. */
			int value = gaugeValues[selected] + (key == Canvas.KEY_NUM4 ? -1 : 1);
			if (kind == 2)
			{
				// A choice wraps around. Example: 3 choices (max 2) at 0, pressing 4 gives -1, and
				// (-1 + 3) % 3 = 2.
				value = (value + maxValues[selected] + 1) % (maxValues[selected] + 1);
			}
			// A gauge stops at 0 and at max instead, and because of the check below, a press at
			// either end reports nothing.
			value = Math.max(0, Math.min(maxValues[selected], value));
			if (value != gaugeValues[selected])
			{
				gaugeValues[selected] = value;
				report();
			}
		}
		else if (key == Canvas.KEY_NUM5)
		{
			if (kind == 2)
			{
				// Fire steps a choice forward with wrap-around; other kinds only report.
				gaugeValues[selected] = (gaugeValues[selected] + 1) % (maxValues[selected] + 1);
			}
			report();
		}
	}

	private void report()
	{
		// Items with no command (-1) give no result.
		if (commands[selected] != -1)
		{
			result = new int[]{1, commands[selected]};
		}
	}

	private int titleHeight()
	{
		if (titleImage != null)
		{
			return titleImage.getHeight() + 4;
		}
		return title == null && titleFrames == null ? 0 : getFontHeight(fontTitle) + 6;
	}

	private int rowHeight(int i, int w)
	{
		if (kinds[i] == -1)
		{
			return 0;
		}
		int line = getFontHeight(fontItem) + 2;
		if (kinds[i] == 1)
		{
			// A text item takes one font height plus 1 per wrapped line, plus 2.
			return lines(i, w).length * (line - 1) + 2;
		}
		if (kinds[i] == 3)
		{
			// A gauge adds 8 pixels for its bar below the text.
			line += 8;
		}
		// In mode 1 a row is at least as tall as the button frames.
		return mode == 1 ? Math.max(line, frameHeight) : line;
	}

	/* The wrapped lines of a text item, kept until its text, the fonts or the width change. */
	private String[] lines(int i, int w)
	{
		if (wrappedWidth != w)
		{
			// A new width throws away every cached wrap at once.
			wrapped = new String[kinds.length][];
			wrappedWidth = w;
		}
		if (wrapped[i] == null)
		{
			wrapped[i] = wrapText(texts[i], fontItem, w);
		}
		return wrapped[i];
	}

	private int contentHeight(int w)
	{
		int total = 0;
		for (int i = 0; i < kinds.length; i++)
		{
			total += rowHeight(i, w);
		}
		return total;
	}

	public void paint(Graphics g)
	{
		paintAt(g, 0, 0);
	}

	public void paintAt(Graphics g, int dx, int dy)
	{
		int left = x + dx;
		int top = y + dy;
		int inner = width - 8;
		// Styles 4 and 5 draw a bordered box at the bounds; any other style fills the whole screen
		// white.
		boolean box = style == 4 || style == 5;
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
		if (box)
		{
			g.setColor(0x3A1F5D);
			g.fillRect(left, top, width, height);
			g.setColor(0xCFB448);
			g.drawRect(left, top, width - 1, height - 1);
			g.drawRect(left + 1, top + 1, width - 3, height - 3);
		}
		else
		{
			/* A full layer is the whole screen. */
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
		}

		/* Title. */
		int centre = left + (width >> 1);
		int tx = (titleAnchor & Graphics.LEFT) != 0 ? left + 4
			: (titleAnchor & Graphics.RIGHT) != 0 ? left + width - 4 : centre;
		// Graphics.LEFT and RIGHT are 4 and 8, so masking with 12 keeps only the horizontal anchor
		// bits.
		int anchor = ((titleAnchor & (Graphics.LEFT | Graphics.RIGHT)) != 0 ? titleAnchor & 12 : Graphics.HCENTER)
			| Graphics.TOP;
		if (titleImage != null)
		{
			g.drawImage(titleImage, tx, top + 2, anchor);
		}
		else if (titleFrames != null)
		{
			titleFrames.draw(g, 0, centre, top + 2);
		}
		else if (title != null)
		{
			drawString(fontTitle, g, title, tx, top + 3, anchor);
		}

		/* Items, scrolled so that the selected one shows. */
		int areaTop = top + titleHeight();
		// A box keeps a 4-pixel border at its foot; a full layer leaves room for the soft-key bar.
		int areaBottom = top + height - (box ? 4 : Platform.getSoftKeyHeight());
		int rowsHeight = contentHeight(inner);
		int rowY = areaTop;
		if (type == 1)
		{
			rowY -= scroll;
		}
		else if (rowsHeight < areaBottom - areaTop)
		{
			// When the rows fit, they are centred in the area.
			rowY += (areaBottom - areaTop - rowsHeight) >> 1;
		}
		else
		{
			int before = 0;
			for (int i = 0; i < selected; i++)
			{
				before += rowHeight(i, inner);
			}
			// Otherwise the list scrolls so that the selected row's bottom sits at mid-area,
			// clamped to the content. Example: area 100, rows 300, selected bottom at 180 gives
			// min(200, 130) = 130.
			rowY -= Math.max(0, Math.min(rowsHeight - (areaBottom - areaTop),
				before + rowHeight(selected, inner) - (areaBottom - areaTop) / 2));
		}
		// Rows are clipped to the area so that scrolled rows do not draw over the title or the
		// bar.
		g.setClip(left, areaTop, width, areaBottom - areaTop);
		for (int i = 0; i < kinds.length; i++)
		{
			int h = rowHeight(i, inner);
			if (h > 0)
			{
				paintItem(g, i, centre, rowY, inner, h);
			}
			rowY += h;
		}
		g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());

		/* The soft-key bar. */
		if (softKeys[0] != -1 || softKeys[1] != -1)
		{
			int barHeight = Platform.getSoftKeyHeight();
			int barY = Platform.getHeight() - barHeight;
			g.setColor(0x000000);
			g.fillRect(0, barY, Platform.getWidth(), barHeight);
			for (int k = 0; k < 2; k++)
			{
				// The slot indexes the soft-key tables in Platform; an icon is drawn in place of
				// the text label when there is one.
				int slot = softKeys[k];
				if (slot == -1)
				{
					continue;
				}
				int kx = k == 0 ? 2 : Platform.getWidth() - 2;
				int ka = (k == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.TOP;
				if (Platform.keyImages[slot] != null)
				{
					g.drawImage(Platform.keyImages[slot], kx, barY + 2, ka);
				}
				else
				{
					String label = Platform.getText(Platform.keyTexts[slot]);
					g.setFont(Font.getDefaultFont());
					g.setColor(0xFFFFFF);
					g.drawString(label == null ? "" : label, kx, barY + 2, ka);
				}
			}
		}
	}

	private void paintItem(Graphics g, int i, int centre, int rowY, int w, int h)
	{
		boolean active = i == selected && type == 0;
		// Only the selected row of a list uses the selected font; text items always use the item
		// font.
		Object[] font = active ? fontSelected : fontItem;
		int anchor = Graphics.HCENTER | Graphics.TOP;
		int textY = rowY + 1;
		if (kinds[i] == 1)
		{
			/* A text item: wrapped lines. */
			String[] lines = lines(i, w);
			// Text is centred when flag 1 is set or in a list; otherwise it is left-aligned at the
			// inner edge, left + 4.
			int lx = (flags & 1) != 0 || type == 0 ? centre : centre - (w >> 1);
			int la = (flags & 1) != 0 || type == 0 ? anchor : Graphics.LEFT | Graphics.TOP;
			for (int l = 0; l < lines.length; l++)
			{
				drawString(fontItem, g, lines[l], lx, textY + l * (getFontHeight(fontItem) + 1), la);
			}
			return;
		}
		if (mode == 1 && frameSet != null)
		{
			/* Menu buttons. */
			frameSet.draw(g, active ? 1 : 0, centre, rowY + (h >> 1));
		}
		String text = texts[i];
		if (kinds[i] == 2)
		{
			// A choice shows "label: value", or the value alone when the label is empty.
			text = text + (text.length() > 0 ? ": " : "") + choices[i][gaugeValues[i]];
		}
		int textWidth = ((Font) font[0]).stringWidth(text);
		if (mode == 1)
		{
			textY = rowY + ((h - getFontHeight(font)) >> 1);
		}
		drawString(font, g, text, centre, textY, anchor);
		int textLeft = centre - (textWidth >> 1);

		/* Icon and animated frames beside the text. */
		if (images[i] != null && images[i][0] != null)
		{
			g.drawImage(images[i][0], textLeft - 4, textY, Graphics.RIGHT | Graphics.TOP);
		}
		if (itemFrames[i] != null)
		{
			itemFrames[i].draw(g, cursorFrame(itemFrameCounts[i]), textLeft - 10, rowY + (h >> 1));
		}

		if (kinds[i] >= 2)
		{
			/* Arrows beside a choice or gauge. */
			LevelLoader arrows = active ? arrowSetAlt : arrowSet;
			// The arrows stand at least 30 pixels out from the centre, so they clear the 60-pixel
			// gauge bar.
			int half = Math.max(textWidth, 60) / 2 + arrowWidth;
			if (arrows != null)
			{
				arrows.draw(g, 0, centre - half, rowY + (h >> 1));
				arrows.draw(g, 1, centre + half, rowY + (h >> 1));
			}
			if (kinds[i] == 3)
			{
				int barY = textY + getFontHeight(font) + 1;
				g.setColor(0x000000);
				g.drawRect(centre - 30, barY, 60, 6);
				g.setColor(0xE0407A);
				// The fill is 59 * value / max pixels; max(1, ...) stops a division by zero when
				// max is 0.
				g.fillRect(centre - 29, barY + 1, 59 * gaugeValues[i] / Math.max(1, maxValues[i]), 5);
			}
		}
		else if (active && cursor != null)
		{
			// Only action items get the cursor, at the left of their text.
			cursor.paint(g, textLeft - 4, textY + (getFontHeight(font) >> 1));
		}
	}

	private static int cursorFrame(int count)
	{
		// Changes frame every 150 ticks. Example: 1000 ticks with 4 frames gives 6 % 4 = 2.
		return cursor == null || count == 0 ? 0 : cursor.ticks / 150 % count;
	}
}
