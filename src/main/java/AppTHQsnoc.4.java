import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {
	public static int fps = 60;
	public static GameCanvas canvas2;
	public static Display display;
	public static AppTHQsnoc midlet;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;

	private static final byte[] audioFlags = new byte[6];

	private static boolean soundsEnabled = true;

	/**
	 * The size 117 must match the clearing loop in setLanguageIndex.
	 */
	public static final String[] stringCache = new String[117];
	private static final int[] cacheSlots = new int[117];
	public static final byte[] packedData;

	private static boolean stateChanged;

	private static boolean repaintNeeded;

	private static boolean answerWrong;

	private static boolean finished;

	private static boolean dirtyFlag;

	private static byte[] keyData;

	private static boolean bufferFilled;

	private static Font[] fonts;

	private static long lastTime;

	public static int[][] levelData;
	public static int[] tableColumns;

	private Timer timer;

	private FrameTask canvas;

	private Command startCommand;
	private Command exitCommand;
	private Command menuCommand; // resume command
	private Command exitCommand2; // placeholder command shown when no label is available

	private static int languageCount;

	private static String currentLanguage;

	private static int languageIndex;

	private static String caption; // comma separated list of available language codes

	private static final Popup[] animations;

	private static short[] shortTable; // character count of each wrapped line, -1 terminated

	private static char textStyle;

	private static int maxLineWidth;

	private static int bitState;

	private static Thread[] threads;

	private static long frameStart;
	public static volatile int currentKey;
	private static long[] timeSlots;

	private static boolean soundPlaying;

	private static boolean soundOn;

	private static Popup currentSlot;

	private static boolean soundPending;

	private static boolean soundLooping;

	private static boolean soundMuted;

	public static boolean darkBlueMode;
	public static final byte[] neighborOffsets;
	public static final byte[] byteTable;
	public static final int[] maskTable;
	public static final int[] lookupTable;
	public static final int[] indexTable;

	public static int soundSlots;
	public static int bufferIndex;
	public static int shiftAmount;
	public static int[] slotOffsets;
	public static int totalSlots;
	public static boolean paintFlag;
	public static int[] keyBuffer;
	public static int cursorX;
	public static int cursorY;
	public static boolean slotActive;
	public static boolean paused;

	public static byte volume;

	public static Graphics screenGraphics;

	// Reads the packed integer tables from the "/db" resource.
	public static final void loadDatabase() {
		loadResource("/db");
		// Bytes 0 to 2 are skipped; the table count sits at byte 3 and the first table starts at
		// byte 4.
		int pos = 3;
		final byte[] data = AppTHQsnoc.packedData;
		pos++;
		final byte tableCount = data[3];
		levelData = new int[tableCount][];
		tableColumns = new int[tableCount];
		for (int t = 0; t < tableCount; ++t) {
			final byte columns = data[pos++];
			final byte[] widths = new byte[columns];
			for (int c = 0; c < columns; ++c) {
				widths[c] = data[pos++];
			}
			// Each table has a column count byte, one byte width per column, a two byte big-endian
			// row count, then the values row by row. Each value is big-endian over its column
			// width.
			final int high = (data[pos++] & 0xff) << 8;
			final int rows = high | data[pos++] & 0xff;
			final int[] table = new int[rows * columns];
			int k = 0;
			for (int row = 0; row < rows; ++row) {
				for (int c = 0; c < columns; ++c) {
					int value = 0;
					for (int n = 0; n < widths[c]; ++n) {
						int part = data[pos++];
						// only the first byte of a value keeps its sign
						if (n > 0) {
							part &= 0xff;
						}
						// With width 2, the bytes 0xFF 0x10 give (-1 << 8) | 0x10 = -240. Masking
						// the later bytes stops their sign bits from spreading over the higher
						// ones.
						value = value << 8 | part;
					}
					table[k++] = value;
				}
			}
			levelData[t] = table;
			tableColumns[t] = columns;
		}
	}

	public static final Image loadImage(final String s) {
		try {
			return Image.createImage(s);
		} catch (Exception ex) {
			return null;
		}
	}

	public static final Image createImage(final byte[] data, final int length) {
		return Image.createImage(data, 0, length);
	}

	public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor,
			final int transform) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public static final void drawTiledImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Image image, final int n5, final int n6) {
		// max keeps the column count at least 1 when the image is narrower than a cell, so the
		// modulo never divides by zero. Example: width 64, cell 16 gives 4 columns, and frame 6 is
		// drawn from x 32, row 1.
		final int max = max(n3, image.getWidth());
		final int columns = max / n3;
		graphics.drawRegion(image, n5 % columns * n3, n5 / columns * n4, n3, n4, n6, n, n2, 20);
	}

	public final void initTimer() {
		timer = new Timer();
	}

	public final void startTimerTask() {
		// A cancelled TimerTask cannot be scheduled again, so every start creates a new FrameTask.
		canvas = new FrameTask();
		// fps is used as both the delay and the period in milliseconds, so 60 gives a tick about
		// every 60 ms.
		timer.schedule(canvas, fps, fps);
	}

	public final void stopTimerTask() {
		if (canvas != null) {
			canvas.cancel();
			canvas = null;
		}
	}

	public final void cancelTimerTask() {
		if (canvas != null) {
			canvas.cancel();
			canvas = null;
		}
	}

	public static void paintFrame(final Graphics graphics, final int n, final int n2) {
		// While paused, the state is not advanced but the frame is still painted.
		if (!isPaused2()) {
			clearBuffer();
			updateState2();
			clearNewKeys();
		}
		// The clip is reset to the full area because earlier drawing may have narrowed it.
		setClipRect(graphics, 0, 0, n, n2);
		paint(graphics);
		firePendingKey();
	}

	public final void setupCommands() {
		canvas2.setCommandListener(this);
		// Type 4 is Command.SCREEN. A press of this command is ignored in commandAction.
		exitCommand2 = new Command("  ", 4, 1);
	}

	public static boolean isResumeMode() {
		final boolean pause = isPaused2();
		if (pause) {
			return true;
		}
		return false;
	}

	public final void updateCommands() {
		synchronized (AppTHQsnoc.lock) {
			if (startCommand != null) {
				canvas2.removeCommand(startCommand);
			}
			if (exitCommand != null) {
				canvas2.removeCommand(exitCommand);
			}
			startCommand = null;
			exitCommand = null;
			if (isPaused2()) {
				final String resumeLabel;
				resumeLabel = getResumeLabel();
				// The resume command is built once and reused, so its label keeps the language
				// active at the first pause.
				if (menuCommand == null) {
					menuCommand = new Command(resumeLabel, 4, 1);
				}
				canvas2.addCommand(startCommand = menuCommand);
			} else if (isSelectMode()) {
				final String selectLabel;
				selectLabel = getSelectLabel();
				final String exitLabel;
				exitLabel = getExitLabel();
				canvas2.addCommand(startCommand = new Command(selectLabel, 4, 1));
				canvas2.addCommand(exitCommand = new Command(exitLabel, 2, 1));
			} else {
				final String firstLabel;
				firstLabel = getFirstLabel();
				boolean b7;
				if (b7 = (firstLabel != null)) {
					canvas2.addCommand(startCommand = new Command(firstLabel, 4, 1));
				}
				final String kidSoon;
				kidSoon = getSecondLabel();
				boolean b8;
				if (b8 = (kidSoon != null)) {
					canvas2.addCommand(exitCommand = new Command(kidSoon, 2, 1));
				}
				// With neither label, the blank command is added so the screen always carries at
				// least one command.
				if (!b7 && !b8) {
					canvas2.addCommand(startCommand = exitCommand2);
				}
			}
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		synchronized (AppTHQsnoc.lock) {
			// Commands from any other screen are ignored.
			if (displayable != canvas2) {
				return;
			}
			if (isPaused2()) {
				if (command == menuCommand) {
					refreshGame();
					updateCommands();
				}
			} else if (command == exitCommand2) {
			} else if (command == startCommand) {
				if (!activateSlot(0)) {
					activateSlot(5);
				}
			} else if (command == exitCommand) {
				if (!activateSlot(1)) {
					activateSlot(3);
				}
			}
		}
	}

	public static String getCurrentLanguage() {
		return currentLanguage;
	}

	public static int getSelectedIndex() {
		return languageIndex;
	}

	public static int getLanguageCount() {
		return languageCount;
	}

	public static boolean isSelectMode() {
		return getCurrentScreen() == 3;
	}

	public static void drawLanguageMenu() {
		final Graphics graphics;
		setClipRect(graphics = AppTHQsnoc.graphics, 0, 0, 128, 144);
		graphics.setColor(16777215);
		fillRectangle(graphics, 0, 0, 128, 144);
		final Font defaultFont = getDefaultFont();
		// The row height is the font height plus 2, capped so every row fits in 144 pixels. A
		// count of zero is treated as 1 to avoid dividing by zero.
		final int min = min(defaultFont.getHeight() + 2, 144 / ((languageCount == 0) ? 1 : languageCount));
		graphics.setFont(defaultFont);
		// Centers the list on y 72. Example: 5 rows of 16 start at 72 - 40 = 32.
		int n = 72 - languageCount * min / 2;
		for (int i = 0; i < languageCount; ++i) {
			final String languageName = getLanguageName(i);
			if (languageIndex == i) {
				graphics.setColor(4473924);
				fillRectangle(graphics, 0, n, 128, min);
				graphics.setColor(16777215);
			} else {
				graphics.setColor(4473924);
			}
			graphics.drawString(languageName, 64, n + 1, 17);
			n += min;
		}
	}

	public final void reloadLanguage() {
		setLanguageIndex(languageIndex);
	}

	public static void setLanguageIndex(final int b) {
		// On the first selection no strings are cached yet. Later changes reread the offsets and
		// drop all 117 cached strings so they reload in the new language.
		final boolean b2 = currentLanguage == null;
		selectLanguage(b);
		saveRecord("snocla");
		if (!b2) {
			readOffsets();
			for (int i = 0; i < 117; ++i) {
				AppTHQsnoc.stringCache[i] = null;
			}
			System.gc();
		}
	}

	public static String getResumeLabel() {
		// Field order in every label list must match "en,de,es,fr,it".
		return splitField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String getPausedLabel() {
		return splitField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String getExitLabel() {
		return splitField("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String getSelectLabel() {
		return splitField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	private static String getLanguageName(final int n) {
		return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
				indexOfLanguage("en,de,es,fr,it", splitField(caption, n, ',')), ',');
	}

	public static String[] getLanguageNames() {
		final String[] array = new String[languageCount];
		for (int i = 0; i < languageCount; ++i) {
			array[i] = getLanguageName(i);
		}
		return array;
	}

	public final void switchLanguage() {
		final int dirY;
		if ((dirY = dirY(getTouchCount())) != 0) {
			selectLanguage(languageIndex + dirY);
			clearHeld();
			clearPressed();
			markDirty(true);
			updateCommands();
		}
	}

	// Keeps only the supported codes from the "Multi-Language-Options" property.
	private static void parseLanguageOptions() {
		final String appProperty = midlet.getAppProperty("Multi-Language-Options");
		final String s;
		if (appProperty == null) {
			s = "en,de,es,fr,it";
		} else {
			final String options = appProperty.trim();
			final int countLanguageFields = countLanguageFields(options);
			final StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < countLanguageFields; ++i) {
				final String splitField = splitField(options, i, ',');
				// Unsupported codes are dropped, and the property's order is kept.
				if (indexOfLanguage("en,de,es,fr,it", splitField) != -1) {
					if (buffer.length() != 0) {
						buffer.append(",");
					}
					buffer.append(splitField);
				}
			}
			s = buffer.toString();
		}
		AppTHQsnoc.caption = s;
	}

	private static int indexOfLanguage(final String s, final String s2) {
		final int countLanguageFields = countLanguageFields(s);
		for (int i = 0; i < countLanguageFields; ++i) {
			if (splitField(s, i, ',').equals(s2)) {
				return i;
			}
		}
		return -1;
	}

	private static int countLanguageFields(final String s) {
		int n = 0;
		int indexOf = -1;
		do {
			// The loop runs once more for the final -1, so "en,de" (indices 2, -1) counts 2. A
			// comma at index 0 is not counted.
			if ((indexOf = s.indexOf(",", indexOf + 1)) != 0) {
				++n;
			}
		} while (indexOf != -1);
		return n;
	}

	public static boolean initLanguage() {
		parseLanguageOptions();
		AppTHQsnoc.languageCount = countLanguageFields(caption);
		languageIndex = -1;
		// With one language no menu is needed. The method returns true only when the user must
		// choose.
		if (AppTHQsnoc.languageCount == 1) {
			selectLanguage(0);
			return false;
		}
		loadRecord("snocla");
		// An index read back from the "snocla" record is used only when it is in range.
		if (languageIndex >= 0 && languageIndex < AppTHQsnoc.languageCount) {
			selectLanguage(languageIndex);
			return false;
		}
		resetLanguageIndex();
		if (languageIndex == -1) {
			selectLanguage(0);
		}
		return true;
	}

	private static void resetLanguageIndex() {
		languageIndex = -1;
	}

	// Wraps around at both ends of the language list.
	public static void selectLanguage(final int bo) {
		// Any negative index selects the last language, and any index at or past the count selects
		// the first.
		AppTHQsnoc.languageIndex = ((bo < 0) ? languageCount - 1 : ((bo >= languageCount) ? 0 : bo));
		AppTHQsnoc.currentLanguage = splitField(caption, AppTHQsnoc.languageIndex, ',');
	}

	public static void clearSelection() {
		languageIndex = -1;
	}

	/**
	 * The index takes one byte, and the next offset is returned.
	 */
	public static int readSelectedIndex(final byte[] array, int n) {
		languageIndex = array[n++];
		return n;
	}

	public static int writeSelectedIndex(final byte[] array, int n) {
		array[n++] = (byte) languageIndex;
		return n;
	}

	public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
	}

	public static final void clipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.clipRect(x, y, width, height);
	}

	public static final void drawLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRectangle(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void drawHLine(final Graphics graphics, final int x1, final int y, final int x2) {
		graphics.drawLine(x1, y, x2, y);
	}

	public static final void drawVLine(final Graphics graphics, final int x, final int y1, final int y2) {
		graphics.drawLine(x, y1, x, y2);
	}

	// The low byte of the screen state marks an open popup, the next byte holds its slot.
	public static final Popup getActivePopup() {
		final int state;
		if (((state = getStateValue(0, getCurrentScreen(), 2)) & 0xff) != 1) {
			return null;
		}
		return animations[state >> 8 & 0xff];
	}

	public static final Popup getTitledPopup() {
		final Popup popup = getActivePopup();
		// Bits 16 to 23 pick the text: 0 means the title text, n means string 78 + n. Only call
		// this while a popup is open, because a null popup would throw.
		final int textIndex = getStateValue(0, getCurrentScreen(), 2) >> 16 & 0xff;
		popup.setText(textIndex == 0 ? midlet.getTitleText() : getString(78 + textIndex));
		return popup;
	}

	public static final void showPopup(final Popup popup, final int slot, final long rect, final int n, final int n2, final int n3) {
		popup.show(rect, n, n2, n3);
		animations[slot] = popup;
	}

	// Draws text wrapped into at most 20 lines; the anchor may center it vertically or align it to the bottom.
	public static final void drawWrappedText(final Graphics graphics, final int x, int y, final int width, final int height,
			final String text, final int headingFont, final int bodyFont, final int anchor) {
		final boolean softHyphens = hasSoftHyphen(text);
		final int textHeight = layoutLines(width, height, text, headingFont, bodyFont);
		int pos = 0;
		int font = -1;
		for (int line = 0; line < 20; ++line) {
			final short length;
			// A negative length ends the text. After a 20 line overflow, no entry is -1, so all 20
			// lines are drawn.
			if ((length = shortTable[line]) < 0) {
				return;
			}
			font = lineFont(font, text, pos, headingFont, bodyFont);
			final int lineHeight = fontHeight(font);
			if (line == 0) {
				if ((anchor & 2) != 0) {
					// The bits are Graphics VCENTER (2) and BOTTOM (0x20). Example: height 100,
					// text 40, line 10 gives y += 50 - 20 + 5 = 35.
					y = y + height / 2 - textHeight / 2 + lineHeight / 2;
				} else if ((anchor & 0x20) != 0) {
					y = height - textHeight + lineHeight;
				}
			}
			drawTextLine(graphics, font, text, pos, length, -1, x, y, anchor, softHyphens, width);
			y += lineHeight;
			pos += length;
		}
	}

	// Fills shortTable with line lengths and returns the total height, or more than maxHeight if 20 lines overflow.
	public static final int layoutLines(final int maxWidth, final int maxHeight, final String text, final int headingFont,
			final int bodyFont) {
		int totalHeight = 0;
		int pos = 0;
		int line = 0;
		int font = -1;
		final int length = text.length();
		while (line < 20 && pos < length && totalHeight < maxHeight) {
			font = lineFont(font, text, pos, headingFont, bodyFont);
			final int lineHeight = fontHeight(font);
			shortTable[line] = (short) measureLineBreak(font, maxWidth, text, pos);
			totalHeight += lineHeight;
			pos += shortTable[line];
			line++;
		}
		// Hitting 20 lines reports an overflow even if the text ended exactly there. When it stops
		// on height with fewer lines, the returned total may still exceed maxHeight.
		if (line >= 20) {
			return maxHeight + 1;
		}
		// Unused entries are set to -1 as the terminator that drawWrappedText stops on.
		for (; line < 20; ++line) {
			shortTable[line] = -1;
		}
		return totalHeight;
	}

	// Returns how many characters from start fit on one line of maxWidth; '|' forces a break,
	// '-', '_' and spaces are break points, and {..} tags are skipped ({t} tabs to the next multiple of 12).
	public static final int measureLineBreak(final int font, final int maxWidth, final String text, final int start) {
		final int length = text.length();
		if (length < 1 || start >= length) {
			return 0;
		}
		int breakPos = -1;
		boolean forcedBreak = false;
		int pos = start;
		int spacing = 0;
		scanStyle(text, start - 2);
		// scanStyle sets textStyle for the text just before start. An 'i' style reserves the same
		// 12 pixel indent that drawTextLine applies.
		int lineWidth = 'i' == textStyle ? 12 : 0;
		while (!forcedBreak && lineWidth < maxWidth && pos < length) {
			lineWidth += spacing;
			char ch = text.charAt(pos);
			spacing = charSpacing(font, ch);
			if (ch == '{') {
				pos++;
				for (; ch != '}' && pos < length; pos++) {
					if ((ch = text.charAt(pos)) == 't') {
						lineWidth = (lineWidth / 12 + 1) * 12;
					}
				}
				if (pos < length) {
					lineWidth += spacing;
					ch = text.charAt(pos);
					spacing = charSpacing(font, ch);
					lineWidth += charWidth(font, ch);
				}
			} else {
				lineWidth += charWidth(font, ch);
			}
			if (ch != ' ' && ch != '\t') {
				// A hyphen is a break point only when it follows a word character. The break comes
				// after it, so the hyphen stays on this line.
				if (pos > 0 && ch == '-' && lineWidth < maxWidth) {
					final char previous = text.charAt(pos - 1);
					if (previous != ' ' && previous != '}') {
						breakPos = pos;
						// maxLineWidth only ever grows here. It keeps the widest line measured
						// since it was last set elsewhere.
						if (lineWidth > maxLineWidth) {
							maxLineWidth = lineWidth;
						}
					}
					pos++;
					continue;
				}
				if (ch == '_' && lineWidth < maxWidth) {
					breakPos = pos;
					if (lineWidth > maxLineWidth) {
						maxLineWidth = lineWidth;
					}
					pos++;
					// a soft hyphen takes no room unless the line breaks there
					lineWidth -= charWidth(font, ch) + spacing;
					continue;
				}
				if (ch == '|') {
					forcedBreak = true;
				} else if (0 >= lineWidth || lineWidth >= maxWidth) {
					// Once the width reaches maxWidth, pos is not advanced, so the overflowing
					// character starts the next line and the loop ends on its condition.
					continue;
				}
				pos++;
				continue;
			}
			if (pos < length - 1) {
				final char next = text.charAt(pos + 1);
				// A space before a digit is a break point only if the preceding character is not a
				// digit. This keeps digit groups like "1 000" together.
				if (next >= '0' && next <= '9') {
					if (pos > 0) {
						final char previous = text.charAt(pos - 1);
						if (previous < '0' || previous > '9') {
							breakPos = pos;
							if (lineWidth > maxLineWidth) {
								maxLineWidth = lineWidth;
							}
						}
					}
				} else if (next != ':' && next != '?' && next != '!') {
					breakPos = pos;
					if (lineWidth > maxLineWidth) {
						maxLineWidth = lineWidth;
					}
				}
			} else {
				breakPos = pos;
				if (lineWidth > maxLineWidth) {
					maxLineWidth = lineWidth;
				}
			}
			pos++;
		}
		skip: {
			if (!forcedBreak && pos < length) {
				char ch = text.charAt(pos);
				if (ch == ' ' || ch == '\t') {
					while (true) {
						if (ch != ' ' && ch != '\t' || pos >= length) {
							break skip;
						}
						ch = text.charAt(pos);
						pos++;
					}
				}
				// When the line stops inside a word, it is cut back to just after the last break
				// point. With none, the word is cut where the width ran out.
				if (breakPos > -1) {
					pos = breakPos + 1;
				}
			}
		}
		if (lineWidth < maxWidth && lineWidth > maxLineWidth) {
			maxLineWidth = lineWidth;
		}
		return pos - start;
	}

	public static final void drawLines(final Graphics graphics, final int x, int y, final String text, final int start,
			final short[] lengths, final int limit, final int firstLine, final int lineCount, final int headingFont,
			final int bodyFont, final int anchor, final boolean softHyphens) {
		int pos = start;
		int font = -1;
		for (int k = 0; k < lineCount; ++k) {
			// start must be the text offset of line firstLine, since positions are summed only
			// from there.
			final short length = lengths[firstLine + k];
			scanStyle(text, pos + length - 2);
			font = lineFont(font, text, pos, headingFont, bodyFont);
			drawTextLine(graphics, font, text, pos, length, limit, x, y, anchor, softHyphens, viewRectW(getViewRect()));
			y = y + fontHeight(font);
			pos += length;
		}
	}

	// Chooses the heading font for a paragraph starting with {h}, else the body font.
	public static final int lineFont(final int previousFont, final String text, final int pos, final int headingFont,
			final int bodyFont) {
		final int length = text.length();
		// With no previous font, this is the first line drawn. The loop scans back to the
		// paragraph start to learn whether it opened with {h}.
		if (previousFont < 0) {
			if (length - pos > 2) {
				char next = text.charAt(pos + 1);
				char afterNext = text.charAt(pos + 2);
				for (int k = pos; k >= 0; k--) {
					final char ch = text.charAt(k);
					if (ch == '{' && next == 'h' && afterNext == '}' && (k == 0 || text.charAt(k - 1) == '|')) {
						return headingFont;
					}
					if (ch == '|') {
						return bodyFont;
					}
					afterNext = next;
					next = ch;
				}
			}
			return bodyFont;
		}
		// A font carries over within a paragraph and is only chosen again after a '|' break.
		if (pos > 0 && text.charAt(pos - 1) != '|') {
			return previousFont;
		}
		if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
			return headingFont;
		}
		return bodyFont;
	}

	// Returns the index of the tag "{tag}" within [start, end), or -1.
	public static final int findTag(final String text, final char tag, final int start, final int end) {
		int from = start;
		int index;
		// The index must be below end - 2 so that the tag letter and its closing brace fall inside
		// the range.
		while ((index = text.indexOf('{', from)) >= start && index < end - 2) {
			if (text.charAt(index + 1) == tag && text.charAt(index + 2) == '}') {
				return index;
			}
			from = index + 3;
		}
		return -1;
	}

	public static final boolean hasSoftHyphen(final String text) {
		if (text.indexOf('_') >= 0) {
			return true;
		}
		return false;
	}

	private static final void drawTextLine(final Graphics graphics, final int font, String text, int start, int length,
			final int limit, int x, final int y, int anchor, final boolean softHyphens, final int width) {
		final int fullLength = length;
		if (limit >= 0) {
			length = limit;
		}
		char ch;
		// Trailing spaces, tabs and '|' are trimmed so they don't affect alignment.
		for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
		}
		if (softHyphens) {
			// soft hyphens vanish, except one ending the line which becomes '-'
			final StringBuffer buffer = new StringBuffer();
			for (int k = 0; k < length; k++) {
				final char c = text.charAt(start + k);
				if (c == '_') {
					if (k == length - 1) {
						buffer.append('-');
					}
				} else {
					buffer.append(c);
				}
			}
			text = buffer.toString();
			// After copying, positions refer to the new buffer, so start resets to 0 and the
			// length is recounted.
			start = 0;
			length = text.length();
		}
		int end = start + length;
		final int rightTag;
		if ((rightTag = findTag(text, 'r', start, end)) >= start) {
			end = rightTag + 3;
		}
		if (textStyle != '\0') {
			if (textStyle == 'c') {
				// A 'c' style forces HCENTER and clears LEFT and RIGHT. Any other style forces
				// LEFT and clears HCENTER and RIGHT.
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (textStyle == 'i') {
					final int italic = text.indexOf("{i}", start);
					// The 12 pixel indent is skipped when the line itself contains an {i} tag that
					// isn't directly after another tag.
					final boolean tagged = start < italic && italic < start + length && text.charAt(italic - 1) != '}';
					if (!tagged) {
						x += 12;
					}
				}
			}
		}
		if ((anchor & 1) != 0) {
			if (limit >= 0) {
				// With a character limit, the line is centered by the width of its full length, so
				// partly drawn text starts where the complete line will. HCENTER is then cleared,
				// because x is already the left edge.
				x = (width - measureText(font, text, start, fullLength)) / 2 + 2;
				anchor &= ~1;
			} else {
				x = x + width / 2;
			}
		} else if ((anchor & 8) != 0) {
			x = x + width;
		}
		int pos;
		int brace;
		for (pos = start; (brace = text.indexOf('{', pos)) >= 0 && brace < end; pos++) {
			x += drawTextString(font, graphics, text, pos, brace - pos, x, y, anchor);
			if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			if (text.charAt(pos - 1) == 't') {
				// After a {t} tag, x rounds up to the next multiple of 12: 30 becomes 36, and 36
				// becomes 48.
				x = (x / 12 + 1) * 12;
			}
		}
		drawTextString(font, graphics, text, pos, end - pos, x, y, anchor);
		// text after a {r} tag is drawn right aligned
		if (end < start + length) {
			// The part after {r} is drawn with anchor 24 (TOP | RIGHT) from x 0, so the RIGHT
			// branch above moves it to x = width.
			drawTextLine(graphics, font, text, end, length + start - end, limit, 0, y, 24, softHyphens, width);
		}
	}
}
