import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable

{

	public static AppTHQsnoc midlet;

	public static final Object keyLock = new Object();

	public static Graphics graphics;

	public static int screenWidth;

	public static int screenHeight;

	private static final byte[] audioFlags = new byte[6];

	private static boolean countsReady = true;

	private static boolean imagesReady = true;

	public static int[] audioStats;

	public static final byte[] packedData;

	public static DataInputStream audioStream;

	public static int flagMask;

	public static int gridRows;

	public static int loadedCount;

	public static int combo;

	public static int cursorIndex;

	private static boolean busy;

	private static boolean finished;

	private static boolean dirtyFlag;

	private static boolean pauseFlag;

	private static boolean resumeFlag;

	private static boolean loadFlag;

	private static boolean initFlag;

	private static boolean exitFlag;

	private static byte[][] headerTable;

	private static byte[][] frameData;

	private static byte[][] extraRecords;

	private static Image[] images;

	private static byte[] imageFlags;

	private static boolean headerRead;

	private static int imageWidth;

	private static int imageHeight;

	private static byte[] keyData;

	private static boolean bufferFilled;

	private static byte[][] glyphMetrics;

	private static byte[][] fontData;

	private static Font[] fonts;

	public static String statusText;

	public static int currentFont;

	private static int keyBuffer;

	private static long cacheStamp;

	private static long newlyPressed;

	private static long heldKeys;

	private static long frameStamp;

	private static long keyState;

	private static long newlyHeldNeg;

	private static int lastKey;

	private static int lastKeyTick;

	private static int lastReleaseTick;

	private static int overlayTop;

	public static int[][] levelData;

	public static int[] memoryStats;

	private Timer timer;

	private GameView view;

	private Command exitCommand2;

	private static String caption;

	private static final PagedTextView[] animations;

	private static short[] shortTable;

	private static int stepCounter;

	public static int modeIndex;

	public static int animFrame;

	private static final GameScene scene;

	private static int[] touchCodes;

	private static boolean started;

	public static boolean soundEnabled;

	public static final byte[] lookupBytes;

	public static final byte[] valueBytes;

	public static final byte[] offsetBytes;

	public static final int[] delayTable;

	public static int selectionIndex;

	public static final int[] valueTable;

	private static boolean loadNextImage()
	{
		boolean loaded = false;
		try
		{
			if (audioStream == null)
			{
				audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
				audioStream.skipBytes(5);
			}
			// Consecutive entries with the same width code share one pixel block in "/images".
			// When the code changes and the previous block is still unread (headerRead), it is
			// skipped by its width times height size so the stream stays aligned.
			final int flags = readWidthCode(gridRows);
			if ((gridRows != 0) && (flags != readWidthCode(gridRows - 1)))
			{
				bufferFilled = false;
				if (headerRead)
				{
					int size = readImageSize();
					audioStream.skipBytes(size);
				}
				headerRead = true;
			}
			boolean canBufferOnly = isSameImageRun(flags, gridRows);
			if ((imageFlags[gridRows] == 1) && (images[gridRows] == null))
			{
				headerRead = false;
				images[gridRows] = loadImage(canBufferOnly);
				loaded = true;
			}
		}
		catch (Exception e)
		{}
		// The index advances even when an exception is swallowed, so one bad entry cannot stall
		// loading. The stream is read strictly in entry order.
		gridRows++;
		return loaded;
	}

	private static boolean isVisibleTile(int index)
	{
		// A tile is visible if field 0 of its row in table 6 has a flagMask bit, or if its index
		// lies in combo..cursorIndex.
		if (hasRecord(index) && (((getLevelCell(6, index, 0) & flagMask) != 0) || (combo <= index && index <= cursorIndex)))
			return true;
		return false;
	}

	/**
	 * True when keyData still holds this run's pixels and an earlier entry of the same run was
	 * already decoded, so decodeImage can reuse the buffer instead of reading the stream.
	 */
	private static boolean isSameImageRun(int type, int i)
	{
		if (bufferFilled && i > 0 && type == readWidthCode(i - 1))
		{
			if (images[i - 1] != null)
				return true;
			return isSameImageRun(type, i - 1);
		}
		return false;
	}

	private static int readWidthCode(int curr)
	{
		final byte[] data = frameData[curr];
		// Bytes 3 and 4 are big-endian unsigned: 0x01, 0x2C gives 300.
		return (data[3] & 0xFF) << 8 | data[4] & 0xFF;
	}

	private static int readFirstOffset(int index)
	{
		final byte[] data = headerTable[index];
		// Byte 9 counts 4-byte entries from offset 10, and the offset table follows them. With 2
		// entries the first offset is at 18, and readOffset(i) reads at 20 + 2i.
		int off = 10 + (data[9] & 0xFF) * 4;
		return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
	}

	private static int readOffset(int index, int i)
	{
		final byte[] data = headerTable[index];
		int off = 10 + (data[9] & 0xFF) * 4 + 2 + i * 2;
		return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
	}

	private static int readImageSize() throws Exception
	{
		imageWidth = audioStream.readUnsignedShort();
		imageHeight = audioStream.readUnsignedShort();
		return imageWidth * imageHeight;
	}

	private static Image loadImage(boolean bufferOnly) throws Exception
	{
		Image rImage = null;
		rImage = decodeImage(bufferOnly);
		audioStats[1]++;
		return rImage;
	}

	private static final Image decodeImage(boolean bufferOnly) throws Exception
	{
		Image img = null;
		final byte[] data = frameData[gridRows];
		final int wordType = (data[0] & 0xFF) << 8
			| data[1] & 0xFF;
		final int transform = data[2] & 0xFF;
		if (!bufferOnly)
		{
			imageWidth = audioStream.readUnsignedShort();
			imageHeight = audioStream.readUnsignedShort();
			keyData = new byte[imageWidth * imageHeight];
			bufferFilled = true;
			readFullyInto(audioStream, keyData, 0, imageWidth * imageHeight);
		}
		final byte[] extra = extraRecords[wordType];
		int flag;
		// A nonzero byte 5 yields no image. Bytes 0 and 1 select the extraRecords entry.
		if (((flag = data[5] & 0xFF) > 0))
			img = null;
		else
		{
			int size = buildPacket(AppTHQsnoc.packedData, keyData, imageWidth, imageHeight, extra, transform);
			img = createImageFromBytes(AppTHQsnoc.packedData, size);
		}
		return img;
	}

	private static final void drawSprite(Graphics g, int n, byte[] data, int x, int y, int frame)
	{
		x += data[4];
		y += data[5];
		final int clipW = data[6] & 0xFF;
		final int clipH = data[7] & 0xFF;
		final byte refPoint = data[2];
		final int nFrames = (data[9] & 0xFF);
		final int recordFlagA;
		if ((recordFlagA = (data[8] & 0xFF)) > 0)
		{
			drawLayer(recordFlagA, g, x, y, clipW, clipH, frame);
			return;
		}
		final byte bA = data[3];
		// A set high bit scales the delay by 10: 0x83 gives 30 ticks and 0x03 gives 3. When
		// nFrames is above 0, the delay must be nonzero or the division below fails.
		final int nFrameDelay = ((bA & 0x80) != 0) ? ((bA & 0x7F) * 10) : (bA & 0x7F);
		int nFrame = frame;
		byte transform = 0;
		if (nFrames > 0)
		{
			// Frame entries are four bytes from offset 10: image index, transform, dx, dy. For
			// example, frame 25, delay 10 and 2 frames give 25 / 10 % 2 = 0, so the entry at
			// offset 10 is used.
			final int yoff = 10 + frame / nFrameDelay % nFrames * 4;
			transform = data[1 + yoff];
			x += data[2 + yoff];
			y += data[3 + yoff];
			nFrame = data[0 + yoff];
		}
		boolean isClip = true;
		Image img = null;
		int imageLength = 0;
		int imageCount = 0;
		// a base image smaller than the clip box is tiled across it
		if (data.length <= 10 + nFrames * 4 + 2 + 3)
		{
			// Only short records are tested for tiling. An image that fits the clip box in either
			// orientation is drawn once.
			imageLength = (img = getImage(n, 0)).getWidth();
			imageCount = img.getHeight();
			if (clipW == 0 || clipH == 0 || (imageLength <= clipW && imageCount <= clipH)
				|| (imageCount <= clipW && imageLength <= clipH))
				isClip = false;
		}
		else
			isClip = false;
		if (!isClip)
		{
			final Image img1 = getImage(n, nFrame);
			if (transform == 0)
				g.drawImage(img1, x, y, refPoint);
			else
				drawImageRegion(g, img1, x, y, refPoint, transform);
		}
		else
		{
			// The anchor bits match Graphics RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2).
			// They are turned into a top-left origin here because the tiled draw is positioned by
			// its top-left corner.
			if ((refPoint & 8) > 0)
				x -= clipW;
			else if ((refPoint & 1) > 0)
				x -= clipW / 2;
			if ((refPoint & 32) > 0)
				y -= clipH;
			else if ((refPoint & 2) > 0)
				y -= clipH / 2;
			drawTiledImage(g, x, y, clipW, clipH, img, nFrame, transform);
		}
	}

	public static final Font getDefaultFont()
	{
		return Font.getFont(0, 0, 0);
	}

	public static final int drawStringAt(int logFont, String s, int cX, int y2, int anchor)
	{
		return drawTextString(logFont, graphics, s, cX, y2, anchor);
	}

	public static final int drawTextObject(int logFont, Graphics g, Object str, int offset, int len, int cX, int y2, int anchor)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return drawTextInternal(logFont, g, str, offset, len, cX, y2, anchor);
		return 0;
	}

	public static final int drawTextString(int logFont, Graphics g, String s, int x, int y, int anchor)
	{
		return drawTextObject(logFont, g, s, 0, s.length(), x, y, anchor);
	}

	public static final int charWidth(int logFont, char ch)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return glyphAdvance(fontData[logFont], ch);
		return 0;
	}

	public static final int charAdvance(int logFont, char ch)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return glyphBearing(fontData[logFont], ch);
		return 0;
	}

	public static final int textWidth(int logFont, Object obj)
	{
		return (obj instanceof String) ? measureText(logFont, obj, 0, ((String) obj).length()) : measureText(logFont, obj, 0, ((char[]) obj).length);
	}

	public static final int measureText(int logFont, Object obj, int offset, int len)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return measureTextInternal(logFont, obj, offset, len);
		return 0;
	}

	public static final int getFontAscent(int logFont)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return getFontBaseline(logFont);
		return 0;
	}

	public static final int getFontDescent(int logFont)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return getFontWidth(logFont);
		return 0;
	}

	/**
	 * Returns true as soon as a character has no glyph (index -2), so true means the text holds an
	 * unknown character. '{', '}', '|' and '_' are not checked.
	 */
	public static final boolean containsOnlyKnown(String text, int cFont)
	{
		final int len = text.length();
		for (int i = 0; i < len; i++)
		{
			final char ch = text.charAt(i);
			if (ch != 123 && ch != 125 && ch != 124 && ch != 95)
			{
				final int idx = glyphIndex(cFont, ch);
				if (idx == -2)
					return true;
			}
		}
		return false;
	}

	public static final int getFontHeight(int logFont)
	{
		return fontData[logFont][0];
	}

	// "/fnt" holds the glyph tables followed by the font records
	public static final void loadFonts()
	{
		readResource("/fnt");
		int offset = 3;
		// Counts are signed bytes, so each must stay at or below 127. Every block is prefixed by a
		// 2-byte big-endian length.
		final byte glyphCount = packedData[offset++];
		glyphMetrics = new byte[glyphCount][];
		int size;
		for (int i = 0; i < glyphCount; i++)
		{
			size = (packedData[offset++] & 0xFF) << 8 | packedData[offset++] & 0xFF;
			glyphMetrics[i] = new byte[size];
			System.arraycopy(packedData, offset, glyphMetrics[i], 0, size);
			offset += size;
		}
		final byte fontCount = packedData[offset++];
		for (int i = 0; i < fontCount; i++)
		{
			size = (packedData[offset++] & 0xFF) << 8 | packedData[offset++] & 0xFF;
			fontData[i] = new byte[size];
			System.arraycopy(packedData, offset, fontData[i], 0, size);
			offset += size;
		}
		for (int i = 0; i < 1; i++)
		{
			if (fontData[i][0] == 0)
			{
				final byte b = fontData[i][1];
				// The masks split the byte into face (96), style (7) and size (24), matching the
				// Font constants. Only font 0 is checked.
				fonts[i] = Font.getFont(b & 96, b & 7, b & 24);
			}
		}
	}

	private static final int drawTextInternal(int logFont, Graphics g, Object str, int start, int len, int cX, int y2, int anchor)
	{
		if (len == 0)
			return 0;
		final byte[] logMetrics = fontData[logFont];
		final boolean bIsString = str instanceof String;
		final int y = y2;
		y2 = y + logMetrics[3];
		final byte recordFlagA = logMetrics[7];
		final byte recordFlagB = logMetrics[9];
		final boolean z_shadowed = logMetrics[8] != 0;
		final int leading = getFontWidth(logFont);
		final int glyphWidth = getRecordFlagA(recordFlagA);
		final int shadowOffsetY = logMetrics[6];
		if ((anchor & 8) > 0)
			cX -= measureTextInternal(logFont, str, start, len);
		else if ((anchor & 1) > 0)
			cX -= measureTextInternal(logFont, str, start, len) / 2;
		if ((anchor & 32) > 0)
			y2 -= leading;
		else if ((anchor & 2) > 0)
			y2 -= leading / 2;
		else if ((anchor & 64) > 0)
			y2 -= (leading - logMetrics[4]);
		final int tX = cX;
		int cW = 0;
		for (int i = start; i < start + len; i++)
		{
			final int charX = cX + cW;
			char ch = 0;
			if (bIsString)
				ch = ((String) str).charAt(i);
			else
				ch = ((char[]) str)[i];
			final int idx = glyphIndex(logFont, ch);
			cW = glyphBearing(logMetrics, ch);
			// A missing glyph is drawn as a red box so it shows on screen; index -1 only advances
			// the pen.
			if (idx == -2)
			{
				g.setColor(0xFF0000);
				fillRectangle(g, charX, y2, glyphWidth, leading);
			}
			else if (idx != -1)
			{
				drawRecordAt(g, recordFlagA, charX, y2, idx);
				if (z_shadowed)
				{
					final int shadowIdx;
					if ((shadowIdx = glyphExtra(logFont, ch)) != -1)
						drawRecordAt(g, recordFlagB, charX, y2 + shadowOffsetY, shadowIdx);
				}
			}
			cX = charX + glyphAdvance(logMetrics, ch);
			if (idx == -1 && i == start + len - 1)
				cX += cW;
		}
		return len == 0 ? 0 : cX - tX;
	}

	/**
	 * Chars 33..339 give 307 entries. glyphExtra's table follows at offset 307 in the same array,
	 * and -1 means no glyph.
	 */
	private static final int glyphIndex(int logFont, char ch)
	{
		if ((ch < 33 || ch > 339))
			return -1;
		final int idx = fontData[logFont][11];
		return glyphMetrics[idx][ch - 33];
	}

	private static final int glyphExtra(int logFont, char ch)
	{
		if ((ch < 33 || ch > 339))
			return -1;
		final int idx = fontData[logFont][11];
		return glyphMetrics[idx][307 + ch - 33];
	}

	private static final int glyphAdvance(byte[] logMetrics, char ch)
	{
		if ((ch < 33 || ch > 339))
			return 0;
		if (logMetrics[10] != 0)
			return logMetrics[12 + ch - 33]
				   - logMetrics[1] + getRecordFlagA(logMetrics[7]);
		return getRecordFlagA(logMetrics[7]);
	}

	private static final int glyphBearing(byte[] logMetrics, char ch)
	{
		if ((ch < 33 || ch > 339))
			return logMetrics[2] < 0 ? getRecordFlagA(logMetrics[7]) : logMetrics[2];
		return logMetrics[1] - getRecordFlagA(logMetrics[7]);
	}

	private static final int measureTextInternal(int logFont, Object str, int start, int len)
	{
		final byte[] logMetrics = fontData[logFont];
		if (len == 0)
			return 0;
		String strString = null;
		char[] strArray = null;
		if (str instanceof String)
			strString = (String) str;
		else
			strArray = (char[]) str;
		int cwidth = 0;
		char ch = 0;
		for (int i = len - 1; i >= 0; i--)
		{
			if (strString != null)
				ch = strString.charAt(start + i);
			else
				ch = strArray[start + i];
			if (ch == 124)
			{
			}
			else if (ch == 125)
			{
				// Together with the loop decrement, this skips '}' and the two characters before
				// it, so they add no width. '|' adds nothing either.
				i -= 2;
			}
			else
			{
				final int w = glyphAdvance(logMetrics, ch);
				cwidth += w;
				// Bearing is added between characters but not after the last one.
				if (i < len - 1)
					cwidth += glyphBearing(logMetrics, ch);
			}
		}
		return cwidth;
	}

	public static final int getFontXOffset(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordFlagB(logMetrics[7]) - logMetrics[6];
	}

	private static final int getFontWidth(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordFlagB(logMetrics[7]) + logMetrics[3] + logMetrics[4];
	}

	private static final int getFontBaseline(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordFlagB(logMetrics[7]) + logMetrics[3] + fontData[logFont][5];
	}

	public static final void buildFontCharset()
	{
		currentFont++;
		// Only font 0 is ever shown. Calling again past it sets -1 and hides the charset, so
		// '#'-code 872 toggles the display.
		if (currentFont >= 1)
		{
			currentFont = -1;
			statusText = null;
			markDirty(true);
			return;
		}
		if (fontData[currentFont][0] != 1)
		{
			buildFontCharset();
			return;
		}
		if ((getImage(fontData[currentFont][7], 0) != null
				&& getImage(fontData[currentFont][9], 0) != null))
		{
			final StringBuffer s = new StringBuffer();
			char ch;
			for (ch = 33; ch <= 339; ch++)
			{
				int idx;
				if ((idx = glyphIndex(currentFont, ch)) != -1 && idx != -2)
					s.append(ch);
			}
			statusText = s.toString();
			return;
		}
		buildFontCharset();
	}

	public static final void drawHud(Graphics g, int w, int h)
	{
		if (statusText != null)
		{
			g.setColor(0x666666);
			fillRectangle(g, 0, 0, w, h);
			drawWrappedText(g, 0, 0, w, h, statusText, currentFont, currentFont, 6);
		}
	}

	public static final int getTouchCount()
	{
		return getDirectionMaskDefault();
	}

	/**
	 * iKey must lie in -63..63, since a long shift uses only the low six bits of the count.
	 */
	public static final boolean isHeldKey(int iKey)
	{
		if (iKey >= 0)
			return (heldKeys & (1L << iKey)) > 0;
		return (frameStamp & (1L << -iKey)) > 0;
	}

	public static final boolean isPressedKey(int iKey)
	{
		return (cacheStamp & (1L << iKey)) > 0;
	}

	public static final void clearPressed()
	{
		cacheStamp = 0;
	}

	public static final void clearHeld()
	{
		frameStamp = heldKeys = 0;
	}

	public static final int getLastKey()
	{
		return lastKey;
	}

	public static final int getLastKeyTick()
	{
		return lastKeyTick;
	}

	public static final int getLastReleaseTick()
	{
		return lastReleaseTick;
	}

	public static final void resetKeyTicks()
	{
		lastKeyTick = lastReleaseTick = 0;
	}

	public static final int keyRepeatValue(int iKey, int range)
	{
		final int i = getClockValue();
		final int lastKT = getLastKeyTick();
		final int lastRT = getLastReleaseTick();
		return (iKey == lastKT) ? ((lastKT < lastRT
									|| i - lastKT < range) ? -lastKT
								   : lastKT) : lastKT;
	}

	/**
	 * Applies releases queued by onKeyReleased. Call it once per frame, after the frame has read
	 * the key state.
	 */
	public static final void clearNewKeys()
	{
		cacheStamp &= ~newlyPressed;
		newlyPressed = 0;
		heldKeys &= ~keyState;
		keyState = 0;
		frameStamp &= ~newlyHeldNeg;
		newlyHeldNeg = 0;
	}

	public static final void onKeyPressed(int iKey)
	{
		synchronized (keyLock)
		{
			overlayTop = animFrame;
			if (iKey == 0)
				return;
			lastKey = iKey;
			lastKeyTick = getClockValue();
			// Codes 0..63 keep their bit in heldKeys and codes -1..-63 keep bit -code in
			// frameStamp; codes outside that range set no held bit.
			if (iKey >= 0 && iKey <= 63)
			{
				heldKeys |= 1L << iKey;
				// A new press cancels any queued release of the same key.
				keyState &= ~(1L << iKey);
			}
			else if (iKey < 0 && iKey >= -63)
			{
				frameStamp |= 1L << -iKey;
				newlyHeldNeg &= ~(1L << -iKey);
			}
			if (isResumeMode())
				return;
			int nK;
			// keyToAction's 8 is dropped here, so action bit 8 is set only for keys isSpecialKey
			// accepts. Action 0 means no action and sets no bit.
			if ((nK = keyToAction(iKey)) == 8)
				nK = 0;
			if (isSpecialKey(iKey))
				nK = 8;
			if (nK != 0)
			{
				cacheStamp |= 1L << nK;
				newlyPressed &= ~(1L << nK);
			}
			parseKeyDigit(iKey);
			if (firePendingKey())
				return;
			if (tryAdjustState())
				return;
			if (nK != 0 && handleKey(nK))
				return;
			dispatchAction(56);
		}
	}

	/**
	 * A release in the same animFrame as its press is only queued in keyState, newlyHeldNeg or
	 * newlyPressed, so a quick tap still reads as held for one frame; clearNewKeys applies the
	 * queued release.
	 */
	public static final void onKeyReleased(int iKey)
	{
		synchronized (keyLock)
		{
			if (iKey == 0)
				return;
			lastReleaseTick = getClockValue();
			if (animFrame > overlayTop)
			{
				if (iKey >= 0 && iKey <= 63)
					heldKeys &= ~(1L << iKey);
				else if (iKey < 0 && iKey >= -63)
					frameStamp &= ~(1L << -iKey);
			}
			else
			{
				if (iKey >= 0 && iKey <= 63)
					keyState |= 1L << iKey;
				else if (iKey < 0 && iKey >= -63)
					newlyHeldNeg |= 1L << -iKey;
			}
			int nK;
			if ((nK = keyToAction(iKey)) == 8)
				nK = 0;
			if (isSpecialKey(iKey))
				nK = 8;

			if (nK != 0)
			{
				if (animFrame > overlayTop)
					cacheStamp &= ~(1L << nK);
				else
					newlyPressed |= 1L << nK;
			}
		}
	}

	public static final int wrapIndex(int val, int maxC, boolean deftRound, int touchRes)
	{
		if (touchRes != 0)
		{
			// Valid indices are 0..maxC-1. With val 4, maxC 5 and a step of +1, the result is 0
			// when wrapping and 4 otherwise. Keys are cleared so one press moves only once.
			val += touchRes;
			maxC--;
			if (val < 0)
				val = deftRound ? maxC : 0;
			if (val > maxC)
				val = deftRound ? 0 : maxC;
			clearPressed();
			clearHeld();
		}
		return val;
	}

	public static final int stepIndex(int val, int maxC, boolean deftRound)
	{
		return wrapIndex(val, maxC, deftRound, dirY(getTouchCount()));
	}

	// maps a raw key code to its action bit
	public static final int keyToAction(int iKey)
	{
		if (iKey == 0)
			return 8;
		if (iKey == -6)
			return 0;
		if (iKey == -7)
			return 0;
		if (iKey == 55)
			return 9;
		if (iKey == 57)
			return 10;
		if (iKey == 49)
			return 11;
		if (iKey == 51)
			return 12;
		if (iKey == -5)
			return 8;
		if (iKey == -1)
			return 1;
		if (iKey == -2)
			return 6;
		if (iKey == -3)
			return 2;
		if (iKey == -4)
			return 5;
		return 0;
	}

	// digits typed between '*' and '#' form a code checked on '#'
	private static final void parseKeyDigit(int i)
	{
		if (i == 42)
			keyBuffer = 0;
		else if (i == 35)
		{
			handleKey2(keyBuffer);
			if (keyBuffer == 1927 && getCurrentLanguage() != null)
				runCheck();
			if (keyBuffer == 872)
				buildFontCharset();
			keyBuffer = -1;
		}
		else if (i >= 48 && i <= 57)
			keyBuffer = (keyBuffer << 4) | (i - 48);
	}

	public static final void loadRecord(String name)
	{
		try
		{
			// A missing store throws, so this also reaches the catch; every failure ends in
			// dispatchSoundCommand.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			if (rs == null)
				dispatchSoundCommand(name);
			else if (rs.getNumRecords() == 0)
				dispatchSoundCommand(name);
			else
			{
				rs.getRecord(1, packedData, 0);
				readSoundValue(name, packedData, 0);
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
			dispatchSoundCommand(name);
		}
	}

	public static final void saveRecord(String name)
	{
		try
		{
			int off = 0;
			int size = readSoundInt(name, packedData, 0);
			RecordStore rs = null;
			// In a new store the first added record gets id 1, which loadRecord reads. Save
			// failures are ignored.
			if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
				rs.addRecord(packedData, off, size);
			else
				rs.setRecord(1, packedData, off, size);
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	public static final int readInt(final byte[] packedData, int off)
	{
		// The first byte is left unmasked so its sign carries: FF FF FF FE gives -2.
		return packedData[off] << 24 | (packedData[off + 1] & 0xFF) << 16 | (packedData[off + 2] & 0xFF) << 8 | packedData[off + 3] & 0xFF;
	}

	public static final int writeInt(final byte[] packedData, int off, int v)
	{
		packedData[off++] = (byte) (v >> 24);
		packedData[off++] = (byte) (v >> 16);
		packedData[off++] = (byte) (v >> 8);
		packedData[off++] = (byte) v;
		return off;
	}

	public static final int getLevelCell(int level, int row, int field)
	{
		// Rows are stored flat, with memoryStats[level] fields each. With 4 fields, row 2 field 1
		// is index 9.
		return levelData[level][memoryStats[level] * row + field];
	}

	public static final int getLevelRowCount(int level)
	{
		return levelData[level].length / memoryStats[level];
	}
}
