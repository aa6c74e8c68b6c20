import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {

	public static AppTHQsnoc midlet;
	public static Graphics graphics;
	public static int viewWidth;
	public static int viewHeight;
	public static int gameMode;
	private static final byte[] headerBytes = new byte[6];
	public static final byte[] textData;
	public static int menuIndex;
	public static int keyPressTime;
	public static int frameDelay;
	public static int keysDown;
	private static int pendingRepaint;
	public static int keysPressed;
	private static int repeatKey;
	private static int repeatStart;
	private static int repeatCount;
	private static int repeatDelay;
	public static int keysReleased;
	public static int iDice;
	private static Thread[] workerThreads;
	private static Image[] images;
	public static int animFrame;
	public static volatile int pendingState;
	public static int boardColumns;
	public static int boardRows;
	public static int headerHeight;
	public static int playfieldTop;
	public static final byte[] menuTextIds;
	public static int animPhase;
	public static boolean boardDimmed;
	public static byte[][] board;
	public static int fallPiece;
	public static int fallState;
	public static int fallColumn;
	public static int fallRow;
	public static int fallTopRow;
	public static int[] trailPoints;
	public static int trailLength;
	public static int progress;
	public static int minHeaderBottom;
	public static char[] scoreText;
	public static int gamePhase;
	public static boolean[][] markedCells;
	public static byte colorIndex;
	public static int[] menuSelections;
	public static final int[] iconOffset;
	public static final int[] frameOffsets;
	private static int hudDirtyFlags;
	public static boolean scoreShown;
	public static int listTopArrowSpace;
	public static int listBottomArrowGap;
	public static int listBottomArrowSpace;
	public static int listPadding;
	private static int listScrollTop;
	private static int listSelected;
	private static int listPrevSelected;
	private static int listSelectTime;
	public static int listX;
	public static int listWidth;
	public static int listBoxY;
	public static int listBoxHeight;
	public static int listUpArrowY;
	public static int listDownArrowY;
	public static int listTopY;
	public static int listRowsHeight;
	public static int listVisibleRows;
	public static boolean listHasScroll;
	public static int cursorX;
	public static int cursorY;
	public static int bannerY;
	public static String savedHeroName;

	// rotating ring of single-pixel dots around a center
	private static void drawDotRing(int centerX, int centerY, int time, int radius, int dotCount, int shrink) {
		int ringRadius = max(0, radius - shrink);
		// A dotCount of 0 draws nothing and never reaches the division.
		for (int dot = dotCount; dot > 0; dot--) {
			// One degree of rotation every 3 time units, with dots spread evenly around 360
			// degrees.
			int angle = (time / 3 + dot * 360 / dotCount) % 360;
			int dotX = Tools.orbitX(centerX, angle, ringRadius);
			int dotY = Tools.orbitY(centerY, angle, ringRadius);
			fillRectangle(graphics, dotX, dotY, 1, 1);
		}
	}

	// animated frames while growing, then a fading cross
	private static void drawSparkle(int centerX, int centerY, int time, int lifetime, int growTime, int radius, int count, int index, int baseAngle) {
		int x = centerX + cosScaled(baseAngle + index * (360 / count), radius);
		int y = centerY + sinScaled(baseAngle + index * (360 / count), radius);
		if (time < growTime) {
			int animStep = (animPhase + index) % 4;
			int growStep = time * 3 / growTime;
			// Each animation step owns 4 frames, and growStep uses only 0..2 of them.
			drawRecordAt(graphics, 26, x, y, animStep * 4 + growStep);
			return;
		}
		int fadeTime = lifetime - growTime;
		int remaining;
		// Shrinks from 2 toward 0 as remaining runs out, plus a random jitter. fadeTime must be
		// nonzero, so lifetime must exceed growTime.
		int size = (remaining = fadeTime - (time - growTime)) * 6 / 3 / fadeTime + randomInt(2);
		graphics.setColor(randomInt(4) == 0 ? 15658734 : Tools.fadeColor(15658734, remaining, fadeTime));
		if (size > 0) {
			drawHorizontalLine(graphics, x - size / 2, y, x + size / 2);
			drawVerticalLine(graphics, x, y - size / 2, y + size / 2);
		}
	}

	public static final void drawEffectText(int time, int effect, int textId, int offsetY) {
		String text = Tools.formatValues(textId, Tools.effectValue(effect), -1, -1, -1, -1, -1, -1, -1, -1, -1);
		int x = Screen.width / 2;
		int y = offsetY + Screen.height * 14 / 32;
		if (animFrame / 4 % 2 == 0) {}
		drawRisingText(time, effect, x, y, text, 0);
	}

	public static final void drawRisingText(int time, int effect, int x, int y, String text, int font) {
		int elapsed = time - Tools.effectStart(effect);
		int duration = Tools.effectDuration(effect);
		int height = Tools.effectHeight(effect);
		// The angle goes from 270 to 450 degrees as elapsed goes from 0 to duration. duration must
		// be nonzero.
		drawStringAt(font, text, x, y - 6 - (sinScaled(270 + 180 * elapsed / duration, height) + height) / 2, 3);
	}

	public static final void drawPieceChar(int x, int y, int charCode) {
		// Subtracting 48 maps the digit characters '0'..'9' to pieces 0..9.
		drawPieceAt(graphics, x, y, (int) (byte) (charCode - 48), false);
	}

	public static final void drawGlow(int x, int y, int effect, int time, int color, int maxSize) {
		int size;
		int rings = (size = sinScaled(30 + 150 * (time - Tools.effectStart(effect)) / Tools.effectDuration(effect), maxSize)) / 3;
		if (randomInt(3) == 0) {
			color = Tools.fadeColor(color, 5, 3);
		}
		for (int ring = rings; ring >= 0; ring--) {
			int ringColor;
			if ((ringColor = Tools.fadeColor(color, rings - ring, rings)) != 1118481) {
				graphics.setColor(ringColor);
				int ringSize;
				int width = (ringSize = size - (rings - ring)) - randomInt(1 + size / 2);
				int height = ringSize - randomInt(1 + size / 2);
				fillRectangle(graphics, x - width / 2, y - height / 2, width, height);
			}
		}
	}

	// repaints the parts of the play screen marked in hudDirtyFlags
	public static final void drawHud(Graphics g, boolean showScore) {
		// Bit 8 repaints the score area, which is also repainted whenever score visibility
		// changes. Bit 4 repaints the header bar with the board on top, and bit 2 repaints the
		// progress area. All flags are cleared after painting.
		if ((hudDirtyFlags & 8) != 0 || showScore != scoreShown) {
			saveClip(g);
			setClipRect(g, 0, playfieldTop, Screen.width, Screen.height - playfieldTop);
			g.setColor(3355528);
			fillRectangle(g, 0, playfieldTop, 128, Screen.height);
			drawImageAt(g, 24, 19, bannerY);
			if (showScore) {
				drawScore(g);
			}
			scoreShown = showScore;
			restoreClip(g);
		}
		if ((hudDirtyFlags & 4) != 0) {
			drawHeaderBar(g);
			drawBoard(g);
		}
		if ((hudDirtyFlags & 2) != 0) {
			// Bar bottom is at least headerHeight and at least minHeaderBottom - 6.
			int barBottom = max(headerHeight + 6, minHeaderBottom) - 6;
			fillHeaderBackground(g, barBottom);
			g.setColor(3355528);
			drawHorizontalLine(g, 0, barBottom - 1, Screen.width);
			drawHorizontalLine(g, 0, barBottom - 2, Screen.width);
			drawProgressBar(g);
			drawProgressMarker(g);
		}
		clearHudFlags();
	}

	public static final void drawHeaderBar(Graphics g) {
		drawBar(g, max(headerHeight + 6, minHeaderBottom) - 6);
	}

	public static final void drawTile(Graphics g, int x, int y, int tile, int piece, int pieceX, int pieceY) {
		drawRecordAt(g, 17 + tile, x, y + 23, 0);
		int offset;
		// -128 marks tiles that show no piece
		if (piece != -1 && (offset = iconOffset[tile]) != -128) {
			drawPieceAt(g, pieceX + 6 + offset, pieceY + 6, piece, false);
		}
	}

	private static void drawTrail(Graphics g) {
		int step = animPhase % 4;
		// trailPoints holds x,y pairs. Each dot sits a quarter step further from the previous
		// point toward its own point as animPhase advances. Fewer than 2 points draws nothing.
		for (int index = trailLength - 1; index > 0; index--) {
			int x = trailPoints[index * 2];
			int y = trailPoints[index * 2 + 1];
			int prevX = trailPoints[(index - 1) * 2];
			int prevY = trailPoints[(index - 1) * 2 + 1];
			drawTrailDot(g, prevX + step * (x - prevX) / 4, prevY + step * (y - prevY) / 4);
		}
	}

	private static void drawTrailDot(Graphics g, int column, int row) {
		drawImageAt(g, 9, cellToPixel(column), cellToPixel(row));
	}

	private static void drawCursorPiece(Graphics g, int piece) {
		drawPieceAt(g, cursorX, cursorY, piece, false);
	}

	private static void drawFallingPiece(Graphics g) {
		// Outside state 10 the piece is never drawn above fallTopRow.
		drawPieceAt(g, cellToPixel(fallColumn), fallState == 10 ? cellToPixel(fallRow) : max(cellToPixel(fallTopRow), cellToPixel(fallRow)), fallPiece, false);
	}

	private static void drawBoard(Graphics g) {
		for (int row = boardRows - 1; row >= 0; row--) {
			for (int column = boardColumns - 1; column >= 0; column--) {
				byte piece;
				if ((piece = board[row][column]) != -1) {
					drawCell(g, row, column, piece, boardDimmed);
				}
			}
		}
	}

	public static final void redrawBackgroundAt(Graphics g, int x, int y) {
		saveClip(g);
		// Clips to a 12x12 square centered on the point, so only that spot of the header bar is
		// repainted.
		setClipRect(g, x - 6, y - 6, 12, 12);
		drawHeaderBar(g);
		restoreClip(g);
	}

	public static final void drawCell(Graphics g, int row, int column, byte piece, boolean dimmed) {
		int x = columnToX(column);
		int y = rowToY(row);
		// In game phase 5, marked cells show a fixed frame instead of their piece.
		if (gamePhase == 5 && markedCells[row][column]) {
			drawRecordAt(g, 32, x, y, 4);
			return;
		}
		drawPieceAt(g, x, y, (int) piece, dimmed);
	}

	public static final void drawPieceAt(Graphics g, int x, int y, int piece, boolean dimmed) {
		if (isPlainPiece(piece)) {
			drawRecordAt(g, 31, x, y, (dimmed ? 7 : 0) + piece);
			return;
		}
		if (piece == 12) {
			drawRecordAt(g, 32, x, y, dimmed ? 5 : 0);
			return;
		}
		if (piece == 7) {
			drawRecordAt(g, 31, x, y, animPhase / 2 % 7);
			return;
		}
		if (piece == 8) {
			drawRecordAt(g, 32, x, y, !dimmed && (getState() != 41 || animPhase / 5 % 2 == 0) ? 1 : 6);
			return;
		}
		if (piece == 10) {
			drawRecordAt(g, 32, x, y, animPhase % 3 != 0 ? 7 : 2);
			return;
		}
		if (piece == 9) {
			drawRecordAt(g, 32, x, y, animPhase / 4 % 2 != 0 ? 8 : 3);
			return;
		}
		if (piece >= 13 && piece <= 20) {
			drawRecordAt(g, 32, x, y, animPhase / 4 % 2 != 0 ? 8 : 3);
			drawCharsAt(0, g, Tools.pieceLabel(piece - 13), 0, 1, x, y, 3);
		}
	}

	private static void drawProgressMarker(Graphics g) {
		int barHeight = headerHeight * 4 / 8;
		int markerY = (headerHeight - barHeight) / 2 + barHeight / 2;
		fillRectangle(g, 2, markerY, 1, 1);
		drawImageAt(g, 10, 2, markerY - 1);
	}

	public static final void drawProgressBar(Graphics g) {
		int barHeight = headerHeight * 4 / 8;
		int barTop = (headerHeight - barHeight) / 2;
		g.translate(8, barTop);
		int barWidth = Screen.width - 10;
		int maxProgress = getProgressMax();
		// maxProgress must be nonzero. Example: width 128 gives barWidth 118, and progress 50 of
		// 100 fills 59 pixels.
		int filled = progress * barWidth / maxProgress;
		// empty part
		g.setColor(12457501);
		// When nothing is filled, the empty part starts at column 1, leaving column 0 for the
		// rounded left end.
		if (filled == 0) {
			fillRectangle(g, 1, 0, barWidth - filled - 1, barHeight);
		} else {
			fillRectangle(g, filled, 0, barWidth - filled, barHeight);
		}
		// filled part with its shaded bottom lines
		if (filled > 1) {
			g.setColor(16773632);
			// A full bar stops two short so the last column is left for the rounded right end.
			int fillEnd = filled == barWidth ? barWidth - 2 : filled - 1;
			fillRectangle(g, 1, 0, fillEnd, barHeight - 2);
			g.setColor(16757550);
			drawHorizontalLine(g, 1, barHeight - 2, fillEnd);
			g.setColor(15688728);
			drawHorizontalLine(g, 1, barHeight - 1, fillEnd);
		}
		// rounded left end
		if (filled == 0) {
			g.setColor(12457501);
			drawVerticalLine(g, 0, 1, max(1, barHeight - 2));
		} else {
			g.setColor(16757550);
			fillRectangle(g, 0, 1, 1, 1);
			g.setColor(15688728);
			fillRectangle(g, 0, 2, 1, barHeight - 3);
		}
		// rounded right end
		if (filled < barWidth) {
			g.setColor(12457501);
			drawVerticalLine(g, barWidth, 1, max(1, barHeight - 2));
		} else {
			g.setColor(16757550);
			fillRectangle(g, barWidth - 1, 1, 1, 1);
			g.setColor(15688728);
			fillRectangle(g, barWidth - 1, 2, 1, barHeight - 3);
		}
		g.translate(-8, -barTop);
	}

	private static void drawScore(Graphics g) {
		if (getState() != 43 && getState() != 42) {
			drawCharsAt(0, g, scoreText, 0, 5, 3, 133, 20);
		}
	}

	// the hint bounces briefly after its key was pressed
	public static final void drawLeftHint() {
		int action = getLastAction();
		int elapsed = getClockValue() - getActionTime();
		boolean pressed = action == -1 && elapsed < 200;
		// The hint is pushed up to 2 pixels at the press and returns over 200 ms.
		drawRecordAt(graphics, 4, viewWidth / 2, pressed ? viewHeight - (200 - min(elapsed, 200)) * 2 / 200 : viewHeight, pressed ? 1 : 0);
	}

	public static final void drawRightHint() {
		int action = getLastAction();
		int elapsed = getClockValue() - getActionTime();
		boolean pressed = action == -2 && elapsed < 200;
		// Same bounce as the left hint, but downward from the top edge.
		drawRecordAt(graphics, 5, viewWidth / 2, pressed ? (200 - min(elapsed, 200)) * 2 / 200 : 0, pressed ? 1 : 0);
	}

	public final void drawInactiveBars(Graphics g, int x, int y, int width, int height, int levels) {
		drawBarGraph(g, x, y, width, height, levels, false);
	}

	public final void drawActiveBars(Graphics g, int x, int y, int width, int height, int levels) {
		drawBarGraph(g, x, y, width, height, levels, true);
	}

	public static void drawCoin(Graphics g, int x, int y, int type, int step) {
		int size = sinScaled(180 * step / 12, 16);
		g.setColor(13369361);
		g.fillArc(x + 8 - size / 2, y + 8 - size / 2, size, size, animPhase % 360, 360);
		int innerSize = size - size / 3;
		g.setColor(16768512);
		g.fillArc(x + 8 - innerSize / 2, y + 8 - innerSize / 2, innerSize, innerSize, animPhase % 360, 360);
	}

	// levels packs the bar count in bits 12-23 and the lit bar count in bits 0-11
	private static void drawBarGraph(Graphics g, int x, int y, int width, int height, int levels, boolean active) {
		int litBars = levels & 0xfff;
		int barCount = (levels & 0xfff000) >> 12;
		int barWidth = width / barCount;
		int barX = x + (barCount - 1) * barWidth;
		int litColor = 12320665;
		if (!active) {
			litColor = Tools.fadeColor(litColor, 85, 100);
		}
		int unlitColor = Tools.fadeColor(litColor, 45, 100);
		for (int bar = barCount; bar > 0; bar--) {
			g.setColor(bar <= litBars ? litColor : unlitColor);
			g.fillRect(barX, y + height - bar, barWidth - 1, bar);
			barX -= barWidth;
		}
	}

	public static final void drawBorder() {
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (clipWidth > 0 && clipHeight > 0) {
			// background and frame
			graphics.setColor(4437);
			fillRectangle(graphics, 2, 2, viewWidth - 4, viewHeight - 4);
			graphics.setColor(5614301);
			fillRectangle(graphics, 2, 2, viewWidth - 4, 2);
			fillRectangle(graphics, 2, viewHeight - 2 - 2, viewWidth - 4, 2);
			fillRectangle(graphics, 2, 2, 2, viewHeight - 2 - 2);
			fillRectangle(graphics, viewWidth - 2 - 2, 2, 2, viewHeight - 2 - 2);

			// moving dots along the frame
			saveClip(graphics);
			setClipRect(graphics, graphics.getClipX() + 2, graphics.getClipY() + 2, graphics.getClipWidth() - 4, graphics.getClipHeight() - 4);
			graphics.setColor(21896);
			// The large base keeps pos + forward and pos + backward positive, so % never gives a
			// negative position. This holds while animFrame stays below about 2^30. The two values
			// move the dots in opposite directions along opposite edges.
			int forward = 1073741823 - animFrame;
			int backward = 1073741823 + animFrame;
			// Rounds the span to a multiple of 4 a little past the clip, e.g. clip width 126 gives
			// 128 and 128 gives 132. This makes the wrap seamless for dots 4 pixels apart.
			int spanX = clipWidth + 4 - clipWidth % 4;
			// One dot every 4 pixels plus one extra, e.g. a span of 128 gives 33 dots at positions
			// 2..130, each shifted left by 2 when drawn.
			int dotsX = spanX / 2 / 2 + 1;
			for (int dot = dotsX - 1; dot >= 0; dot--) {
				int pos = 2 + dot * 2 * 2;
				fillRectangle(graphics, (pos + forward) % spanX - 2, 2, 2, 2);
				fillRectangle(graphics, (pos + backward) % spanX - 2, viewHeight - 2 - 2, 2, 2);
			}
			int spanY = clipHeight + 4 - clipHeight % 4;
			int dotsY = spanY / 2 / 2 + 1;
			for (int dot = dotsY - 1; dot >= 0; dot--) {
				int pos = 2 + dot * 2 * 2;
				fillRectangle(graphics, 2, (pos + backward) % spanY - 2, 2, 2);
				fillRectangle(graphics, viewWidth - 2 - 2, (pos + forward) % spanY - 2, 2, 2);
			}
			restoreClip(graphics);

			// outer rim
			graphics.setColor(4437);
			fillRectangle(graphics, 1, 2, 1, 1);
			fillRectangle(graphics, 2, 1, 1, 1);
			fillRectangle(graphics, viewWidth - 2, 2, 1, 1);
			fillRectangle(graphics, viewWidth - 3, 1, 1, 1);
			fillRectangle(graphics, 1, viewHeight - 3, 1, 1);
			fillRectangle(graphics, 2, viewHeight - 2, 1, 1);
			fillRectangle(graphics, viewWidth - 2, viewHeight - 3, 1, 1);
			fillRectangle(graphics, viewWidth - 3, viewHeight - 2, 1, 1);
			drawHorizontalLine(graphics, 3, 0, viewWidth - 4);
			drawHorizontalLine(graphics, 3, viewHeight - 1, viewWidth - 4);
			drawVerticalLine(graphics, 0, 3, viewHeight - 4);
			drawVerticalLine(graphics, viewWidth - 1, 3, viewHeight - 4);

			// light inner rim
			graphics.setColor(10083822);
			fillRectangle(graphics, 2, 2, 1, 1);
			fillRectangle(graphics, viewWidth - 3, 2, 1, 1);
			fillRectangle(graphics, 2, viewHeight - 3, 1, 1);
			fillRectangle(graphics, viewWidth - 3, viewHeight - 3, 1, 1);
			drawHorizontalLine(graphics, 3, 1, viewWidth - 4);
			drawHorizontalLine(graphics, 3, viewHeight - 2, viewWidth - 4);
			drawVerticalLine(graphics, 1, 3, viewHeight - 4);
			drawVerticalLine(graphics, viewWidth - 2, 3, viewHeight - 4);
		}
	}

	public static final void drawEndScreen(boolean highlighted, int x, int y) {
		PagedTextView textView;
		if ((textView = getActiveSlot()) == null) {
			return;
		}
		// Every box drawn here is followed by popTransform; keep them paired when adding drawing.
		drawRectAt(highlighted ? 5066644076101731L : 5066614011330673L, x, y);
		textView.paint(graphics);
		popTransform();
		if (PagedTextView.isActive()) {
			drawRectAt(highlighted ? 17170497565687812L : 17170527630458884L, x, y);
			drawRightHint();
			popTransform();
		}
		if (PagedTextView.canScroll()) {
			drawRectAt(highlighted ? 17170050889089028L : 17170016529350660L, x, y);
			drawLeftHint();
			popTransform();
		}
	}

	public static int getSlotCount() {
		return 4;
	}

	public static String getLabel2(int index) {
		return getString(97 + index);
	}

	public static String getTitleText() {
		return getString(80 + iDice);
	}

	public final String getHeading() {
		return getTitleText();
	}

	public static String getHelpText() {
		return getString(8);
	}

	public static String getVersionText() {
		String version;
		// getAppProperty returns null when the descriptor has no such attribute.
		if ((version = ((MIDlet) midlet).getAppProperty("MIDlet-Version")) == null) {
			version = "Not available";
		}
		return Tools.formatText(93, version, null, null, null, null, null, null, null, null, null);
	}

	public static int getStageCount() {
		return 7;
	}

	public static String getDetailText(int index) {
		return getString(104 + index);
	}

	// high nibble tells the value type: 0x1 on/off, 0x2 index
	public static int getItemCode(int index) {
		int slot;
		if ((slot = getSlotOrEmpty(index)) == 42) {
			return 0x10000000 | getMusicFlag();
		}
		if (slot == 40) {
			// | binds looser than +, so colorIndex + 1 fills the lit count. Example: colorIndex 1
			// gives 0x20003002, three bars with two lit. The value must stay below 0x1000 or it
			// spills into the bar count.
			return 0x20003000 | colorIndex + 1;
		}
		if (slot == 41) {
			return 0x10000000 | (Tools.isSoundEnabled() ? 1 : 0);
		}
		return 0;
	}

	public static final void layoutList(int x, int y, int width, int height, int anchor) {
		// Rows are 10 pixels tall. Example: height 60 with 8-pixel arrow spaces above and below
		// leaves 4 visible rows.
		listVisibleRows = (height - listTopArrowSpace - listBottomArrowSpace) / 10;
		int itemCount = getCurrentCount();
		listRowsHeight = min(listVisibleRows, itemCount) * 10;
		int top;
		int offset;
		// Anchor 16 pins the rows under the top arrow space, 32 pins them above the bottom arrow
		// space, and anything else centers them in height.
		if (anchor == 16) {
			top = y;
			offset = listTopArrowSpace;
		} else {
			int space;
			if (anchor == 32) {
				top = y + height - listBottomArrowSpace - listRowsHeight;
				space = listPadding;
			} else {
				top = y;
				space = height - listRowsHeight;
			}
			offset = space / 2;
		}
		listTopY = top + offset;
		listUpArrowY = listTopY - listTopArrowSpace;
		listDownArrowY = listTopY + listRowsHeight + listBottomArrowGap;
		listHasScroll = itemCount > listVisibleRows;
		listX = x;
		listWidth = width;
		// The box grows to include the arrow spaces only when the list can scroll.
		listBoxY = (listHasScroll ? listUpArrowY : listTopY) - listPadding;
		listBoxHeight = (listHasScroll ? listTopArrowSpace + listBottomArrowSpace : 0) + listRowsHeight + 2 * listPadding;
	}

	public static final void updateList(boolean needDraw) {
		int selected;
		if ((selected = getCurrentValue()) != listSelected) {
			listPrevSelected = listSelected;
			listSelected = selected;
			listSelectTime = getClockValue();
		}
		int visibleRows = listVisibleRows;
		int itemCount = getCurrentCount();

		// keep the selection inside the visible rows
		if (selected < listScrollTop) {
			listScrollTop = selected;
		}
		if (selected >= listScrollTop + visibleRows) {
			listScrollTop = selected - visibleRows + 1;
		}
		// Runs after the two selection checks so a shrunken list pulls the window back. With fewer
		// items than rows, listScrollTop becomes 0.
		if (listScrollTop + visibleRows > itemCount) {
			listScrollTop = max(0, itemCount - visibleRows);
		}
		int shownRows = min(visibleRows, itemCount);
		boolean canScrollDown = listScrollTop < itemCount - visibleRows;
		boolean canScrollUp = listScrollTop > 0;

		if (needDraw) {
			drawBox(listX, listBoxY, listWidth, listBoxHeight);
			drawBorder();
			popTransform();
		}
		for (int row = 0; row < shownRows; row++) {
			drawListItem(row + listScrollTop, row, 0);
		}
		if (canScrollUp) {
			drawBox(61, listUpArrowY, 6, 6);
			drawLeftHint();
			popTransform();
		}
		if (canScrollDown) {
			drawBox(61, listDownArrowY, 6, 6);
			drawRightHint();
			popTransform();
		}
	}

	private static final void drawListItem(int index, int row, int offsetY) {
		Graphics g = AppTHQsnoc.graphics;
		boolean isSelected;
		// the selected row slides briefly in the direction of the selection change
		int dy = (isSelected = index == getCurrentValue()) ? sinScaled(180 * min(250, getClockValue() - listSelectTime) / 250, getFontHeight(0) / 5) : 0;
		// Moving the selection upward flips the slide direction.
		if (listPrevSelected > listSelected) {
			dy = -dy;
		}
		drawBox(listX, listTopY + dy + offsetY + row * 10, listWidth, 10);
		String str = getTextAt(index);
		int font = getItemFont(isSelected);
		// This one text entry is replaced by the saved hero name. savedHeroName must be non-null
		// here, because its width is measured next.
		if (str.equals(getString(60))) {
			str = savedHeroName;
		}
		int strWidth = textWidth(font, str);
		int textX = (listWidth - strWidth) / 2;
		int flags;
		// 0x2 in the high nibble means a bar graph and 0x1 means on/off, matching the codes built
		// in getItemCode.
		if (((flags = getItemFlags(index)) & 0xf0000000) == 536870912) {
			// text followed by a bar graph
			int barsImage = isSelected ? 7 : 6;
			textX -= 10;
			drawStringAt(font, str, textX, viewHeight / 2, 6);
			drawRecordAt(g, barsImage, textX + strWidth + 5, viewHeight / 2 - 1, flags);
			strWidth += 20;
		} else if ((flags & 0xf0000000) == 268435456) {
			// text followed by its on/off state
			int plainWidth = textWidth(font, str);
			Tools.textBuffer.setLength(0);
			Tools.textBuffer.append(str);
			Tools.textBuffer.append(" ");
			// Bit 0 of the flags picks which state text is appended.
			Tools.textBuffer.append(getString((flags & 1) > 0 ? 66 : 67));
			String fullText = Tools.textBuffer.toString();
			int extraWidth = textWidth(font, fullText) - plainWidth;
			// Shifts left by half the added width so the longer text stays centered.
			textX -= extraWidth / 2;
			drawStringAt(font, fullText, textX, viewHeight / 2, 6);
			strWidth += extraWidth;
		} else {
			drawStringAt(font, str, textX, viewHeight / 2, 6);
		}
		if (isSelected) {
			boolean blink = animFrame / 4 % 2 == 0;
			drawRecordAt(AppTHQsnoc.graphics, 3, textX - 3, viewHeight / 2, blink ? 0 : 1);
			drawRecordAt(AppTHQsnoc.graphics, 3, textX + strWidth + 3 - 1, viewHeight / 2, blink ? 0 : 1);
		}
		popTransform();
	}

	public static final void drawCurrentScreen() {
		drawScreen(graphics);
	}

	public static final void fillHeaderBackground(Graphics g, int height) {
		g.setColor(51);
		fillRectangle(g, 0, 0, 128, height);
	}
}
