/*
 * Wraps an lcdui Image, or a clipped rectangle of one, and draws it anchored and optionally
 * scaled. Sub-sprites from split or the five-argument constructor share the source image and draw
 * it through a clip, offset by srcX and srcY. Scaled drawing needs cachePixels first, which copies
 * the rectangle's ARGB pixels and sizes a buffer for up to 1.5x. setScale then resamples into that
 * buffer, and drawScaled blits it with drawRGB.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements KeyHandler, Displayable
{

	public short width;
	public short height;

	public boolean clipped=false;

	public int scaledWidth;
	public int scaledHeight;
	public int cachedWidth;
	public int cachedHeight;

	/**
	 * pixels holds the unscaled ARGB of the sprite's rectangle; scaledPixels is sized for the
	 * largest scale, 1536/1024.
	 */
	private int[] pixels;
	private int[] scaledPixels;

	private int transform = 0;
	private int srcX, srcY;
	public Image image;
	

	public void cachePixels(int maxColors)
	{
		
		pixels = new int[ width * height ];
		// A 10 x 12 sprite gets a 15 x 18 = 270 entry buffer.
		scaledPixels = new int[  ((width*1536)>>10)*((height*1536)>>10)  ];

		// Reads from srcX and srcY in the shared image, so sub-sprites copy only their own cell;
		// image must not be null here.
		image.getRGB(pixels, 0, width, srcX, srcY, width, height);
		
		// pure red marks transparent pixels
		for(int q=pixels.length;q-- != 0;)
		{
			if(pixels[q]==0xffff0000)
				pixels[q]=0;
		}

		// Setting -1 forces the next setScale to resample even when the size matches an earlier
		// one.
		cachedWidth = cachedHeight = -1;
	}

	public boolean hasScaledBuffer()
	{
		return (scaledPixels != null);
	}

	public Sprite(String source) throws Exception
	{
		this(source, 0);
	}

	public Sprite(String source, int numColors) throws Exception
	{
		try
		{
			byte[] bytes = ResourceLoader.readResource(source);
			decodeImage(bytes, 0, bytes.length, numColors);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	public Sprite(byte[] bytes, String name) throws Exception
	{
		decodeImage(bytes, 0, bytes.length,0);
	}

	private void decodeImage(byte[] bytes, int offset, int length, int numColors) throws Exception
	{
		image = Image.createImage(bytes, offset, length );
		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}

	public Sprite(Sprite sprite, int transform)
	{
		image = sprite.image;
		this.transform = transform;
		srcX = sprite.srcX;
		srcY = sprite.srcY;
		width = sprite.width;
		height = sprite.height;
		clipped=sprite.clipped;
	}

	/**
	 * Builds a one-pixel strip from a gradient: length x 1 when dir is 0, otherwise 1 x length,
	 * with alpha kept.
	 */
	public Sprite(int length, int dir, int fill, boolean reversed)
	{
		int[] bmp = MenuScreen.createGradient(length, fill, reversed);
		int w = length;
		int h = 1;

		if (dir != 0)
		{
			w = 1;
			h = length;
		}

		image = Image.createRGBImage(bmp, w, h, true);
		width = (short) w;
		height = (short) h;
	}

	/**
	 * Creates a view onto the source image's rectangle rather than a copy; clipped makes
	 * drawAnchored draw it through a clip.
	 */
	public Sprite(Sprite sprite, int sx, int sy, int w, int h)
	{
		this.width = (short)w;
		this.height = (short)h;
		this.image = sprite.image;
		this.srcX = sx;
		this.srcY = sy;
		this.clipped=true;
	}

	public Sprite[] splitByWidth(int columns)
	{
		// The cells come out width/columns wide and as high as the whole image.
		return split(width / columns, height);
	}

	public Sprite[] split(int cellWidth, int cellHeight)
	{
		// Leftover pixels are dropped: 50 wide in 16-pixel cells gives 3 columns. Cells are
		// numbered row by row.
		int cols = width / cellWidth;
		int rows = height / cellHeight;
		Sprite[] result = new Sprite[cols * rows];

		int idx = 0;
		for (int row = 0; row < rows; row++)
			for (int col = 0; col < cols; col++)
			{
				result[idx++] = new Sprite(this, srcX + col * cellWidth, srcY + row * cellHeight, cellWidth, cellHeight);
			}

		return result;
	}

	/**
	 * Returns null on any failure instead of throwing.
	 */
	public static Image loadImage(String filename)
	{
		try
		{
			return Image.createImage(ResourceLoader.openStream(filename));
		}
		catch (Exception ex)
		{
			return null;
		}
	}


	/**
	 * For clipped sprites the anchor is applied by hand (RIGHT before HCENTER, BOTTOM before
	 * VCENTER; other bits leave the position unchanged). The whole image is shifted so the
	 * sub-rectangle lands at x,y, the clip is narrowed to that rectangle, and the caller's clip is
	 * restored afterwards.
	 */
	public void drawAnchored(Graphics g, int x, int y, int anchor)
	{        
		if(clipped)
		{
			int cx=g.getClipX();
			int cy=g.getClipY();
			int cw=g.getClipWidth();
			int ch=g.getClipHeight();

			if ( (anchor & Graphics.RIGHT) != 0)
				x -= width;
			else if ( (anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;

			if ( (anchor & Graphics.BOTTOM) != 0)
				y -= height;
			else if ( (anchor & Graphics.VCENTER) != 0)
				y -= height >> 1;

			g.clipRect(x,y,width,height);
			
			g.drawImage(image, x-srcX, y-srcY, 0);

			g.setClip(cx,cy,cw,ch);
		}
		else
			g.drawImage(image, x, y, anchor);
	}

	public void draw(Graphics g, int x, int y)
	{
		drawAnchored(g, x, y, 0);		
	}

	public void drawScaled(Graphics g, int x, int y)
	{
		// At unchanged size the original image is drawn, because setScale skips resampling in that
		// case.
		if ((scaledWidth == width) && (scaledHeight == height))
			draw(g, x, y);
		else
			g.drawRGB(scaledPixels, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
	}

	/**
	 * Clamped to 1536 so the result fits scaledPixels; width 10 at 1536 gives 15. Resampling is
	 * skipped when the size matches the cached one or equals the original.
	 */
	public void setScale(int scale)
	{
		if (scale > 1536)
			scale = 1536;

		scaledWidth = (width * scale) >> 10;
		scaledHeight = (height * scale) >> 10;

		if (((cachedWidth == scaledWidth) && (cachedHeight == scaledHeight)) || ((scaledWidth == width) && (scaledHeight == height)))
			return;

		cachedWidth = scaledWidth;
		cachedHeight = scaledHeight;
		resample(pixels, width, height, scaledPixels, scaledWidth, scaledHeight, scaledWidth, scaledHeight, 0, 0);
	}

	/**
	 * Nearest-neighbour copy using 16.16 fixed point. Negative destination sizes choose a rowSkip
	 * that mirrors the output, but setScale always passes positive sizes with the stride equal to
	 * the width.
	 */
	private void resample(int[] src, int srcWidth, int srcHeight, int[] dst,
						  int dstWidth, int dstHeight, int stride, int dstRows, int dstX, int dstY)
	{
		int dx=1;
		int dy=1;
		int fracY = 0;
		int rowSkip = 0;

		if (dstWidth != 0 && dstHeight != 0)
		{
			int w = Math.abs(dstWidth);
			int h = Math.abs(dstHeight);
			// 16.16 fixed-point source step per destination pixel
			int stepX = (srcWidth << 16) / w;
			int stepY = (srcHeight << 16) / h;

			if (dstWidth > 0 && dstHeight > 0)
			{
				rowSkip = stride - w;
			}
			else if (dstWidth > 0 && dstHeight < 0)
			{
				rowSkip = -stride - w;
			}
			else if (dstWidth < 0 && dstHeight > 0)
			{
				rowSkip = stride + w;
			}
			else if (dstWidth < 0 && dstHeight < 0)
			{
				rowSkip = -stride + w;
			}

			int srcRow = 0;
			int out = dstX + dstY * stride;

			for (int j = 0; j < h; ++j)
			{
				// pos steps through the row only, so large images do not overflow the 16.16 value.
				int pos = 0;

				for (int i = 0; i < w; ++i)
				{
					dst[out] = src[srcRow + (pos >> 16)];
					out++;
					pos += stepX;
				}

				out += rowSkip;
				// fracY carries the fractional row, so source rows advance evenly; whole rows are
				// moved by multiplying by srcWidth.
				int accY = fracY + stepY;
				srcRow += (accY >> 16) * srcWidth;
				fracY = accY & 0xffff;
			}
			return;
		}
	}

}
