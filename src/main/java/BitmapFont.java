/*
 * Draws and measures text for four font slots. Each slot uses either glyph sprites cut from an
 * atlas image or a system Font. load must run for a slot before it is drawn or measured. It fills
 * the per-slot arrays (spacing, cellWidth, cellHeight, lineHeight, charSets, glyphs) that every
 * other method reads. Each method picks between the two paths by the same test: glyphs are used
 * when GameScreen.flagValue is set or the slot's fontModes entry is 0. preloadText caches glyph
 * pixels, which drawStringScaled needs before it can resample glyphs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing for up to four font slots: each slot either draws glyph sprites cut from a
 * ".bft"/".png" pair, or falls back to a system Font chosen through GameScreen.systemFontStyles.
 */
public class BitmapFont
{

	/**
	 * Glyph sprites per slot, in the same order as charSets. The entry stays null until a glyph
	 * load completes, and both glyph draw paths return without drawing while it is null.
	 */
	private static Sprite[][] glyphs = new Sprite[4][];

	/**
	 * Indexed by system font, not by font slot; filled once in the static block from four
	 * systemFontMetrics entries per font.
	 */
	private static int[] baseline = new int[GameScreen.fonts.length];
	/**
	 * Indexed the same way as baseline; load copies it into lineHeight for slots that use a system
	 * font.
	 */
	private static int[] lineBottom = new int[GameScreen.fonts.length];


	/**
	 * Character i of a slot's set is drawn with glyph i; glyphIndex finds it by a linear search.
	 */
	private static char[][] charSets = new char[4][];
	/**
	 * Extra pixels added after each drawn glyph (not after spaces or unknown characters);
	 * stringWidth2 takes one off the end of the total.
	 */
	private static int[] spacing = new int[4];
	/**
	 * Half of this value is the advance used for spaces and unknown characters; for system-font
	 * slots it holds the width of 'W'.
	 */
	public static int[] cellWidth = new int[4];
	public static int[] cellHeight = new int[4];
	public static int lineHeight[]=new int[4];

	/**
	 * Set as soon as load is entered, before anything that can fail, so it stays true even when
	 * the glyph data fails to load.
	 */
	public static boolean loaded[]=new boolean[4];

	static
	{
		for (int i=0; i<GameScreen.fonts.length; i++)
		{
			// systemFontMetrics holds four ints per system font, so font i starts at i*4; entry 3 is
			// also the vertical offset drawSystemString subtracts.
			int fi = (i << 2) + 0;
			int a = GameScreen.systemFontMetrics[fi + 0];
			int b = GameScreen.systemFontMetrics[fi + 1];
			int c = GameScreen.systemFontMetrics[fi + 3];
			int d = GameScreen.systemFontMetrics[fi + 2];

			// Example with entries 0..3 of 10, 3, 1, 2: baseline is 10 - 2 + 3 = 11 and lineBottom
			// is 10 - 2 + (3 - 1 + 1) = 11.
			baseline[i] = a - c + b - 0;
			lineBottom[i] = a - c + (b - d + 1);
		}
	}


	/**
	 * System-font slots get their metrics recomputed on every call. Glyph slots return early once
	 * their glyphs exist. Any exception while reading is caught and ignored, so the slot keeps
	 * null glyphs and the next call tries again.
	 */
	public static void load(int fontID)
	{
		loaded[fontID]=true;


		if (!GameScreen.flagValue && GameScreen.fontModes[fontID] != 0)
		{
			// systemFontStyles holds two ints per slot: the system font index here, and the color
			// that drawSystemString uses (-1 keeps the current color).
			int sysFontID = GameScreen.systemFontStyles[(fontID << 1) + 0];

			cellHeight[fontID] = baseline[sysFontID];
			lineHeight[fontID] = lineBottom[sysFontID];
			cellWidth[fontID] = GameScreen.fonts[sysFontID].charWidth('W');
		}
		else
		{
			if (glyphs[fontID] != null)
				return;

			try
			{
				// fontResources also holds two ints per slot: the first picks the base name in
				// fontNames, and the second decides whether the atlas Sprite is built.
				int nameIndex = GameScreen.fontResources[(fontID << 1) + 0];
				byte[] data = ResourceLoader.readResource(GameScreen.fontNames[nameIndex]+".bft");
				DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
				// The .bft layout is five signed bytes (spacing, cell width, cell height, lift,
				// glyph count), then a UTF character string, then count widths, then count x,y
				// pairs of shorts.
				spacing[fontID] = s.readByte();
				cellWidth[fontID] = s.readByte();
				cellHeight[fontID] = s.readByte();

				byte lift = s.readByte();

				// For example, a cell height of 12 with a lift of 2 gives a line height of 14.
				lineHeight[fontID] = cellHeight[fontID] + lift;
				// Read as a signed byte, so the count must be 0..127. A larger stored value turns
				// negative, the array allocation below throws, and the catch leaves the slot
				// without glyphs.
				byte count = s.readByte();
				String charStr = s.readUTF();
				// The characters must be listed in the same order as the width and coordinate
				// entries that follow.
				charSets[fontID] = charStr.toCharArray();
				byte[] glyphWidths = new byte[count];
				short[] glyphCoords = new short[count << 1];
	
				for (int i=0; i<count; i++)
					glyphWidths[i] = s.readByte();

				for (int i=0; i<(count << 1); i++)
					glyphCoords[i] = s.readShort();

				String atlas = GameScreen.fontNames[nameIndex]+".png";				
				byte[] blob = ResourceLoader.readResource(atlas);
				Sprite atlasImg = null;

				// The atlas Sprite is built only when the second fontResources entry is -1;
				// otherwise atlasImg stays null and every glyph shares a null image.
				if ( GameScreen.fontResources[(fontID<<1)+1] == -1)
					atlasImg= new Sprite(blob, "font "+atlas);						
				
				Sprite[] split = new Sprite[glyphWidths.length];
				
				for (int i=0; i<split.length; i++)
				{
					byte glyphWidth = glyphWidths[i];
					short srcX = glyphCoords[(i << 1) + 0];
					short srcY = glyphCoords[(i << 1) + 1];          				
					// Each glyph is a clipped view into the shared atlas. Glyph 2, for example,
					// takes its x and y from coordinate entries 4 and 5, its own width, and the
					// slot's cell height.
					split[i] = new Sprite(atlasImg, srcX, srcY, glyphWidth, cellHeight[fontID]);

				}
				// Stored only after every glyph is built, so a failure partway through leaves the
				// slot null rather than half filled.
				glyphs[fontID] = split;
				s.close();
				s = null;
				data = null;
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Caches pixels once per glyph found in text, which drawStringScaled needs to resample. For a
	 * system-font slot glyphIndex returns -1 for every character, so nothing happens. Glyph slots
	 * need a completed load, because charSets is read.
	 */
	public static void preloadText(int fontID, String text)
	{
		int chars = text.length();

		for (int i=0; i<chars; i++)
		{
			char c = text.charAt(i);
			int idx = glyphIndex(fontID, c);

			if (idx >= 0)
			{
				Sprite sprite = glyphs[fontID][idx];

				if (!sprite.hasScaledBuffer())
					sprite.cachePixels(1);
			}
		}
	}


	/**
	 * Returns -1 for system-font slots and for characters not in the set. When a character appears
	 * twice, the first match wins. Slot 3 draws 'O' with its '0' glyph.
	 */
	private static int glyphIndex(int fontID, char chr)
	{
		if (!GameScreen.flagValue && GameScreen.fontModes[fontID] != 0)
			return -1;

		if (fontID == 3 && chr == 'O')
			return glyphIndex(3, '0');

		char[] set = charSets[fontID];
		int length = set.length;

		for (int i=0; i<length; i++)
			if (chr == set[i])
				return i;

		return -1;
	}



	/**
	 * Example with glyph A 6 wide, glyph B 7 wide, spacing 1 and cellWidth 10: "A B" adds 6+1,
	 * then 5 for the space, then 7+1, and 20 - 1 gives 19. An empty string yields minus the
	 * spacing.
	 */
	public static int stringWidth2(int fontID, String text)
	{
		if (GameScreen.fontModes[fontID] == -1)
			return Font.getDefaultFont().stringWidth(text);

		if (GameScreen.flagValue || GameScreen.fontModes[fontID] == 0)
		{
			char[] chars = text.toCharArray();
			int width = 0;
			int r = 0;

			for (int i=0; i<chars.length; i++)
			{
				char c = chars[i];

				if (c == ' ')
					width += (cellWidth[fontID] >> 1);
				else
				{
					int idx = glyphIndex(fontID, c);

					if (idx != -1)
						width += glyphs[fontID][idx].width + spacing[fontID];
					else
					{
						width += (cellWidth[fontID] >> 1) + 0;
					}
				}
			}

			width -= spacing[fontID];
			return width;
		}
		else
		{
			// System-font slots are measured by their own system font, with no spacing adjustment.
			return GameScreen.fonts[GameScreen.systemFontStyles[(fontID<<1)+0]].stringWidth(text);
		}
	}


	static public void drawString(int fontID, Graphics g, String text, int x, int y, int anchor)
	{
		// A font mode of -1 means nothing is drawn, while stringWidth2 still measures with the
		// default font.
		if (GameScreen.fontModes[fontID] == -1)
			return;

		if (GameScreen.flagValue || GameScreen.fontModes[fontID] == 0)
		{
			if (glyphs[fontID] == null)
				return;

			int startX = 0;
			int chars = text.length();
			char[] textChars = text.toCharArray();

			// HCENTER is tested before RIGHT, so an anchor with both bits set is centered.
			if ((anchor & Graphics.HCENTER) > 0)
				x -= stringWidth2(fontID, text) >> 1;
			else if ((anchor & Graphics.RIGHT) > 0)
				x -= stringWidth2(fontID, text);

			// BOTTOM and BASELINE both lift the text by the full cell height; VCENTER lifts it by
			// half.
			if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) > 0)
				y -= cellHeight[fontID];
			else if ((anchor & Graphics.VCENTER) > 0)
				y -= cellHeight[fontID] >> 1;

			for (int i=0; i<chars; i++)
			{
				char c = textChars[i];

				if (c == ' ')
					x += (cellWidth[fontID] >> 1);
				else
				{
					int idx = glyphIndex(fontID, c);

					if (idx == -1)
					{
						// unknown character: draw a white box
						g.setColor(0xffffff);
						// The box is inset by one pixel and is half a cell wide. The Graphics
						// color is left white for whatever is drawn next.
						g.fillRect(x + 1, y + 1, (cellWidth[fontID] >> 1) - 1, cellHeight[fontID] - 1);
						x += (cellWidth[fontID] >> 1);
					}
					else
					{
						Sprite sprite = glyphs[fontID][idx];
						sprite.draw(g, x, y);
						x += sprite.width;
						x += spacing[fontID];
					}
				}
			}
		}
		else
			drawSystemString(fontID, g, text, x, y, anchor);
	}

	/**
	 * Anchoring is done by hand. BASELINE lifts by cellHeight and BOTTOM by cellHeight + 2, and
	 * VCENTER is tested separately, so it can add to either. cellHeight must already have been set
	 * by load in system mode.
	 */
	static public void drawSystemString(int fontID, Graphics g, String text, int x, int y, int anchor)
	{
		int color = GameScreen.systemFontStyles[(fontID << 1) + 1];
		if (color != -1)
			g.setColor(color);

		int sysFontID = GameScreen.systemFontStyles[(fontID << 1) + 0];
		Font sysFont = GameScreen.fonts[sysFontID];

		if ((anchor & Graphics.HCENTER) > 0)
			x -= sysFont.stringWidth(text) >> 1;
		else if ((anchor & Graphics.RIGHT) > 0)
			x -= sysFont.stringWidth(text);

		if ((anchor & Graphics.BASELINE) > 0)
			y -= cellHeight[fontID];
		else if ((anchor & Graphics.BOTTOM) > 0)
			y -= cellHeight[fontID] + 2;

		if ((anchor & Graphics.VCENTER) > 0)
			y -= cellHeight[fontID] >> 1;

		g.setFont(sysFont);
		// Always drawn LEFT|TOP after the manual anchoring, lifted by the font's fourth
		// systemFontMetrics entry.
		g.drawString(text, x, y - (GameScreen.systemFontMetrics[(sysFontID << 2) + 3]), Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * scale is in 1/1024 units, so 1536 gives 1.5x. A first pass rescales each glyph, sums the
	 * widths and keeps the last glyph's height for anchoring; a second pass draws. Glyphs need
	 * cached pixels from preloadText unless the scale leaves their size unchanged. System-font
	 * slots fall back to unscaled drawString.
	 */
	public static void drawStringScaled(int fontID, Graphics g,
										String text, int x, int y,
										int anchor, int scale)
	{
		if (GameScreen.fontModes[fontID] == -1)
			return;

		if (GameScreen.flagValue || GameScreen.fontModes[fontID] == 0)
		{
			if (glyphs[fontID] == null)
				return;

			int chars = text.length();
			char[] textChars= text.toCharArray();
			int startX = 0;
			int width = 0;
			int height = 0;
			// With cellWidth 10 and scale 1536 the advance is (5 * 1536) >> 10 = 7. It is not
			// clamped the way setScale clamps glyphs.
			int adv = ((cellWidth[fontID] >> 1) * scale) >> 10;

			for (int i = 0; i < chars; ++i)
			{
				char c = textChars[i];
				int idx = glyphIndex(fontID, c);

				if (idx == -1)
					width += adv;
				else
				{
					Sprite sprite = glyphs[fontID][idx];
					sprite.setScale(scale);
					width += sprite.scaledWidth;
					height = sprite.scaledHeight;
				}
			}

			if ((anchor & Graphics.HCENTER) > 0)
				x -= width >> 1;
			else if ((anchor & Graphics.RIGHT) > 0)
				x -= width;

			if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) > 0)
				y -= height;
			else if ((anchor & Graphics.VCENTER) > 0)
				y -= height >> 1;

			for (int i=0; i<chars; i++)
			{
				char c = textChars[i];

				if (c == ' ')
					x += adv;
				else
				{
					int idx = glyphIndex(fontID, c);

					if (idx == -1)
					{
						g.setColor(0xffffff);
						// The box height uses the unscaled cell height, while its width uses the
						// scaled advance.
						g.fillRect(x+1, y+1, adv-1, cellHeight[fontID] - 1);
						x += adv;
					}
					else
					{
						Sprite sprite = glyphs[fontID][idx];
						sprite.drawScaled(g, x, y);
						x += sprite.scaledWidth + spacing[fontID];
					}
				}
			}
		}
		else
			drawString(fontID, g, text, x, y, anchor);
	}

}
