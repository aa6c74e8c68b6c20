import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable
{
	public static GameCanvas canvas;
	public static AppTHQsnoc midlet;
	public static int state;
	public static int subState;
	private static final byte[] headerBuffer = new byte[6];
	private static boolean firstStart = true;
	private static String statusText;
	public static int frameCount;
	public static int lastKey;
	private static boolean pausedFlag;
	private static boolean resumedFlag;
	private static boolean hiddenFlag;
	private static boolean exitRequested;
	private static long startTime;
	private static boolean started;
	private static byte[] saveData;
	private static boolean loaded;
	public static int loadStep;
	private static long lastFrameTime;
	public static int[] keyStates;
	private static String errorText;
	private static char separatorChar;
	private static int textLength;
	public static int offset;
	private static boolean initialized;
	private static long[] commandMasks;
	private static int[] screenCursors;
	private static final Ticker clock;
	private static int currentScreen;
	private static int[] slotList;
	private static int[] extraCommands;
	private static int extraCount;
	private static int screenStartTime;
	private static int screenDeadline;
	private static int frameTime;
	private static boolean needsUpdate;
	private static boolean inputPending;
	private static boolean inputThisFrame;
	private static PagedTextView currentSlot;
	private static int itemCount;
	private static int selectedItem;
	private static boolean entryActionDone;
	private static boolean secondaryActionDone;
	private static boolean framePainted;
	private static boolean commandsLocked;
	private static int lastSelection;
	private static int[] tempValues;
	public static int menuResult;
	public static boolean oncePlayed;
	public static int tickCounter;
	public static boolean demoEnabled;
	public static int stepCounter;
	public static int boardOriginX;
	public static int boardCols;
	public static int boardRows;
	public static int boardOriginY;
	public static int bubbleSize;
	public static final int BASE_SIZE;
	public static final byte[] thresholdTable;
	public static final byte[] labelTable;
	public static final byte[] tableB;
	public static final byte[] endlessTable;
	public static final int[] tableD;
	public static final int[] tableE;
	public static Ticker levelTicker;
	public static int actionCode;
	public static boolean allowAutoReveal;
	public static boolean optionChanged;
	public static int musicIndex;
	public static byte[][] board;
	public static Random random;
	public static int menuIndex;
	public static int menuCount;
	public static boolean redrawNeeded;
	public static int loadedColor;
	public static int previewColor;
	public static int shotTime;
	public static boolean shotInFlight;
	public static int[] levelProgress;
	public static int cursorX;
	public static int cursorY;
	public static int[] pathPoints;
	public static int pathLength;
	public static int pathCount;
	public static int rowProgress;
	public static int bonusProgress;
	public static int ceilingRows;
	public static int aimX;
	public static int aimY;
	public static int aimAngle;
	public static int ceilingRowsMax;
	public static char[] charBuffer;
	public static int score;
	public static int hudX;
	public static int hudY;
	public static int gameMode;
	public static boolean oddRowOffset;
	public static int lastScoreTime;
	public static int dropInterval;
	public static int dropTimer;
	public static int levelIndex;
	public static boolean ended;
	public static boolean[][] marked;
	public static int launchCounter;
	public static int animationSequence;
	public static int animPhase;
	public static int lastPhaseTime;
	public static int shotX;
	public static int shotY;
	public static int shotDx;
	public static int shotDy;
	public static byte difficulty;
	public static byte completedModes;
	private static int menuTop;
	private static int menuLeft;
	private static int menuWidth;
	private static int menuHeight;
	public static int[] levelScores;
	public static boolean soundOn;
	public static boolean altSoundOn;
	public static byte settingsByte;
	public static int bonusScore;
	public static boolean altSoundMode;
	public static final int[] colorTable;
	public static Graphics graphics;
	private static int textOffset;
	public static boolean scrolling;
	public static int scrollX;
	public static int scrollY;
	public static int scrollWidth;
	public static int scrollHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	public static int popupX;
	public static int popupY;
	public static int popupWidth;
	public static int popupHeight;
	public static int popupTimer;
	public static int popupState;
	public static int popupValue;
	public static int popupFrom;
	public static int popupTo;
	public static boolean popupVisible;
	public static String popupText;
	public static boolean popupDirty;
	private static int popupLines;
	public static boolean popupClosing;

	// The low seven bits pick the test; values above 127 negate its result.
	private static final boolean checkCondition(final int c)
	{
		// Codes with no case, including 0, count as true, so 0 means "always" and 128 means
		// "never".
		boolean result = true;
		switch (c & 0x7f) {
			case 1:
				result = initLanguage();
				break;
			case 2:
				result = hasMultipleLanguages();
				break;
			case 3:
				result = isAlwaysValid();
				break;
			case 4:
				result = isDemoOn();
				break;
			case 5:
				result = isDemoMode();
				break;
			case 6:
				result = isGameLinkEnabled();
				break;
			case 7:
				result = isGameOver();
				break;
			case 8:
				result = isNewHighScore();
				break;
			case 9:
				result = isLevelSoundOn();
				break;
			case 10:
				result = canAimShot();
				break;
			case 11:
				result = isNotAutoReveal();
				break;
			case 12:
				result = isFlagBitClear();
				break;
			case 13:
				result = midlet.isPlayable();
				break;
			case 14:
				result = hasRemainingCells();
				break;
			case 15:
				result = isEnded();
				break;
		}
		if (c > 127) {
			return !result;
		}
		return result;
	}

	public static final void paint(final Graphics graphics)
	{
		frameTime = getFrameTime();
		// Frame time is sampled even for skipped frames so that timeouts keep advancing.
		if (!needsRedraw()) {
			return;
		}
		needsUpdate = false;
		// Pending input is latched for this one frame only and is cleared again after the overlay
		// is drawn.
		inputThisFrame = inputPending;
		inputPending = false;
		paintFrame(graphics);
		switch (currentScreen) {
			case 1: tickAll(); break;
			case 3: drawLanguageMenu(); break;
			case 4: showTimedEmpty(); break;
			case 5: showTimedNotice(); break;
			case 6: showTitleScreen(); break;
			case 7: showTextPage(); break;
			case 8: showTextPanel(); break;
			case 9: showDifficultyText(); break;
			case 10: showTimedTitle(); break;
			case 11: showTimedText(); break;
			case 12: showInfoPage(); break;
			case 13: showInfoPanel(); break;
			case 14: clearScreen(); break;
			case 15: resetScreen(); break;
			case 16: showInfoBox(); break;
			case 17: showTitleBanner(); break;
			case 18: showInfoCard(); break;
			case 19: showBackPanel3(); break;
			case 20: showTimedInfo(); break;
			case 21: blankScreen(); break;
			case 22: restartScreen(); break;
			case 23: showBackPanel4(); break;
			case 24: hideMenu(); break;
			case 25: showPausedMenu(); break;
			case 26: showWaitScreen(); break;
			case 27: showInfoDialog(); break;
			case 28: showTimedPrompt(); break;
			case 29: reloadScreen(); break;
			case 30: showTitleText(); break;
			case 31: showEmptyInfo(); break;
			case 32: showHint(); break;
			case 33: drawAdvertisement(); break;
			case 34: showInfoList(); break;
			case 35: showLevelText(); break;
			case 36: showInfoHeader(); break;
			case 37: showInfoFooter(); break;
			case 38: showInfoLine(); break;
			case 39: showInfoBlock(); break;
			case 40: showLevelScore(); break;
			case 41: showRecordFlag(); break;
			case 42: showScoreLine(); break;
			case 43: showScoreOnly(); break;
			case 44: showInfoSummary(); break;
			case 45: showBackPanel5(); break;
			case 46: showTextBox(); break;
			case 47: showTextBlock(); break;
			case 48: showBackPanel2(); break;
			case 49: showMenuAndLoad(); break;
			case 50: showInfoTable(); break;
			case 51: showInfoMessage(); break;
			case 52: showInfoLabel(); break;
			case 53: wipeScreen(); break;
			case 54: resetScreenState(); break;
			case 55: showTitleCard(); break;
			case 56: showInfoNotice(); break;
		}
		paintOverlay();
		inputThisFrame = false;
		framePainted = true;
	}

	public static final void resetClock()
	{
		clock.tick();
	}

	public static final void updateState2()
	{
		if (frameTime >= screenDeadline) {
			dispatchAction(55);
		}
		// Column 0 packs four actions per screen: bits 0-7 run every update, bits 8-15 on leaving,
		// bits 16-23 on entering, and bits 24-31 once after the first painted frame.
		final int b = getTableCell(0, currentScreen, 0);
		runAction(b & 0xFF);
		if (framePainted) {
			if (!entryActionDone) {
				entryActionDone = true;
				runAction(b >>> 24);
			}
			if (!secondaryActionDone) {
				secondaryActionDone = true;
				// Column 1 holds a delayed action in bits 8-15 and the screen timeout in its upper
				// 16 bits.
				runDelayedAction(getTableCell(0, currentScreen, 1) >> 8 & 0xFF);
			}
		}
		if (currentSlot != null) {
			currentSlot.update();
			applySelection();
		}
	}

	private static void applySelection()
	{
		if (currentSlot == null) {
			return;
		}
		final int currentIndex = currentSlot.getSelectedIndex();
		if (lastSelection == currentIndex) {
			return;
		}
		// Slots 0 and 5 hold the selection-dependent commands, so both are dropped before the new
		// selection is pushed.
		removeIndex(slotList[0]);
		removeIndex(slotList[5]);
		// -128 means nothing is selected. In that case the list is re-checked instead of pushing a
		// command.
		if (currentIndex != -128) {
			pushIndex(lastSelection = currentIndex);
		}
		else {
			lastSelection = -128;
			commitChanges();
		}
		midlet.updateCommands();
	}

	public static final void commitChanges()
	{
		if (commandsLocked) {
			return;
		}
		if (!hasPending()) {
			return;
		}
		clearList();
		rebuildList();
		midlet.updateCommands();
	}

	private static final void restoreState()
	{
		entryActionDone = false;
		framePainted = false;
		secondaryActionDone = false;
		runAction(getTableCell(0, currentScreen, 0) >> 16 & 0xFF);
		final int type = getTableCell(0, currentScreen, 2) & 0xFF;
		if (type == 1) {
			currentSlot = createSlot();
		}
		else if (type == 2) {
			itemCount = getItemCount();
			// If there are no items, this clamps the selection to -1.
			if ((selectedItem = getSelectedItem()) >= itemCount) {
				selectedItem = itemCount - 1;
				setSelectedItem(selectedItem);
			}
		}
		rebuildList();
		resetTimers();
	}

	private static final void saveState()
	{
		final int action = getTableCell(0, currentScreen, 0);
		// This makes sure the entry action has run before the leave action, even when the screen
		// is left before its first frame was painted.
		if (!entryActionDone) {
			runAction(action >>> 24);
			entryActionDone = true;
		}
		runAction(action >> 8 & 0xFF);
		if (currentSlot != null) {
			PagedTextView.clearText();
		}
		currentSlot = null;
		itemCount = 0;
		selectedItem = 0;
		clearList();
		onScreenLeft();
	}

	private static final int findSlot(final int n)
	{
		final int b = currentScreen | n << 16;
		for (int rowCount = getTableRowCount(4), i = 0; i < rowCount; i++) {
			// The slot key packs the screen into the low 16 bits and the command index above them,
			// e.g. screen 3 with command 9 gives 3 | 9 << 16 = 589827.
			if (getTableCell(4, i, 0) == b) {
				return i;
			}
		}
		return -1;
	}

	private static final int getSlotValue(final int n)
	{
		final int slot = findSlot(n);
		// A command with no slot row yields 0, and checkCondition(0) is true, so such a command is
		// always shown.
		if (slot == -1) {
			return 0;
		}
		return getTableCell(4, slot, 1);
	}

	public static void resetTables()
	{
		clearList();
		AppTHQsnoc.commandMasks[1] = 0L;
		AppTHQsnoc.commandMasks[2] = 0L;
		AppTHQsnoc.commandMasks[3] = 27021597764222976L;
		AppTHQsnoc.commandMasks[4] = 1434312928396416L;
		AppTHQsnoc.commandMasks[5] = 640L;
		AppTHQsnoc.commandMasks[6] = 12L;
		AppTHQsnoc.commandMasks[7] = 12L;
		AppTHQsnoc.commandMasks[8] = 12L;
		AppTHQsnoc.commandMasks[9] = 0L;
		AppTHQsnoc.commandMasks[10] = 253987186016896L;
		AppTHQsnoc.commandMasks[11] = 640L;
		AppTHQsnoc.commandMasks[12] = 0L;
		AppTHQsnoc.commandMasks[13] = 0L;
		AppTHQsnoc.commandMasks[14] = 0L;
		AppTHQsnoc.commandMasks[15] = 512L;
		AppTHQsnoc.commandMasks[16] = 0L;
		AppTHQsnoc.commandMasks[17] = 12L;
		AppTHQsnoc.commandMasks[18] = 0L;
		AppTHQsnoc.commandMasks[19] = 13280038879872L;
		AppTHQsnoc.commandMasks[20] = 640L;
		AppTHQsnoc.commandMasks[21] = 0L;
		AppTHQsnoc.commandMasks[22] = 512L;
		AppTHQsnoc.commandMasks[23] = 640L;
		AppTHQsnoc.commandMasks[24] = 0L;
		AppTHQsnoc.commandMasks[25] = 512L;
		AppTHQsnoc.commandMasks[26] = 0L;
		AppTHQsnoc.commandMasks[27] = 0L;
		AppTHQsnoc.commandMasks[28] = 0L;
		AppTHQsnoc.commandMasks[29] = 512L;
		AppTHQsnoc.commandMasks[30] = 12L;
		AppTHQsnoc.commandMasks[31] = 0L;
		AppTHQsnoc.commandMasks[32] = 0L;
		AppTHQsnoc.commandMasks[33] = 512L;
		AppTHQsnoc.commandMasks[34] = 0L;
		AppTHQsnoc.commandMasks[35] = 1L;
		AppTHQsnoc.commandMasks[36] = 0L;
		AppTHQsnoc.commandMasks[37] = 0L;
		AppTHQsnoc.commandMasks[38] = 0L;
		AppTHQsnoc.commandMasks[39] = 0L;
		AppTHQsnoc.commandMasks[40] = 1L;
		AppTHQsnoc.commandMasks[41] = 8192L;
		AppTHQsnoc.commandMasks[42] = 1L;
		AppTHQsnoc.commandMasks[43] = 1L;
		AppTHQsnoc.commandMasks[44] = 0L;
		AppTHQsnoc.commandMasks[45] = 146028888192L;
		AppTHQsnoc.commandMasks[46] = 12L;
		AppTHQsnoc.commandMasks[47] = 12L;
		AppTHQsnoc.commandMasks[48] = 7516192896L;
		AppTHQsnoc.commandMasks[49] = 0L;
		AppTHQsnoc.commandMasks[50] = 0L;
		AppTHQsnoc.commandMasks[51] = 0L;
		AppTHQsnoc.commandMasks[52] = 0L;
		AppTHQsnoc.commandMasks[53] = 0L;
		AppTHQsnoc.commandMasks[54] = 512L;
		AppTHQsnoc.commandMasks[55] = 12L;
		AppTHQsnoc.commandMasks[56] = 0L;
		// Every mask is set before the switch so the first screen builds its list from these
		// values.
		switchScreen(2, false);
	}

	private static final void rebuildList()
	{
		// Each set bit of the screen's mask names a command that may be shown.
		long theNumber = AppTHQsnoc.commandMasks[currentScreen];
		// The mask is shifted arithmetically, so bit 63 must stay clear in every mask or this loop
		// would never reach zero.
		for (int i = 0; theNumber != 0L; ++i, theNumber >>= 1) {
			if (theNumber % 2L != 0L && checkCondition(getSlotValue(i) & 0xFF)) {
				pushIndex(i);
			}
		}
		final int n;
		// Keeps the stored cursor inside the rebuilt extra list. It only clamps positive cursors,
		// so an empty list leaves it at -1.
		if ((n = AppTHQsnoc.screenCursors[currentScreen]) > 0 && n > extraCount - 1) {
			AppTHQsnoc.screenCursors[currentScreen] = extraCount - 1;
		}
		// Resetting to -128 forces applySelection to treat the current selection as new.
		lastSelection = -128;
		applySelection();
	}

	public static final void pushIndex(final int n)
	{
		final int cell;
		final int[] target;
		int n2;
		// A table value of 2 means the command goes into the growing extraCommands list. Any other
		// value is the command's fixed position in slotList.
		if ((cell = getTableCell(1, n, 0)) == 2) {
			target = AppTHQsnoc.extraCommands;
			n2 = AppTHQsnoc.extraCount++;
		}
		else {
			target = AppTHQsnoc.slotList;
			n2 = cell;
		}
		target[n2] = n;
	}

	public static final void removeIndex(final int n)
	{
		// -128 marks an empty slot or no selection and is ignored.
		if (n == -128) {
			return;
		}
		final int cell;
		if ((cell = getTableCell(1, n, 0)) == 2) {
			for (int i = 0; i < extraCount; ++i) {
				if (AppTHQsnoc.extraCommands[i] == n) {
					// Shifts the tail left by one. The last array entry stays duplicated, but it
					// lies beyond extraCount.
					System.arraycopy(AppTHQsnoc.extraCommands, i + 1, AppTHQsnoc.extraCommands, i, AppTHQsnoc.extraCommands.length - (i + 1));
					--extraCount;
					break;
				}
			}
		}
		else {
			AppTHQsnoc.slotList[cell] = -128;
		}
	}

	private static final boolean hasPending()
	{
		long theNumber = AppTHQsnoc.commandMasks[currentScreen];
		for (int i = 0; theNumber != 0L; ++i, theNumber >>= 1) {
			if (theNumber % 2L != 0L) {
				if (checkCondition(getSlotValue(i) & 0xFF)) {
					if (!isIndexListed(i)) {
						return true;
					}
				}
				else if (isIndexListed(i)) {
					return true;
				}
			}
		}
		return false;
	}

	private static final boolean isIndexListed(final int n)
	{
		final int cell;
		if ((cell = getTableCell(1, n, 0)) == 2) {
			boolean b = false;
			for (int i = 0; i < extraCount; ++i) {
				if (AppTHQsnoc.extraCommands[i] == n) {
					b = true;
					break;
				}
			}
			return !b;
		}
		return AppTHQsnoc.slotList[cell] == n;
	}

	private static final void resetTimers()
	{
		clock.tick();
		screenStartTime = getFrameTime();
		if (checkCondition(getSlotValue(55) & 0xFF)) {
			final int n;
			// A timeout of 0 means no deadline. Otherwise it counts from screen start, e.g. start
			// 1000 with timeout 3000 gives a deadline of 4000. If the slot 55 condition fails, the
			// previous deadline is kept.
			screenDeadline = ((n = getTableCell(0, currentScreen, 1) >>> 16) > 0) ? (screenStartTime + n) : Integer.MAX_VALUE;
		}
	}

	private static final void clearList()
	{
		extraCount = 0;
		// Fills every slot with -128 to mark it empty, and empties the extra list.
		for (int i = 0; i < AppTHQsnoc.slotList.length; ++i) {
			AppTHQsnoc.slotList[i] = -128;
		}
	}

	public static final boolean tryAdjustState()
	{
		if (getStackDepth() == 0) {
			return false;
		}
		int n2;
		final int n = n2 = getTopEntry();
		// Only these screens wrap the top entry. Any other screen leaves it unchanged and returns
		// false.
		switch (currentScreen) {
			case 4:
			case 10:
			case 19:
			case 45:
			case 48: {
				n2 = wrapIndex(getTopEntry(), getStackDepth(), true);
				break;
			}
		}
		// Returns true only when the top entry actually changed.
		if (n2 != n) {
			setTopEntry(n2);
			return true;
		}
		return false;
	}

	public static final void drawLayer(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		switch (n) {
			case 1: {
				midlet.drawSprite(graphics, n2, n3, n4, n5, n6);
				break;
			}
			case 2: {
				midlet.drawSpriteFlipped(graphics, n2, n3, n4, n5, n6);
				break;
			}
			case 3: {
				drawCoin(graphics, n2, n3, n4, n6);
				break;
			}
		}
	}

	/**
	 * Checked in a fixed priority order, so only one direction is returned when several keys are
	 * down.
	 */
	public static int getDirectionMask(final boolean b)
	{
		if (isOneActive(b)) {
			return 1;
		}
		if (isSixActive(b)) {
			return 4;
		}
		if (isTwoActive(b)) {
			return 8;
		}
		if (isFiveActive(b)) {
			return 2;
		}
		return 0;
	}

	public static boolean isSixActive(final boolean b)
	{
		// The held-key checks use the MIDP keypad codes, where 50, 52, 54 and 56 are keys 2, 4, 6
		// and 8.
		return isPressedKey(6) || isHeldKey(56);
	}

	public static boolean isOneActive(final boolean b)
	{
		return isPressedKey(1) || isHeldKey(50);
	}

	public static boolean isTwoActive(final boolean b)
	{
		return isPressedKey(2) || isHeldKey(52);
	}

	public static boolean isFiveActive(final boolean b)
	{
		return isPressedKey(5) || isHeldKey(54);
	}

	public static boolean isEightActive()
	{
		return isPressedKey(8) || isHeldKey(53);
	}

	public static int getDirectionMaskDefault()
	{
		return getDirectionMask(false);
	}

	public static boolean isKeyCheck(final int n)
	{
		return keyToAction(n) == 8 || n == 53;
	}

	public static void advanceTick()
	{
		++tickCounter;
	}

	public static final void playSoundZero()
	{
		playSound(0);
	}

	public static final void playSoundAlternate()
	{
		playSoundNext();
	}

	public static final void playOnce(final boolean b)
	{
		// Plays only once until oncePlayed is cleared.
		if (!oncePlayed) {
			playSound(b ? 5 : 4);
			oncePlayed = true;
		}
	}

	private static final void playSoundNext()
	{
		// Alternates between sounds 1 and 2 on the parity of tickCounter.
		playSound(1 + tickCounter % 2);
	}

	public static boolean isDemoOn()
	{
		return demoEnabled;
	}

	public static boolean isAlwaysValid()
	{
		return true;
	}

	public static void toggleMusic()
	{
		setMusicOn(!isMusicOn());
		markDirty(false);
	}

	public static void disableMusic()
	{
		setMusicOn(false);
	}

	public static void enableMusic()
	{
		setMusicOn(true);
	}

	public static void toggleAimMode()
	{
		setSoundOn(!isSoundAvailable());
		markDirty(false);
	}

	public final void handleKeyRepeat()
	{
		final int keyRepeatValue;
		if ((keyRepeatValue = keyRepeatValue(keyState())) != 0 && stepCounter == 0) {
			final int command = getCommandAt(getTopEntry());
			if (command == 41) {
				toggleVibration();
				clearPressed();
				markDirty(false);
			}
			else if (command == 40) {
				// Adding 3 keeps the sum non-negative for a step of -1, e.g. difficulty 0 with -1
				// wraps to 2.
				difficulty = (byte)((3 + difficulty + keyRepeatValue) % 3);
				clearPressed();
				markDirty(false);
			}
			else if (command == 42) {
				toggleAimMode();
			}
			// stepCounter allows one change per press until the keys are released.
			stepCounter = 1;
		}
		if (keyRepeatValue == 0) {
			stepCounter = 0;
		}
	}

	/**
	 * Writes three bytes in the order volume, vibration, difficulty. readState must read them in
	 * the same order. Both return the next free position.
	 */
	public static final int writeState(final byte[] array, int pos)
	{
		array[pos++] = (byte)getVolumeLevel();
		array[pos++] = (byte)(Vibration.isEnabled() ? 1 : 0);
		array[pos++] = AppTHQsnoc.difficulty;
		return pos;
	}

	public static final int readState(final byte[] array, int pos)
	{
		setVolumeLevel(array[pos++]);
		Vibration.setEnabled(array[pos++] == 1);
		AppTHQsnoc.difficulty = array[pos++];
		return pos;
	}

	public static final void resetEffects()
	{
		Vibration.setEnabled(true);
		AppTHQsnoc.difficulty = 1;
	}

	public static boolean hasMultipleLanguages()
	{
		return getLanguageCount() > 1;
	}

	public static void setScreenDark()
	{
		drawState(getMask(), 16384);
	}

	public static void setScreenLight()
	{
		drawState(getMask(), 0);
	}

	public static int languageCount()
	{
		return getLanguageCount();
	}

	public static String getCaptionAt(final int n)
	{
		return getLanguageNames()[n];
	}

	public static void refreshTexts()
	{
		reloadTexts();
	}

	public final void applySelectedStage()
	{
		setSelectedItem(getHighlightedItem());
	}

	public final boolean isPlayable()
	{
		return !isSimulated() && !isDemoOn();
	}

	public static void setFlagBit()
	{
		// Sets one bit per game mode in a byte.
		AppTHQsnoc.completedModes |= 1 << AppTHQsnoc.gameMode;
	}

	public static boolean isFlagBitClear()
	{
		return (AppTHQsnoc.completedModes & 1 << AppTHQsnoc.gameMode) == 0x0;
	}

	public static void toggleVibration()
	{
		Vibration.setEnabled(!Vibration.enabled);
	}

	public static void cycleMode()
	{
		AppTHQsnoc.difficulty = (byte)((AppTHQsnoc.difficulty + 1) % 3);
	}

	public static boolean isLevelSoundOn()
	{
		return (AppTHQsnoc.altSoundMode && AppTHQsnoc.altSoundOn) || (!AppTHQsnoc.altSoundMode && AppTHQsnoc.soundOn);
	}

	public static void setLayerMode2()
	{
		Vibration.mode = 2;
	}

	public static void setLayerMode1()
	{
		Vibration.mode = 1;
	}

	public static void setLayerMode0()
	{
		Vibration.mode = 0;
	}

	public static void setLayerMode3()
	{
		Vibration.mode = 3;
	}

	public static void advanceLevel()
	{
		++AppTHQsnoc.levelIndex;
	}

	public static void markEnded()
	{
		AppTHQsnoc.ended = true;
	}

	public static boolean isEnded()
	{
		return AppTHQsnoc.ended;
	}

	public static boolean canAimShot()
	{
		return isReadyToShoot();
	}

	public static boolean isNotAutoReveal()
	{
		return !AppTHQsnoc.allowAutoReveal;
	}

	public static final boolean isReadyToShoot()
	{
		// A shot needs a loaded colour, no bubble in flight, animation step 2, and the ceiling
		// settled on its target.
		return !AppTHQsnoc.allowAutoReveal && AppTHQsnoc.loadedColor != -1 && !AppTHQsnoc.shotInFlight && AppTHQsnoc.animationSequence == 2 && AppTHQsnoc.ceilingRows == AppTHQsnoc.ceilingRowsMax;
	}

	public static boolean isNewHighScore()
	{
		// Demo runs never count as a new best and never overwrite one.
		return !AppTHQsnoc.demoEnabled && AppTHQsnoc.score > AppTHQsnoc.levelScores[AppTHQsnoc.gameMode];
	}

	public static void saveBest()
	{
		if (!AppTHQsnoc.demoEnabled) {
			AppTHQsnoc.levelScores[AppTHQsnoc.gameMode] = AppTHQsnoc.score;
		}
	}

	public static void flushVibration()
	{
		Vibration.flush();
	}

	/**
	 * Four-step cycle: 0 waits for phase 2 and then picks the preview colour; 1 waits for phase 4;
	 * 2 waits until the loaded bubble has been fired and 500 ms have passed; 3 waits for phase 0
	 * and then moves the preview into the loaded slot.
	 */
	public static final void updateAnimation()
	{
		final int n;
		if (AppTHQsnoc.animationSequence == 0) {
			if (!checkTimerStep(100, 2)) {
				return;
			}
			n = pickNextBubbleColor(true);
		}
		else if (AppTHQsnoc.animationSequence == 1) {
			checkTimerStep(100, 4);
			return;
		}
		else if (AppTHQsnoc.animationSequence == 2) {
			final int time = getMillis();
			if (AppTHQsnoc.loadedColor == -1 && time - AppTHQsnoc.shotTime > 500) {
				advanceTimerPhase();
			}
			return;
		}
		else {
			if (!checkTimerStep(100, 0)) {
				return;
			}
			AppTHQsnoc.loadedColor = AppTHQsnoc.previewColor;
			n = -1;
		}
		AppTHQsnoc.previewColor = n;
	}

	/**
	 * animPhase moves through 0..6, at most one step per call once more than n ms have passed. The
	 * sequence advances only when the phase lands exactly on n2.
	 */
	public static final boolean checkTimerStep(final int n, final int n2)
	{
		final int n3;
		if ((n3 = getMillis()) - AppTHQsnoc.lastPhaseTime > n) {
			AppTHQsnoc.animPhase = (AppTHQsnoc.animPhase + 1) % 7;
			AppTHQsnoc.lastPhaseTime = n3;
			if (AppTHQsnoc.animPhase == n2) {
				advanceTimerPhase();
				return true;
			}
		}
		return false;
	}

	public static final void advanceTimerPhase()
	{
		AppTHQsnoc.animationSequence = (AppTHQsnoc.animationSequence + 1) % 4;
	}

	public static final boolean isValidIndex(final int n)
	{
		return n >= 0 && n <= 6;
	}

	public static final boolean isSoundRange(final byte b)
	{
		return b >= 7 && b <= 11;
	}

	public static final int getRowThreshold()
	{
		if (AppTHQsnoc.gameMode == 6) {
			// Endless mode caps the level by difficulty at 8, 9 or 10. endlessTable is four blocks
			// of 11 entries: colour count at 0, cell index at 11, threshold at 22, cell base at
			// 33.
			final int level = min(AppTHQsnoc.levelIndex, (AppTHQsnoc.difficulty == 0) ? 8 : ((AppTHQsnoc.difficulty == 1) ? 9 : 10));
			return AppTHQsnoc.endlessTable[22 + level];
		}
		// Other modes use gameMode * 3 + difficulty, so difficulty must be 0..2, e.g. mode 2 at
		// difficulty 1 reads entry 7.
		return AppTHQsnoc.thresholdTable[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final int getCellIndex()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, (AppTHQsnoc.difficulty == 0) ? 8 : ((AppTHQsnoc.difficulty == 1) ? 9 : 10));
			return AppTHQsnoc.endlessTable[11 + level];
		}
		return AppTHQsnoc.labelTable[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final int getColorCount()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, 10);
			return AppTHQsnoc.endlessTable[level];
		}
		return 7;
	}

	public static final int getCellBase()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, 10);
			return AppTHQsnoc.endlessTable[33 + level];
		}
		return AppTHQsnoc.tableB[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final void resetScores()
	{
		AppTHQsnoc.rowProgress = 0;
		AppTHQsnoc.bonusProgress = 0;
	}

	public static final void addScore(final int n)
	{
		// Scoring is ignored while auto reveal is on.
		if (AppTHQsnoc.allowAutoReveal) {
			return;
		}
		// Progress never goes below zero.
		AppTHQsnoc.rowProgress = max(0, AppTHQsnoc.rowProgress + n);
		if (n > 0) {
			AppTHQsnoc.lastScoreTime = getMillis();
		}
		if (n > 0 && AppTHQsnoc.rowProgress > getRowThreshold()) {
			// In mode 1 the board itself drops a row. In other modes the ceiling target moves down
			// 12 instead, and smoothAim eases toward it.
			if (AppTHQsnoc.gameMode == 1) {
				// Shift the board down one row and add a new top row.
				for (int i = AppTHQsnoc.boardRows - 1; i > 0; --i) {
					System.arraycopy(AppTHQsnoc.board[i - 1], 0, AppTHQsnoc.board[i], 0, AppTHQsnoc.boardCols);
				}
				AppTHQsnoc.oddRowOffset = !AppTHQsnoc.oddRowOffset;
				fillRow(1, 0, AppTHQsnoc.oddRowOffset);
				// The drop interval shrinks by the difficulty's step but never goes below that
				// difficulty's floor.
				AppTHQsnoc.dropInterval = max(AppTHQsnoc.tableE[AppTHQsnoc.difficulty], AppTHQsnoc.dropInterval - AppTHQsnoc.tableD[AppTHQsnoc.difficulty]);
				Vibration.onRowShift();
				AppTHQsnoc.ceilingRows -= 12;
			}
			else {
				AppTHQsnoc.ceilingRowsMax = AppTHQsnoc.ceilingRows + 12;
			}
			// With a negative argument this only zeroes rowProgress. It does not recurse again and
			// does not touch lastScoreTime.
			addScore(-AppTHQsnoc.rowProgress);
			Vibration.onThreshold();
			requestRedraw(4);
		}
	}

	public static final void smoothAim()
	{
		if (AppTHQsnoc.ceilingRows != AppTHQsnoc.ceilingRowsMax && !AppTHQsnoc.shotInFlight) {
			final int a;
			// Halves the gap each call until it is 3 or less, then snaps, e.g. 0 toward 24 gives
			// 12, 18, 21, 24. If the current value is past the target, it snaps at once.
			AppTHQsnoc.ceilingRows = (((a = AppTHQsnoc.ceilingRowsMax - AppTHQsnoc.ceilingRows) <= 3) ? AppTHQsnoc.ceilingRowsMax : ((AppTHQsnoc.ceilingRowsMax + AppTHQsnoc.ceilingRows) / 2));
			requestRedraw(4);
			requestRedraw(2);
			AppTHQsnoc.redrawNeeded = true;
		}
	}

	public static final void resetCounters()
	{
		AppTHQsnoc.pathLength = 0;
		AppTHQsnoc.pathCount = 0;
	}

	public static final void loadScore(final int n)
	{
		final int level;
		// Capped at 99999 so the score always fits in five digits.
		AppTHQsnoc.score = (level = min(99999, n));
		writeDigits(AppTHQsnoc.charBuffer, level);
		requestRedraw(8);
	}

	public static final void recordPoint(final int cursorX, final int cursorY, final boolean b)
	{
		// Stores every tenth point, or every point when forced. It stops at 80 points, which fill
		// 160 ints, and records nothing while a shot is in flight. The cursor is always updated.
		if (!AppTHQsnoc.shotInFlight && (b || AppTHQsnoc.pathCount % 10 == 0) && AppTHQsnoc.pathLength < 80) {
			AppTHQsnoc.pathPoints[2 * AppTHQsnoc.pathLength] = cursorX;
			AppTHQsnoc.pathPoints[2 * AppTHQsnoc.pathLength + 1] = cursorY;
			++AppTHQsnoc.pathLength;
		}
		++AppTHQsnoc.pathCount;
		AppTHQsnoc.cursorX = cursorX;
		AppTHQsnoc.cursorY = cursorY;
	}

	public static final void finishGame()
	{
		requestRedraw(-1);
		clearEffects();
		clearPressed();
		levelTicker.update();
		playSoundAlternate();
	}

	public static final void endLevel(final boolean b)
	{
		requestRedraw(-1);
		levelTicker.reset();
		if (b) {
			stopAllSound();
		}
	}
}
