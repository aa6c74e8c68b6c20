import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable
{

	public static boolean cheatsEnabled;
	public static int frameMillis = 60;
	public static Renderer canvas;
	public static Display display;
	public static AppTHQsnoc midlet;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int viewWidth;
	public static int viewHeight;
	public static int offsetX;
	public static int offsetY;
	// six ints per pushed entry: x, y, dx, dy, width, height
	private static int[] transformStack = new int[72];
	private static int transformTop;
	public static final int[] audioOffsets = new int[6];
	public static final Object[] audioClips = new Object[6];
	public static final int[] audioAlias = new int[6];
	public static int currentAudio = -1;
	private static final byte[] audioFlags = new byte[6];
	private static boolean loopSoundOn = true;
	private static boolean effectSoundOn = true;
	private static int currentSoundId = -1;
	private static Object currentPlayer;
	private static boolean audioIndexLoaded;
	private static boolean soundSuspended;
	private static int soundLevel = 1;
	private static int savedSoundMode = 1;
	private static int RESULT_FAIL = 1;
	private static int RESULT_DOUBLE = 2;
	private static int RESULT_MISMATCH = 3;
	public static final String[] stringCache = new String[117];
	private static final int[] stringOffsets = new int[117];
	private static String checkResult;
	public static final int[] sinTable = new int[91];
	public static int[] loadSteps;
	public static final byte[] packedData;
	public static DataInputStream loadStream;
	public static int flagMask;
	public static int loadIndex;
	public static int streamPosition;
	public static int firstForcedRecord;
	public static int lastForcedRecord;
	private static boolean stringsReady;
	private static boolean imagesReady;
	private static boolean clipsReady;
	private static boolean flagsReady;
	private static long startTime;
	private static boolean loadStarted;
	private static boolean busy;
	private static boolean finished;
	private static int pendingMask;
	private static int pendingFirstId;
	private static int pendingLastId;
	private static boolean dirtyFlag;
	private static byte[][] spriteRecords;
	private static byte[][] frameData;
	private static byte[][] palettes;
	private static Image[] images;
	private static byte[] imageNeeded;
	private static int imageTotal;
	private static boolean headerRead;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] pixelData;
	private static boolean bufferFilled;
	private static byte[][] glyphMetrics;
	private static byte[][] fontData;
	private static Font[] systemFonts;
	public static String statusText;
	public static int charsetFont;
	private static int keyBuffer;
	private static long pressedActions;
	private static long queuedActionReleases;
	private static long heldKeys;
	private static long heldNegativeKeys;
	private static long queuedKeyReleases;
	private static long queuedNegativeKeyReleases;
	private static int lastKey;
	private static int lastKeyTick;
	private static int lastReleaseTick;
	private static int pressFrame;
	public static int[][] dbTables;
	public static int[] dbColumnCounts;
	private Timer timer;
	private FrameTask frameTask;
	private Command startCommand;
	private Command exitCommand;
	private Command resumeCommand;
	private Command blankCommand;
	private static int languageCount;
	private static String currentLanguage;
	private static int languageIndex;
	private static String languageCodes;
	private static final PagedTextView[] popups;
	private static short[] lineLengths;
	private static char textStyle;
	private static int maxLineWidth;
	public static int[] crcTable;
	private static int adlerState;
	private static int adlerLow;
	private static int adlerHigh;
	public static int selectionOnScreen11;
	public static int selectionOnScreen20;
	public static int selectionOnScreen5;
	private static Thread[] threads;
	private static Image[] splashImages;
	private static int splashIndex;
	private static int splashShownAt;
	private static long lastPollTime;
	public static int animFrame;
	public static volatile int runState;
	private static boolean loading;
	private static long[] commandMasks;
	private static int[] screenSelections;
	private static final Stopwatch clock;
	private static int currentScreen;
	private static int pendingKey;
	private static int[] slotList;
	private static int[] extraCommands;
	private static int extraCount;
	private static int screenStartTime;
	private static int screenDeadline;
	private static int frameTime;
	private static boolean redrawPending;
	private static boolean fullRedrawPending;
	private static boolean fullRedrawThisFrame;
	private static PagedTextView currentSlot;
	private static int itemCount;
	private static int listIndex;
	private static boolean entryActionDone;
	private static boolean secondaryActionDone;
	private static boolean framePainted;
	private static boolean inTransition;
	private static int lastSelection;
	private static int[] parentLinks;
	public static int heldKeyTick;
	public static boolean oncePlayed;
	public static int tickCounter;
	public static boolean demoEnabled;
	public static int stepCounter;
	public static int cellWidth;
	public static int boardCols;
	public static int boardRows;
	public static int headerHeight;
	public static int bottomLine;
	public static int bubbleSize;
	public static final int frameDelay;
	public static final byte[] neighborOffsets;
	public static final byte[] rowThresholds;
	public static final byte[] initialRows;
	public static final byte[] shotLimits;
	public static final byte[] endlessTable;
	public static final byte[] blockChancesMode4;
	public static final byte[] blockChances;
	public static final int[] difficultyTimes;
	public static final int[] difficultyDelays;
	public static final int[] difficultyIntervals;
	public static int gridTopY;
	public static Stopwatch gameClock;
	public static int animPhase;
	public static boolean roundOver;
	public static boolean bonusAwarded;
	public static int lowestY;
	public static byte[][] board;
	public static long randomSeed;
	public static Random random;
	public static int randomCalls;
	public static int lastStepKeyTick;
	public static int aimAngle;
	public static int aimLength;
	public static int aimLengthBase;
	public static int aimLengthTarget;
	public static int aimOffset;
	public static int lastActionTime;
	public static boolean redrawNeeded;
	public static int currentBubbleColor;
	public static int loadedColor;
	public static int previewColor;
	public static int shotCount;
	public static int lastShotMillis;
	public static int shotColor;
	public static int shotAngle;
	public static int shotTimer;
	public static boolean shotInFlight;
	public static int[] stageStartTimes;
	public static int[] stageCounters;
	public static int cursorX;
	public static int cursorY;
	public static int hitCol;
	public static int hitRow;
	public static int landedY;
	public static boolean shotFinished;
	public static int[] trailPoints;
	public static int pathLength;
	public static int pathCount;
	public static int rowProgress;
	public static int appliedUpdates;
	public static int rowProgressDelta;
	public static int ceilingY;
	public static int bubbleCount;
	public static int poppedCount;
	public static int droppedCount;
	public static int ceilingTargetY;
	public static char[] scoreDigits;
	public static int score;
	public static int collisionRadiusX;
	public static int collisionRadiusY;
	public static int gameMode;
	public static boolean evenRowParity;
	public static int lastHintTick;
	public static int dropInterval;
	public static int aimStep;
	public static int levelIndex;
	public static boolean ended;
	public static boolean[][] hiddenCells;
	public static int piercesLeft;
	public static int queueStep;
	public static int previewPhase;
	public static int lastPhaseTime;
	public static int lastActionTick;
	public static int removalIndex;
	public static boolean revealedOnLanding;
	public static int lastHitCount;
	public static int lastBombTick;
	public static byte difficulty;
	public static byte completedModes;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	public static int[] levelScores = new int[7];
	public static boolean savedGameFlagB;
	public static boolean savedGameFlagC;
	public static byte forcedColor;
	public static int lifecycleState;
	public static boolean levelComplete;
	public static final int[] optionOffsets;
	public static final int[] effectColors;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	private static int hudDirtyFlags;
	public static boolean scoreShown;
	public static int listTopArrowSpace;
	public static int transitionSpeed;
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
	public static int launcherX;
	public static int launcherY;
	public static int launcherCenterX;
	public static int launcherCenterY;
	public static int previewTileY;
	public static int previewPieceY;
	public static int bannerY;
	public static String fallbackName;
	public static boolean gameLinkEnabled;
	private static Image advertisement;
	private static int pendingFlags;
	public static int queuedTasks;
	public static boolean memoryHeld;

	private static int pendingBo;
	public static int swapCounter;
	public static int swapPending;
	public static int fallPiece;
	public static int fallState;
	public static int fallColumn;
	public static int fallRow;
	public static int fallTopRow;
	public static int drawState;
	public static int screenWidth;
	private static int bitState;
	public static int frameCounter;
	private static boolean layoutChanged;
	private static int[] scratchTable;
	private static boolean repaintPending;
	public static byte[][] dataBlocks;
	public static boolean stopRequested;
	public static int modeIndex;
	private static int[] touchCodes;
	private static boolean started;
	public static boolean soundEnabled;
	public static int selectionIndex;
	private static boolean soundsEnabled = true;
	private static boolean stateChanged;
	private static boolean repaintNeeded;
	private static boolean answerWrong;
	private static long lastTime;
	private static boolean soundPlaying;
	private static boolean soundOn;
	public static int soundSlots;
	public static int bufferIndex;
	public static int shiftAmount;
	public static int[] slotOffsets;
	public static int totalSlots;
	public static boolean paintFlag;
	public static boolean slotActive;
	public static boolean paused;
	public static byte volume;
	private static boolean loadingDone;
	private static boolean resourcesLoaded;
	private static int savedValue;
	public static int resultValue;
	public static boolean initialised;
	public static int levelScore;
	public static long levelStartTime;
	public static int highScore;
	public static int lives;
	public static int bonus;
	public static int timeLeft;
	public static boolean gameOver;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static int playerDir;
	public static int playerFrame;
	public static int playerState;
	public static boolean playerAlive;
	public static int[] enemyData;
	public static int cameraX;
	public static int cameraY;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileSize;
	public static int spawnTimer;
	public static int comboCount;
	public static int multiplier;
	public static int targetCount;
	public static int cursorFrame;
	public static int cursorState;
	public static boolean cursorVisible;
	public static int messageId;
	public static int messageTimer;
	public static boolean messageShown;
	public static int effectX;
	public static int effectY;
	public static int effectFrame;
	public static int effectType;
	public static boolean effectActive;
	public static int shakeX;
	public static int shakeY;
	public static int[] particleData;
	public static boolean soundPending;
	public static boolean musicPending;
	public static int musicTrack;
	public static boolean tutorialShown;
	public static boolean newRecord;
	public static int statTotal;
	public static int statBest;
	public static int statPlays;
	public static int statWins;
	public static int statLosses;
	public static int statStreak;
	public static int statTime;
	public static int state;
	public static int subState;
	public static int frameCount;
	private static byte[] saveData;
	private static boolean loaded;
	public static int loadStep;
	private static long lastFrameTime;
	private static String errorText;
	public static int offset;
	public static int boardOriginY;
	public static int menuIndex;
	public static int menuCount;
	public static int[] levelProgress;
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
	private static int popupLines;
	public static int status;
	private static int volumeLevel = 1;
	public static int lowestFilledY;
	private static boolean suspended;
	public static int loadProgress;
	public static int gridOffsetX;
	public static int gridOffsetY;
	public static int boardPadding;
	private static boolean vibrationEnabled;
	private static int autoFlags;
	private static int tickCount;
	public static int lastEvent;
	public static int keyPressTime;
	public static int keysDown;
	private static int pendingRepaint;
	public static int keysPressed;
	private static int repeatKey;
	private static int repeatStart;
	private static int repeatCount;
	private static int repeatDelay;
	public static int keysReleased;
	private static int pendingBq;
	private static int pendingBr;
	private static int pendingBt;
	private static int pendingBu;
	private static int pendingBv;
	private static int pendingBw;
	private static int pendingBx;
	private static int pendingBy;
	private static int pendingBz;
	private static int pendingBA;
	private static int pendingBB;
	private static int pendingBC;
	private static int pendingBD;
	public static boolean dirty;
	private static int pendingBE;
	private static int pendingBF;
	private static int pendingBG;
	private static int pendingBH;
	private static int firstVisible;
	private static int lastSelected;
	private static int pendingBL;
	private static int pendingBM;
	/**
	 * Must run before any method that uses midlet, display or canvas.
	 */
	public static final void attachMidlet(AppTHQsnoc midlet)
	{
		AppTHQsnoc.midlet = midlet;
		AppTHQsnoc.display = Display.getDisplay(midlet);
		AppTHQsnoc.canvas = new Renderer();
	}

	/**
	 * Passing x and y again as dx, dy keeps offsetX/offsetY equal to the summed translation, which
	 * pushRectAt depends on.
	 */
	public static final void pushView(int x, int y, int width, int height)
	{
		pushTransform(x, y, width, height, x, y);
	}

	/**
	 * Pushes one six-int entry, moves the origin by (x, y) and adds (dx, dy) to offsetX/offsetY.
	 * The base entry from resetTransform holds only two ints, so the 72 slots allow 11 nested
	 * pushes, and a twelfth throws ArrayIndexOutOfBoundsException. Every push needs exactly one
	 * popTransform.
	 */
	private static final void pushTransform(int x, int y, int width, int height, int dx, int dy)
	{
		transformStack[transformTop++] = x;
		transformStack[transformTop++] = y;
		transformStack[transformTop++] = dx;
		transformStack[transformTop++] = dy;
		transformStack[transformTop++] = viewWidth = width;
		transformStack[transformTop++] = viewHeight = height;
		graphics.translate(x, y);
		clipRect(graphics, 0, 0, width, height);
		offsetX += dx;
		offsetY += dy;
	}

	/**
	 * Calling this with only the base entry left reads below index 0 and throws.
	 */
	public static final void popTransform()
	{
		// Skips the popped entry's width and height, then reads dy, dx, y and x in reverse push
		// order.
		transformTop -= 2;
		int dy = transformStack[--transformTop];
		int dx = transformStack[--transformTop];
		int y = transformStack[--transformTop];
		int x = transformStack[--transformTop];
		// restore the size of the entry that is now on top
		int height = viewHeight = transformStack[transformTop - 1];
		int width = viewWidth = transformStack[transformTop - 2];
		graphics.translate(-x, -y);
		setClipRect(graphics, 0, 0, width, height);
		offsetX -= dx;
		offsetY -= dy;
	}

	public static void paintFrame(Graphics graphics2)
	{
		graphics = graphics2;
		resetTransform();
		if (isGamePaused())
		{
			graphics.setColor(1118481);
			fillRectangle(graphics, 0, 0, 128, 144);
		}
	}

	/**
	 * The base entry holds only width and height. Popping back to it therefore reads the 128 x 144
	 * screen size from indexes 0 and 1.
	 */
	private static final void resetTransform()
	{
		transformTop = 0;
		offsetY = offsetX = 0;
		transformStack[transformTop++] = viewWidth = 128;
		transformStack[transformTop++] = viewHeight = 144;
	}

	public static void clearGraphics()
	{
		graphics = null;
	}

	public static final void fillView(int i)
	{
		graphics.setColor(i);
		fillRectangle(graphics, 0, 0, viewWidth, viewHeight);
	}

	/**
	 * Anchor bits follow the MIDP Graphics constants. RIGHT (8) wins over HCENTER (1), and BOTTOM
	 * (32) wins over VCENTER (2), which wins over BASELINE (64). For example, HCENTER in a
	 * 128-wide entry gives x = 64, and BASELINE puts y one font ascent down. Null text draws
	 * nothing and returns 0.
	 */
	public static final int drawText(int font, String text, int anchor)
	{
		if (text == null)
		{
			return 0;
		}
		else
		{
			int x = 0;
			int y = 0;
			if ((anchor & 0x8) != 0)
			{
				x = viewWidth;
			}
			else if ((anchor & 0x1) != 0)
			{
				x = viewWidth / 2;
			}
			if ((anchor & 0x20) != 0)
			{
				y = viewHeight;
			}
			else if ((anchor & 0x2) != 0)
			{
				y = viewHeight / 2;
			}
			else if ((anchor & 0x40) != 0)
			{
				y = getFontAscent(font);
			}
			return drawStringAt(font, text, x, y, anchor);
		}
	}

	/**
	 * Returns the top entry's own x, y and size. With only the base entry (transformTop < 6) it
	 * returns the full 128 x 144 screen.
	 */
	public static final long getViewRect()
	{
		int i = transformTop;
		if (i < 6)
		{
			return packRect(0, 0, 128, 144);
		}
		else
		{
			return packRect(transformStack[i - 6], transformStack[i - 5], transformStack[i - 2], transformStack[i - 1]);
		}
	}

	public static final void pushRect(long packed)
	{
		pushRectAt(packed, 0, 0);
	}

	public static final void pushRectAt(long packed, int dx, int dy)
	{
		int height = (int) packed & 0xffff;
		int width = (int) (packed >> 16) & 0xffff;
		// Subtracting the accumulated offsets makes the packed position relative to the current
		// origin. Pushing it again as dx, dy brings the offsets back to the packed position.
		int top = ((int) (packed >> 32) & 0xffff) - offsetY;
		int left = ((int) (packed >> 48) & 0xffff) - offsetX;
		pushTransform(left + dx, top + dy, width, height, left, top);
	}

	// x, y, width and height in 16 bits each, x in the highest
	public static final long packRect(int x, int y, int width, int height)
	{
		return (long) x << 48 | (long) y << 32 | width << 16 | height;
	}

	public static final int getRectHeight(long packed)
	{
		return (int) packed & 0xffff;
	}

	public static final int getRectWidth(long packed)
	{
		return (int) (packed >> 16) & 0xffff;
	}

	public static final void playSound(int i)
	{
		requestSound(i);
	}

	public static final void stopAllSound()
	{
		releaseClip();
	}

	public static final void releaseSound()
	{
		releaseClip();
	}

	public static boolean isPaused()
	{
		return false;
	}

	public static final int getSoundState()
	{
		if (isSoundAvailable())
			return getSoundMode();
		else
			return 0;
	}

	/**
	 * setSoundOn may set level 1 and refresh first; setSoundMode then stores i, so the final level
	 * is always i.
	 */
	public static final void setSoundEnabled(int i)
	{
		setSoundOn(i != 0);
		setSoundMode(i);
	}

	static
	{
		// steps a fixed-point rotation by one degree to fill sinTable[1..90] with sines scaled by 65536
		long sine = 0L;
		long cosine = 16777216L;
		long versineStep = 2555L;
		// These are sin 1° and 1 − cos 1° scaled by 2^24: 292802 / 16777216 ≈ 0.017452 and 2555 /
		// 16777216 ≈ 0.000152. cosine starts as cos 0 = 1.0, and >> 8 rescales 2^24 to 2^16, so
		// sinTable[90] ends near 65536. sinTable[0] stays 0.
		long sineStep = 292802L;
		for (int i = 0; i < 90; i++)
		{
			long prevCosine = cosine;
			cosine -= (versineStep * cosine >> 24) + (sineStep * sine >> 24);
			sine += (sineStep * prevCosine >> 24) - (versineStep * sine >> 24);
			sinTable[i + 1] = (int) (sine >> 8);
		}
		loadSteps = new int[2];
		packedData = new byte[5018];
		loadStarted = false;
		spriteRecords = new byte[33][];
		fontData = new byte[1][];
		systemFonts = new Font[1];
		AppTHQsnoc.charsetFont = -1;
		keyBuffer = -1;
		popups = new PagedTextView[3];
		lineLengths = new short[20];
		threads = new Thread[3];
		runState = 0;
		commandMasks = new long[57];
		screenSelections = new int[57];
		clock = new Stopwatch(null);
		currentScreen = 0;
		pendingKey = -1;
		slotList = new int[6];
		extraCommands = new int[16];
		screenDeadline = Integer.MAX_VALUE;
		inTransition = false;
		lastSelection = -128;
		parentLinks = new int[57];
		frameDelay = toFixed(15);
		neighborOffsets = new byte[]
		{ 0, -2, -1, -1, -1, 1, 0, 2, 1, 1, 1, -1 };
		rowThresholds = new byte[]
		{ 10, 8, 7, 13, 12, 11, 16, 14, 11, 11, 9, 8, 10, 8, 7, 14, 12, 10 };
		initialRows = new byte[]
		{ 5, 5, 6, 4, 5, 5, 4, 5, 5, 5, 5, 6, 5, 5, 5, 4, 5, 5 };
		shotLimits = new byte[]
		{ 60, 60, 60, 50, 60, 60, 70, 70, 70, 60, 60, 65, 40, 40, 40, 70, 70, 70 };
		endlessTable = new byte[]
		{ 5, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 8, 8, 7, 8, 7, 6, 5, 6,
				5, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90 };
		blockChancesMode4 = new byte[]
		{ 25, 30, 35 };
		blockChances = new byte[]
		{ 6, 8, 10 };
		difficultyTimes = new int[]
		{ 6600, 5300, 4800 };
		difficultyDelays = new int[]
		{ 500, 450, 400 };
		difficultyIntervals = new int[]
		{ 800, 800, 800 };
		int[] baseValues = { 650, 1200, 500, 700, 800, 600 };
		int[] valueSteps = { 20, 40, 20, 20, 20, 20 };
		gameClock = new Stopwatch(getClock());
		random = new Random();
		redrawNeeded = true;
		stageStartTimes = new int[2];
		stageCounters = new int[2];
		trailPoints = new int[160];
		scoreDigits = new char[5];
		collisionRadiusX = 6;
		collisionRadiusY = 7;
		forcedColor = -1;
		levelComplete = true;
		optionOffsets = new int[]
		{ -128, -128, 46, 40, 0, -5, -14 };
		effectColors = new int[]
		{ 16711680, 16737792, 6736896, 6737151, 26367, 13382604, 11184810, 10027161, 16711935, 13382451,
				6750207, 14500932, 13421721, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932,
				14500932 };
		transitionSpeed = 3;
		listPadding = 8;
		memoryHeld = true;
	}

	/**
	 * Layout: 3 skipped bytes and an entry count, then for each entry a present flag. A present
	 * entry adds a repeat flag, a flag byte and an alias byte. Alias -1 means the clip's own bytes
	 * follow as an unsigned short length plus data, and any other alias shares that slot's clip.
	 * Unlisted slots keep alias -2. pos mirrors the byte position, so audioOffsets[i] is the
	 * absolute offset of the length short.
	 */
	public static final void loadAudioIndex()
	{
		for (int j = 0; j < 6; j++)
		{
			audioAlias[j] = -2;
		}

		Object handle = null;
		try
		{
			InputStream in;
			if ((in = midlet.getClass().getResourceAsStream("/audio")) == null)
			{
				return;
			}
			DataInputStream stream;
			(stream = new DataInputStream(in)).skipBytes(3);
			int readUnsignedByte = stream.readUnsignedByte();
			int pos = 4;
			for (int slot = 0; slot < readUnsignedByte; slot++)
			{
				pos++;
				if (stream.readBoolean())
				{
					boolean readBoolean = stream.readBoolean();
					int readUnsignedByte1 = stream.readUnsignedByte();
					// Bit 1 is tested by isClipLooping and bit 2 by isClipRepeat; the flag byte
					// can set either bit.
					audioFlags[slot] = (byte) (readUnsignedByte1 | (readBoolean ? 2 : 0));
					byte readByte = stream.readByte();
					pos += 3;
					audioOffsets[slot] = pos;
					if (readByte == -1)
					{
						int sz;
						stream.skipBytes(sz = stream.readUnsignedShort());
						pos += 2 + sz;
					}
					else
					{
						audioClips[slot] = audioClips[readByte];
					}
					audioAlias[slot] = readByte;
				}
			}

			// More than six entries or a short file ends in the empty catch, and audioIndexLoaded is
			// still set. Only a missing resource returns without setting it.
			stream.close();
		}
		catch (Exception ex)
		{

		}
		audioIndexLoaded = true;
	}

	public static final int countAudioSlots()
	{
		// Starts at 1, so the count is one more than the clips still to load. This matches the
		// extra loadSteps[1] step that loadNextClip adds when it finishes.
		int count = 1;
		for (int slot = 0; slot < 6; slot++)
		{
			if (isClipNeeded(slot))
			{
				// A later slot aliasing this one may already hold the clip, and borrowing it
				// avoids reading the clip again.
				for (int later = slot + 1; later < 6; later++)
				{
					if (audioAlias[later] == slot && audioClips[later] != null)
					{
						audioClips[slot] = audioClips[later];
						break;
					}
				}

				if (audioClips[slot] == null)
				{
					count++;
				}
			}
			else
			{
				// Unneeded clips and every alias of them are dropped.
				clearClip(slot);

				for (int later = slot + 1; later < 6; later++)
				{
					if (audioAlias[later] == slot)
					{
						clearClip(later);
					}
				}
			}
		}

		return count;
	}

	/**
	 * Opens the stream only once until closeAudioStream runs. streamPosition restarts at 0 to match
	 * the new stream's position.
	 */
	public static final void openAudioStream()
	{
		if (loadStream == null)
		{
			loadStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
			streamPosition = 0;
			loadIndex = 0;
		}
	}

	/**
	 * Loads at most one clip per call. Skips are relative to streamPosition, the stream's current
	 * position, so offsets must rise with the slot index. After a failed read, currentClipIndex
	 * stays unchanged and the next call retries that slot. Once all six slots are done, every call
	 * repeats the final pass and returns true.
	 */
	public static final boolean loadNextClip()
	{
		if (loadIndex < 6)
		{
			try
			{
				if (isClipNeeded(loadIndex) && audioClips[loadIndex] == null)
				{
					loadStream.skipBytes(audioOffsets[loadIndex] - streamPosition);
					int clipLength;
					audioClips[loadIndex] = readByteArray(loadStream, clipLength = loadStream.readUnsignedShort());
					streamPosition = audioOffsets[loadIndex] + 2 + clipLength;
					loadSteps[1]++;
				}
				loadIndex++;
			}
			catch (Exception ex)
			{

			}
		}
		if (loadIndex == 6)
		{
			closeAudioStream();
			// Needed alias slots take their source's clip, and unneeded own-data slots are
			// emptied.
			for (int slot = 5; slot >= 0; slot--)
			{
				if ((getTableCell(7, slot, 0) & flagMask) == 0)
				{
					if (audioAlias[slot] == -1)
					{
						clearClip(slot);
					}
				}
				else if (audioAlias[slot] >= 0)
				{
					audioClips[slot] = audioClips[audioAlias[slot]];
				}
			}

			loadSteps[1]++;
			return true;
		}
		else
		{
			return false;
		}
	}

	public static final void requestSound(int soundId)
	{
		if (getClip(soundId) == null)
			return;
		if (isClipLooping(soundId))
		{
			if (isClipPlaying(soundId))
				return;
			// the same clip already loops under another id: take over that id
			if (currentSoundId != -1 && audioClips[soundId] == audioClips[currentSoundId] && isClipPlaying(currentSoundId) && isClipLooping(currentSoundId))
			{
				currentSoundId = soundId;
				return;
			}
		}
		// While suspended (soundSuspended), nothing plays. Only a repeat clip is remembered in
		// currentAudio for resumeSound.
		releaseClip();
		if (soundSuspended)
		{
			if (isClipRepeat(soundId))
			{
				currentAudio = soundId;
			}
			return;
		}
		// Set before the settings check, so refreshSound can still restart a clip that the
		// settings blocked.
		currentSoundId = soundId;
		if (!isClipAllowed(soundId))
			return;
		currentPlayer = midlet.startAudio(soundId);
	}

	public static final Object getClip(int i)
	{
		return audioClips[i];
	}

	public static final void releaseClip()
	{
		if (currentPlayer != null)
		{
			stopPlayer(currentPlayer);
			midlet.detachListener(currentPlayer);
			currentPlayer = null;
		}
		currentAudio = -1;
		currentSoundId = -1;
	}

	public static final int getSoundMode()
	{
		return soundLevel;
	}

	public static final void setSoundMode(int mode)
	{
		if (soundLevel == mode)
			return;
		soundLevel = mode;
	}

	public static final boolean isClipLooping(int i)
	{
		if ((audioFlags[i] & 1) == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static final boolean isClipRepeat(int i)
	{
		if ((audioFlags[i] & 2) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static final void clearClip(int i)
	{
		audioClips[i] = null;
	}

	public static final void setSoundOn(boolean on)
	{
		if (on == loopSoundOn)
			return;
		// loopSoundOn is still false at this point, so getSoundState returns 0 and turning on always
		// resets the level to 1.
		if (on && getSoundState() == 0)
		{
			soundLevel = 1;
		}
		loopSoundOn = on;
		refreshSound();
	}

	/**
	 * Turning off saves a nonzero level in savedSoundMode before setting 0. Turning on restores
	 * that level, which is 1 if none was ever saved.
	 */
	public static final void setMusicOn(boolean on)
	{
		if (on == isSoundActive())
			return;
		effectSoundOn = loopSoundOn = on;
		int newLevel;
		if (on)
		{
			newLevel = savedSoundMode;
		}

		else
		{
			if (soundLevel != 0)
			{
				savedSoundMode = soundLevel;
			}
			newLevel = 0;
		}
		soundLevel = newLevel;
		refreshSound();
	}

	public static final boolean isSoundAvailable()
	{
		if (isSoundActive() && loopSoundOn)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static final boolean isSoundActive()
	{
		if (soundLevel > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The id and handle are read before releaseClip clears them. soundSuspended marks the suspended state
	 * that requestSound respects.
	 */
	public static final void suspendSound()
	{
		if (audioIndexLoaded || currentSoundId != -1)
		{
			int pendingId = currentSoundId;
			Object pendingClip = currentPlayer;
			releaseClip();
			closeAudio(pendingId, pendingClip);
			if (pendingId != -1)
			{
				currentAudio = pendingId;
			}

			soundSuspended = true;
		}
		else
		{
			soundSuspended = true;
		}
	}

	public static final void resumeSound()
	{
		if (!audioIndexLoaded)
		{
			soundSuspended = false;
		}
		else
		{
			if (!soundSuspended)
			{
				suspendSound();
			}
			midlet.loadAudio();
			// soundSuspended must be cleared before requestSound, or the restart would only be stored
			// again.
			soundSuspended = false;
			if (currentAudio != -1)
			{
				requestSound(currentAudio);
			}
			currentAudio = -1;
		}
	}

	/**
	 * When the settings now block the current clip, only the player is dropped. currentSoundId
	 * stays, so a later change can restart a repeat clip.
	 */
	public static final void refreshSound()
	{
		if (currentSoundId == -1)
			return;
		if (isClipAllowed(currentSoundId))
		{
			if (isClipRepeat(currentSoundId))
			{
				int id = currentSoundId;
				releaseClip();
				requestSound(id);
			}
		}
		else if (currentPlayer != null)
		{
			stopPlayer(currentPlayer);
			midlet.detachListener(currentPlayer);
			currentPlayer = null;
		}
	}

	/**
	 * Level 0 blocks every clip. Looping clips follow loopSoundOn and all others follow effectSoundOn.
	 */
	private static final boolean isClipAllowed(int i)
	{
		if (!isSoundActive())
		{
			return false;
		}
		else if (isClipLooping(i))
		{
			return loopSoundOn;
		}
		else
		{
			return effectSoundOn;
		}
	}

	/**
	 * A repeat clip counts as playing whenever it is current and has a player. Other clips count
	 * only once isStarted reports so.
	 */
	private static final boolean isClipPlaying(int i)
	{
		if (currentSoundId == i && currentPlayer != null)
		{
			if (isClipRepeat(i))
			{
				return true;
			}
			if (isStarted(currentPlayer))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for slots with their own data (alias -1) that the current flagMask needs, either
	 * directly or through a later alias.
	 */
	private static boolean isClipNeeded(int i)
	{
		if (audioAlias[i] == -1)
		{
			if ((getTableCell(7, i, 0) & flagMask) != 0)
			{
				return true;
			}
			for (int later = i + 1; later < 6; later++)
			{
				if (audioAlias[later] == i && (getTableCell(7, later, 0) & flagMask) != 0)
				{
					return true;
				}
			}

		}
		return false;
	}

	private static void closeAudioStream()
	{
		if (loadStream != null)
		{
			try
			{
				loadStream.close();
			}
			catch (Exception ex)
			{

			}
			loadStream = null;
		}
	}

	public static void reloadAudioIndex()
	{
		loadAudioIndex();
	}

	public final void initGame()
	{
		initLayout();
		readCheatProperty();
		readGameLinkProperty();
		resetShooterState();
	}

	public static final void readCheatProperty()
	{
		String appProperty = midlet.getAppProperty("Enable-Cheats");
		// Cheats are enabled only when the application property is exactly TRUE after trimming;
		// the comparison is case-sensitive.
		cheatsEnabled = appProperty != null && "TRUE".equals(appProperty.trim());
	}

	public static void applyMemoryMode()
	{
		startLoading(getMask(), 1);
	}

	public static void requestScreenUpdate()
	{
		requestReload();
	}

	/**
	 * The same names must be handled here, in readStore and in writeStore. Unknown names do
	 * nothing here and return 0 in the two readers. A null name throws NullPointerException.
	 */
	public static void resetStoreDefaults(String s)
	{
		if (s.equals("snocla"))
		{
			clearSelection();
			return;
		}
		if (s.equals("snocgd"))
		{
			resetSettings();
			EffectManager.resetDefaults();
			return;
		}
		if (s.equals("snoca"))
		{
			return;
		}
		if (s.equals("snocb") || s.equals("snocc"))
		{
			EffectManager.clearRecords();
		}
	}

	public static int readStore(String s, byte[] data, int i)
	{
		if (s.equals("snocla"))
		{
			return readSelectedIndex(data, i);
		}
		if (s.equals("snocgd"))
		{
			return EffectManager.readProgress(data, readSettings(data, i));
		}
		if (s.equals("snoca"))
		{
			return passThroughX(i);
		}
		if (s.equals("snocb") || s.equals("snocc"))
		{
			return EffectManager.readRecords(data, i);
		}
		return 0;
	}

	public static int writeStore(String s, byte[] data, int i)
	{
		if (s.equals("snocla"))
		{
			return writeSelectedIndex(data, i);
		}
		if (s.equals("snocgd"))
		{
			return EffectManager.writeProgress(data, writeSettings(data, i));
		}
		if (s.equals("snoca"))
		{
			return passThroughY(i);
		}
		if (s.equals("snocb"))
		{
			return EffectManager.writeRecords(data, i);
		}
		if (s.equals("snocc"))
		{
			return EffectManager.writeRecords(data, i);
		}
		return 0;
	}


    public static Object readByteArray(
            DataInputStream source, int length) {
        try {
            // On any failure, including a stream shorter than length, null is returned instead of
            // partial data.
            byte[] bytes = new byte[length];

            readFullyInto(source, bytes, 0, length);

            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public final Object startAudio(int id) {
        Player player;

        if ((player = (createPlayer(id))) != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }

        // The player is returned even if start failed; null comes back only when no player could
        // be created.
        return player;
    }

    public static void stopPlayer(Object object) {
        Player player;
        player = (Player) object;

        try {
            player.stop();
            player.deallocate();
        } catch (Exception e) {
        }
    }

    public final void detachListener(Object object) {
        Player player;

        player = (Player) object;
        player.removePlayerListener(this);
    }

    public static void closeAudio(int id, Object object) {
        if (id != -1) {
            // An alias of -1 means the clip owns its data.
            int index = audioAlias[id];
            if (index == -1) {
                index = id;
            }

            // The owner and every alias are cleared together, so no slot keeps data once its owner
            // is closed.
            clearClip(index);

            // Clear every clip that aliases the same data
            for (int j = index + 1; j < 6; j++)
                if (audioAlias[j] == index) {
                    clearClip(j);
                }
        }

        if (object != null) {
            try {
                ((Player) object).close();
            } catch (Exception e) {
            }
        }
    }

    public final void loadAudio() {
        if (currentAudio == -1) {
            return;
        }

        DataInputStream stream;
        Object placeholder = null;

        try {
            InputStream source;

            if ((source = midlet.getClass().getResourceAsStream(
                    "/audio")) == null) {
                return;
            }

            stream = new DataInputStream(source);

            int clipIndex;

            if ((clipIndex = audioAlias[currentAudio]) == -1) {
                clipIndex = currentAudio;
            }

            stream.skipBytes(audioOffsets[clipIndex]);

            audioClips[clipIndex] = readByteArray(stream,
                    stream.readUnsignedShort());

            // Entries aliasing this clip share its data
            for (int i = 5; i > clipIndex; i--) {
                if (audioAlias[i] == clipIndex
                        && (getTableCell(7, i, 0) & flagMask) != 0) {
                    audioClips[i] = audioClips[clipIndex];
                }
            }

            if ((getTableCell(7, clipIndex, 0) & flagMask) == 0) {
                clearClip(clipIndex);
            }

            stream.close();
        } catch (Exception e) {
        }

        // A non-repeating clip is loaded once; clearing currentAudio makes later calls return
        // early.
        if (currentAudio != -1 && !isClipRepeat(currentAudio)) {
            currentAudio = -1;
        }
    }

    public static boolean isStarted(Object object) {
        int state;
        // True only while the player is started.
        state = ((Player) object).getState();
        if (state == Player.STARTED) {
            return true;
        }

        return false;
    }

    public final void playerUpdate(
            Player player, String event, Object value) {
        if ("deviceAvailable".equals(event)) {
            refreshSound();
        } else if ("deviceUnavailable".equals(event)) {
            // Waits two seconds before refreshing, which blocks the thread delivering player
            // events.
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }

            refreshSound();
        }
    }

    private final Player createPlayer(int index) {
        ByteArrayInputStream source;
        byte[] audioData;

        Player player;

        player = null;

        try {
            audioData = (byte[]) getClip(index);

            source = new ByteArrayInputStream(audioData);

            player = Manager.createPlayer(source, "audio/midi");

            source.close();

            configurePlayer(player, isClipRepeat(index));

            player.addPlayerListener(this);

            player.setMediaTime(0);
        } catch (Exception e) {
        }

        return player;
    }

    private static void configurePlayer(Player player, boolean loop) {
        // A loop count of -1 repeats until stopped.
        player.setLoopCount(loop ? -1 : 1);

        // Realizing and prefetching up front leaves less for start() to do. Failures are ignored
        // and the player is still returned.
        try {
            player.realize();
            player.prefetch();
        } catch (Exception e) {
        }
    }

    public static final String getString(int index) {
        // A negative id gives null; ids from 117 upward throw.
        if (index < 0) {
            return null;
        }

        return stringCache[index];
    }

    public static final String getLabel(int index) {
        // Labels start at id 12.
        return stringCache[12 + index];
    }

    // Records the file offset of every string entry in the language file
    public static final void readOffsets() {
        try {
            DataInputStream stream;

            stream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/"
                            + getCurrentLanguage()));

            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();

            int stringCount;
            int currentOffset;

            currentOffset = 5;

            stringCount = stream.readUnsignedShort();

            for (int i = 0; i < stringCount; i++) {
                int index = stream.readUnsignedShort();
                int stringLength;

                // stringOffsets holds the offset of each entry's length field. The header is 3 bytes
                // plus a 2-byte count, so the first entry starts at 5; each entry is a 2-byte id,
                // a 2-byte length and the bytes. For a first entry of length 10, the slot is 7 and
                // the next entry starts at 19. A slot of 0 therefore means the id does not occur
                // in the file.
                stringOffsets[index] = (currentOffset += 2);

                stringLength = stream.readUnsignedShort();
                stream.skipBytes(stringLength);

                int structSize;
                structSize = 2 + stringLength;
                currentOffset += structSize;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    public static final int countMissingStrings() {
        int missingCount = 0;

        for (int index = 0; index < 117; index++) {
            // Strings the mask disables are dropped. The count covers enabled strings that are not
            // yet loaded and are present in the file.
            if ((getTableCell(5, index, 0) & flagMask) != 0) {
                if ((stringCache[index]) == null && stringOffsets[index] != 0) {
                    missingCount++;
                }
            } else {
                stringCache[index] = null;
            }
        }

        return missingCount;
    }

    public static final void openLanguageFile() {
        if (loadStream == null) {
            loadStream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream("/" + getCurrentLanguage()));
            // streamPosition 0 matches a freshly opened stream. loadIndex -1 lets advanceIndex land on
            // the first eligible id.
            streamPosition = 0;
            loadIndex = -1;
            advanceIndex();
        }
    }

    // Loads at most one missing string per call
    public static final boolean loadNextString() {
        int stringLength;
        boolean isLoaded;

        isLoaded = false;

        while (loadIndex < 117 && !isLoaded) {
            try {
                // The skip is relative to streamPosition, the position reached after the previous
                // entry, so slots have to be reached in increasing file-offset order.
                loadStream.skipBytes(stringOffsets[loadIndex] - streamPosition);

                stringLength = loadStream.readUnsignedShort();

                if (stringCache[loadIndex] == null) {
                    stringCache[loadIndex] = loadStream.readUTF();
                    loadSteps[1]++;

                    isLoaded = true;
                } else {
                    loadStream.skipBytes(stringLength);
                }

                // This uses the outer length, so the tracked position lands on the next entry
                // whether the text was read or skipped.
                streamPosition = stringOffsets[loadIndex] + 2 + stringLength;

                advanceIndex();
            } catch (Exception e) {
            }
        }

        // The stream is closed and nulled, so the next openLanguageFile starts a fresh pass.
        if (loadIndex == 117) {
            try {
                loadStream.close();
            } catch (Exception e) {
            }
            loadStream = null;
            return true;
        }

        return false;
    }

    public static final void runCheck() {
        // Calling again while a result is shown clears it instead of rerunning the check.
        if (checkResult != null) {
            checkResult = null;
            markDirty(true);
        } else {
            StringBuffer buf;

            DataInputStream stream;

            // The mask is restored afterwards, and countMissingStrings then drops the strings outside it
            // again.
            int lastFlagMask = flagMask;

            // Load every string regardless of the current mask
            flagMask = -1;
            countMissingStrings();
            openLanguageFile();

            while (!loadNextString()) {
            }

            buf = new StringBuffer();

            try {
                stream = new DataInputStream(
                        midlet.getClass().getResourceAsStream("/$check"));

                short id;

                // Each entry is a 2-byte id, width, height, a font byte and two flags, 9 bytes in
                // all; an id of -1 ends the list.
                while ((id = stream.readShort()) != -1) {
                    int width = stream.readUnsignedShort();
                    int height = stream.readUnsignedShort();
                    int fontId = stream.readUnsignedByte();
                    boolean wrapCheck = stream.readBoolean();
                    boolean wrapWidthCheck = stream.readBoolean();

                    int result = 0;
                    String str;

                    if ((str = getString(id)) != null
                            && (result = evaluateItem(str, width, height, fontId, wrapCheck,
                            wrapWidthCheck)) != 0) {
                        if (buf.length() != 0) {
                            buf.append(", ");
                        }
                        buf.append(id);
                        buf.append(':');
                        buf.append(result);
                    }
                }

                stream.close();

                System.gc();

                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }

            flagMask = lastFlagMask;

            countMissingStrings();
            openLanguageFile();

            while (!loadNextString()) {
            }

            // An empty result means every item passed; failures read as "id:code, id:code".
            checkResult = buf.toString();
        }
    }

    public static final void drawCheckResult(
            Graphics g, int width, int height) {
        if (checkResult != null) {
            // Shows the list on a red top half when something failed, a green top half when all
            // passed, and nothing when no check has run.
            if (checkResult.length() > 0) {
                g.setColor(0xFF0000);
                fillRectangle(g, 0, 0, width, height / 2);
                g.setColor(0xEEEEEE);
                g.drawString(checkResult, 0, 0, 0);
            } else {
                g.setColor(0x00FF00);
                fillRectangle(g, 0, 0, width, height / 2);
            }
        }
    }

    // Moves to the next string that is enabled by the mask and present in the file
    private static void advanceIndex() {
        while (++loadIndex < 117
                && (0 == ((getTableCell(5, loadIndex, 0) & flagMask)) || stringOffsets[loadIndex] == 0)) {
        }
    }

    private static final int evaluateItem(
            String str, int width, int height, int fontId, boolean wrapCheck,
            boolean wrapWidthCheck) {
        boolean isBitmapFont;

        isBitmapFont = (getFontType(fontId) == 1);

        if (isBitmapFont && hasUnknownGlyph(str, fontId)) {
            return RESULT_DOUBLE;
        }

        int descent;
        descent = getLineHeight(fontId);

        if (wrapCheck) {
            if (fitsWithin(str, width, fontId)) {
                if (layoutLines(width, height, str, fontId, fontId) > height) {
                    return RESULT_FAIL;
                }
                return 0;
            }
            return RESULT_MISMATCH;
        }

        if (wrapWidthCheck) {
            if (fitsWithin(str, width, fontId)) {
                if (descent > height) {
                    return RESULT_FAIL;
                }
                return 0;
            }
            return RESULT_MISMATCH;
        }

        int lineHeight = isBitmapFont ? getFontXOffset(fontId) : descent;

        if (textWidth(fontId, str) <= width && lineHeight <= height) {
            return 0;
        }

        return RESULT_FAIL;
    }

    // True if every line break falls after a space, '-', '_' or '|'
    private static final boolean fitsWithin(
            String toRender, int width, int fontId) {
        int pos;
        int length;

        int lineLength;

        char last;

        length = toRender.length();
        pos = 0;

        while (pos < length && (lineLength = measureLineBreak(fontId, width, toRender, pos)) != 0
                && (pos += lineLength) < length) {
            if ((last = toRender.charAt(pos - 1)) != ' ' && last != '-'
                    && last != '_' && last != '|') {
                return false;
            }
        }

        return true;
    }

    public static final String unescapeUnicode(String str) {
        StringBuffer buf;
        int lastIndex, next;

        buf = new StringBuffer();

        if (str != null) {

            next = str.indexOf("\\u");
            // -2 marks that no escape was found, so the input is copied unchanged. Otherwise text
            // resumes 6 characters after each escape, past the backslash, the 'u' and four hex
            // digits.
            lastIndex = -2;

            int strLen = str.length();
            while (next < strLen && next >= 0) {
                if (next > 0) {
                    buf.append(str.substring(lastIndex >= 0 ? lastIndex + 6 : 0,
                            next));
                }
                buf.append(hexToChar(str.substring(next + 2, next + 6)));

                lastIndex = next;
                next = str.indexOf("\\u", next + 1);
            }

            if (lastIndex >= 0) {
                buf.append(str.substring(lastIndex + 6));
            } else if (lastIndex == -2) {
                buf.append(str);
            }
        }

        return buf.toString();
    }

    public static final String hexToChar(String hex) {
        return String.valueOf((char) (Integer.parseInt(hex.trim(), 16)));
    }

    public static final int abs(int x) {
        if (x < 0) {
            return -x;
        }
        return x;
    }

    public static final int max(int a, int b) {
        return (a > b ? a : b);
    }

    public static final int min(int a, int b) {
        return (a < b ? a : b);
    }

    public static final int clamp(int x, int min, int max) {
        if (x < min) {
            return min;
        }
        if (x > max) {
            return max;
        }
        return x;
    }

    public static final int cosScaled(int deg, int amp) {
        return sinScaled(deg + 90, amp);
    }

    // sinTable holds a quarter wave in 16.16 fixed point
    public static final int sinScaled(int deg, int amp) {
        // Java's % keeps the sign, so -30 stays -30 and is moved to 330, which reads sinTable[30]
        // negated. With sinTable[30] = 32768 and amp 100, the result is -50.
        deg %= 360;

        if (deg < 0) {
            deg += 360;
        }

        switch (deg / 90) {
            case 0:
                return (int) (((long) sinTable[deg] * amp) >> 16);
            case 1:
                return (int) (((long) sinTable[180 - deg] * amp) >> 16);
            case 2:
                return (int) (((long) -sinTable[deg - 180] * amp) >> 16);
            case 3:
                return (int) (((long) -sinTable[360 - deg] * amp) >> 16);
        }
        return 0;
    }

    public static final int randomBelow(int bound) {
        // bound must be positive; 0 throws ArithmeticException.
        return abs(Stopwatch.nextRandomInt()) % bound;
    }

    public static final int writeDigits(
            char[] text, int value) {
        int digitCount;

        digitCount = 0;

        // Digits are filled from the right with zero padding, and digits that do not fit are
        // dropped. For a 4-char array and 42 this writes "0042" and returns 2; for 0 it returns 1.
        for (int i = text.length - 1; i >= 0; i--) {
            if (value > 0) {
                digitCount++;
            }

            text[i] = (char) ('0' + (value % 10));
            value /= 10;
        }

        return max(1, digitCount);
    }

    public static final void replacePlaceholder(
            StringBuffer buf, int param, String value) {
        int next, j;
        int accum;
        accum = next = 0;

        char digit;

        for (int i = 0; i < buf.length(); i++) {
            if (buf.charAt(i) == '{') {
                accum = 0;
                next = i + 1;

                // At most three characters after '{' are examined, so only ids of up to two digits
                // followed by '}' are replaced, as in "{3}" or "{12}".
                for (j = next; j < i + 4 && j < buf.length(); j++) {
                    // The char cast wraps characters below '0' to large values, so only the < 10
                    // test rejects non-digits.
                    if ((digit = (char) (buf.charAt(j) - '0')) >= 0
                            && digit < 10) {
                        accum = accum * 10 + digit;
                    } else {
                        // 'M' is '}' minus '0', the closing brace
                        if ('M' == digit && accum == param) {
                            buf.delete(i, j + 1);
                            buf.insert(i, value);

                            // Skips past the inserted text, so placeholders inside value are not
                            // expanded.
                            i += value.length() - 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    public static final String splitField(
            String string, int fieldNumber, char delimiter) {
        int next;
        int length;

        length = string.length();

        for (int i = 0; i < length; ) {
            if ((next = string.indexOf(delimiter, i)) == -1) {
                next = length;
            }

            if (fieldNumber == 0) {
                return string.substring(i, next);
            }

            fieldNumber = fieldNumber - 1;
            i = next + 1;
        }

        return null;
    }

    public static final int bitCount(int mask) {
        int counter, b;
        b = 1;

        counter = 0;
        // b reaches 0 after 32 shifts, so the sign bit is counted too.
        while (b != 0) {
            if ((mask & b) != 0) {
                counter++;
            }
            b <<= 1;
        }

        return counter;
    }

    public static final int dirX(int arrows) {
        // Bit 2 adds 1 and bit 8 subtracts 1; with both set they cancel to 0.
        return ((arrows & 2) == 0 ? 0 : 1)
                + ((arrows & 8) == 0 ? 0 : -1);
    }

    public static final int dirY(int arrows) {
        // Bit 4 adds 1 and bit 1 subtracts 1; with both set they cancel to 0.
        return ((arrows & 4) == 0 ? 0 : 1)
                + ((arrows & 1) == 0 ? 0 : -1);
    }

    public static final boolean requestLoad(int mask) {
        return beginTask(mask, -1, -1);
    }

    public static final int getMask() {
        return flagMask;
    }

    public static final void requestReload() {
        dirtyFlag = true;
    }


    public static final int readResource(String name) {
        DataInputStream stream;

        int read = 0;

        try {
            stream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream(name));
            // A single read may return fewer bytes than packedData holds. It returns 0 when the
            // resource cannot be opened and -1 at end of stream.
            read = stream.read(packedData);
            stream.close();
        } catch (Exception e) {
        }

        return read;
    }

    public static void waitUntilReady() {
        do {
            synchronized (lock) {
                if (isThreadStale(2)) {
                    return;
                }

                // Each pass holds lock for one blocking step; finished tells beginTask that the
                // load completed.
                if (stepLoad(pendingMask, pendingFirstId, pendingLastId, true, false)) {
                    finished = true;

                    break;
                }
            }
        } while (true);
    }

    public static final int readFullyInto(
            DataInputStream stream, byte[] buffer, int offset, int length)
            throws Exception {
        stream.readFully(buffer, offset, length);
        return length;
    }

    private static final boolean beginTask(int mask, int firstId, int lastId) {
        // The first call stores the request and starts the loader thread. Later calls return true
        // once, when the thread is free and finished is set, which also clears busy for the next
        // request.
        if (!busy) {
            busy = true;
            finished = false;

            pendingMask = mask;
            pendingFirstId = firstId;
            pendingLastId = lastId;

            loadSteps[0] = 1;
            loadSteps[1] = 0;
        } else {
            // If the thread is free but the load has not finished, this falls through and starts
            // the thread again.
            if (isThreadFree(2)) {
                if (finished) {
                    busy = false;
                    return true;
                }
            } else {
                return false;
            }
        }

        startThreadWithPriority(2, 10);

        return false;
    }

    private static final boolean stepLoad(
            int mask, int firstId, int lastId, boolean blocking, boolean doGc) {
        if (isPaused()) {
            loadSteps[0] = 1;
            loadSteps[1] = 0;

            return false;
        }

        long now;
        now = Stopwatch.systemTimeMillis();

        if (!loadStarted) {
            startTime = now;
            int pending;

            flagsReady = (pending = addFlagBits(mask)) == 0;

            if (!flagsReady) {
                loadSteps[0] = pending;
                loadSteps[1] = 0;
            }

            loadStarted = true;
        }

        int stringsToLoad, imagesToLoad, clipsToLoad;

        // A request matching the current mask, firstForcedRecord and lastForcedRecord continues loading. Any change, or
        // a pending requestReload, falls through and recounts the work.
        if (!dirtyFlag && mask == flagMask && firstId == firstForcedRecord && lastId == lastForcedRecord) {
            if (!stringsReady || !imagesReady || !clipsReady || !flagsReady) {
                int frameBudget = frameMillis;

                // Keep loading for up to one frame's time budget
                while (performNextStep() && blocking
                        && (Stopwatch.systemTimeMillis() - now < frameBudget)) {
                }

                return false;
            } else {
                // Show the finished state for at least one second
                if (now - startTime < 1000) {
                    return false;
                }

                // Re-arms the first-pass setup, so the next request records a new start time and
                // flag count.
                loadStarted = false;

                return true;
            }
        }

        dirtyFlag = false;

        flagMask = mask;
        firstForcedRecord = firstId;
        lastForcedRecord = lastId;

        if (flagsReady) {
            loadSteps[0] = 0;
            loadSteps[1] = 0;
        }

        imagesReady = (imagesToLoad = countMissingImages()) == 0;

        clipsReady = (clipsToLoad = countAudioSlots()) == 0;
        stringsReady = (stringsToLoad = countMissingStrings()) == 0;

        // loadSteps[0] is the total work and loadSteps[1] the work done; loadNextString advances
        // the second.
        loadSteps[0] += imagesToLoad + clipsToLoad + stringsToLoad;

        if (doGc) {
            System.gc();
        }

        return false;
    }

    private static boolean performNextStep() {
        // Phases run in a fixed order: images, audio, strings, then flags. Each call does one unit
        // of the first unfinished phase and returns false only when all are done.
        if (!imagesReady) {
            imagesReady = finishLoading();

            return true;
        } else if (!clipsReady) {
            openAudioStream();

            clipsReady = loadNextClip();

            return true;
        } else if (!stringsReady) {
            openLanguageFile();
            stringsReady = loadNextString();

            return true;
        } else if (!flagsReady) {
            flagsReady = midlet.processFlags();

            return true;
        }

        return false;
    }

    public static final void drawRecord(Graphics g, int id, int x, int y) {
        drawRecordAt(g, id, x, y, 0);
    }

    public static final void drawRecordAt(Graphics g, int id, int x, int y, int anchor) {
        drawSprite(g, id, spriteRecords[id], x, y, anchor);
    }

    public static final boolean hasRecord(int index) {
        if (spriteRecords[index] != null) {
            return true;
        }

        return false;
    }

    /**
     * Header bytes 6 and 7 are read as unsigned values 0 to 255.
     */
    public static final int getRecordWidth(int index) {
        return (spriteRecords[index][6] & 0xFF);
    }

    public static final int getRecordHeight(int index) {
        return (spriteRecords[index][7] & 0xFF);
    }

    public static final Image getImage(int id, int frame) {
        return images[readOffset(id, frame)];
    }

    /**
     * *****************************************************************************
     *
     * IMAGES
     *
     ****************************************************************************
     */

    public static final void loadOutfits() {
        try {
            DataInputStream fs;
            InputStream source;
            int size, frameCount;
            byte[] bytes;

            source = midlet.getClass().getResourceAsStream("/outfits");
            fs = new DataInputStream(source);

            fs.skipBytes(3);

            imageTotal = fs.readUnsignedShort();

            frameData = new byte[imageTotal][];
            imageNeeded = new byte[imageTotal];
            images = new Image[imageTotal];

            byte[] head;

            for (int i = 0; i < imageTotal; i++) {
                head = new byte[6];

                // Each frame entry is 6 bytes. Bytes 2 to 4 come from the file here; bytes 0, 1
                // and 5 are filled from the owning record's header below.
                readFullyInto(fs, head, 2, 3);
                frameData[i] = head;
            }

            int recordCount = fs.readUnsignedShort();

            byte[] entryData, frameIds;
            int num;

            for (int i = 0; i < recordCount; i++) {
                bytes = new byte[9];
                readFullyInto(fs, bytes, 0, 9);
                num = fs.readByte();
                entryData = new byte[num * 4];

                readFullyInto(fs, entryData, 0, num * 4);

                size = fs.readUnsignedShort();
                frameIds = new byte[size * 2];
                readFullyInto(fs, frameIds, 0, size * 2);

                // Record layout: 9 header bytes, count, count * 4 bytes,
                // 2-byte size, size * 2 bytes
                head = new byte[10 + num * 4 + 2 + size * 2];
                spriteRecords[i] = head;

                System.arraycopy(bytes, 0, head, 0, 9);

                head[9] = (byte) num;

                System.arraycopy(entryData, 0, head, 10, num * 4);

                // The size is stored high byte first after the count block. With num 2 and size 3,
                // the record is 10 + 8 + 2 + 6 = 26 bytes.
                head[10 + (num * 4)] = (byte) (size >> 8);
                head[10 + (num * 4) + 1] = (byte) size;

                System.arraycopy(frameIds, 0, head, 10 + (num * 4) + 2, size * 2);

                // Copy shared header values to every frame of the record
                frameCount = readFirstOffset(i);

                for (int j = 0; j < frameCount; j++) {
                    int frame = readOffset(i, j);
                    frameData[frame][0] = bytes[0];
                    frameData[frame][1] = bytes[1];

                    frameData[frame][5] = bytes[8];
                }
            }

            frameCount = fs.readUnsignedShort();
            palettes = new byte[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                // Each extra record is a count of 3-byte entries.
                size = fs.readUnsignedShort() * 3;
                bytes = new byte[size];
                readFullyInto(fs, bytes, 0, size);

                palettes[i] = bytes;
            }

            fs.close();
        } catch (Exception e) {
        }
    }

    public static final int countMissingImages() {
        // Mark needed image ids
        int missingImages;
        missingImages = 0;

        for (int i = 0; i < imageTotal; i++) {
            // Flags are rebuilt from scratch, and images that no visible row uses are released.
            imageNeeded[i] = 0;
        }

        for (int row = 0; row < 33; row++) {
            if (isVisibleTile(row)) {
                int groupSize = readFirstOffset(row);

                for (int column = 0; column < groupSize; column++) {
                    imageNeeded[readOffset(row, column)] = 1;
                }
            }
        }

        for (int i = 0; i < imageTotal; i++) {
            if (imageNeeded[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                missingImages++;
            }
        }

        // loadIndex is a cursor shared with the string loader. The image pass starts from 0 here
        // and openLanguageFile resets it to -1 for strings, so the phases must run one at a time, as
        // performNextStep does.
        loadIndex = 0;
        headerRead = true;

        return missingImages;
    }

    public static final boolean finishLoading() {
        boolean hasImg;
        hasImg = false;

        while (loadIndex < imageTotal && !hasImg) {
            hasImg = loadNextImage();
        }

        if (loadIndex == imageTotal) {
            try {
                // loadStream is nulled so the next phase opens its own stream.
                loadStream.close();
            } catch (Exception e) {
            }
            loadStream = null;
            return true;
        }

        return false;
    }

	private static boolean loadNextImage()
	{
		boolean loaded = false;
		try
		{
			if (loadStream == null)
			{
				loadStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
				loadStream.skipBytes(5);
			}
			// Consecutive entries with the same width code share one pixel block in "/images".
			// When the code changes and the previous block is still unread (headerRead), it is
			// skipped by its width times height size so the stream stays aligned.
			final int widthCode = readWidthCode(loadIndex);
			if ((loadIndex != 0) && (widthCode != readWidthCode(loadIndex - 1)))
			{
				bufferFilled = false;
				if (headerRead)
				{
					int size = readImageSize();
					loadStream.skipBytes(size);
				}
				headerRead = true;
			}
			boolean canBufferOnly = isSameImageRun(widthCode, loadIndex);
			if ((imageNeeded[loadIndex] == 1) && (images[loadIndex] == null))
			{
				headerRead = false;
				images[loadIndex] = loadImage(canBufferOnly);
				loaded = true;
			}
		}
		catch (Exception e)
		{}
		// The index advances even when an exception is swallowed, so one bad entry cannot stall
		// loading. The stream is read strictly in entry order.
		loadIndex++;
		return loaded;
	}

	private static boolean isVisibleTile(int index)
	{
		// A tile is visible if field 0 of its row in table 6 has a flagMask bit, or if its index
		// lies in firstForcedRecord..lastForcedRecord.
		if (hasRecord(index) && (((getTableCell(6, index, 0) & flagMask) != 0) || (firstForcedRecord <= index && index <= lastForcedRecord)))
			return true;
		return false;
	}

	/**
	 * True when pixelData still holds this run's pixels and an earlier entry of the same run was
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

	private static int readWidthCode(int index)
	{
		final byte[] data = frameData[index];
		// Bytes 3 and 4 are big-endian unsigned: 0x01, 0x2C gives 300.
		return (data[3] & 0xFF) << 8 | data[4] & 0xFF;
	}

	private static int readFirstOffset(int index)
	{
		final byte[] data = spriteRecords[index];
		// Byte 9 counts 4-byte entries from offset 10, and the offset table follows them. With 2
		// entries the first offset is at 18, and readOffset(i) reads at 20 + 2i.
		int off = 10 + (data[9] & 0xFF) * 4;
		return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
	}

	private static int readOffset(int index, int i)
	{
		final byte[] data = spriteRecords[index];
		int off = 10 + (data[9] & 0xFF) * 4 + 2 + i * 2;
		return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
	}

	private static int readImageSize() throws Exception
	{
		imageWidth = loadStream.readUnsignedShort();
		imageHeight = loadStream.readUnsignedShort();
		return imageWidth * imageHeight;
	}

	private static Image loadImage(boolean bufferOnly) throws Exception
	{
		Image image = null;
		image = decodeImage(bufferOnly);
		loadSteps[1]++;
		return image;
	}

	private static final Image decodeImage(boolean bufferOnly) throws Exception
	{
		Image img = null;
		final byte[] data = frameData[loadIndex];
		final int paletteIndex = (data[0] & 0xFF) << 8
			| data[1] & 0xFF;
		final int transform = data[2] & 0xFF;
		if (!bufferOnly)
		{
			imageWidth = loadStream.readUnsignedShort();
			imageHeight = loadStream.readUnsignedShort();
			pixelData = new byte[imageWidth * imageHeight];
			bufferFilled = true;
			readFullyInto(loadStream, pixelData, 0, imageWidth * imageHeight);
		}
		final byte[] extra = palettes[paletteIndex];
		int flag;
		// A nonzero byte 5 yields no image. Bytes 0 and 1 select the palettes entry.
		if (((flag = data[5] & 0xFF) > 0))
			img = null;
		else
		{
			int size = encodePng(AppTHQsnoc.packedData, pixelData, imageWidth, imageHeight, extra, transform);
			img = createImageFromBytes(AppTHQsnoc.packedData, size);
		}
		return img;
	}

	private static final void drawSprite(Graphics g, int id, byte[] data, int x, int y, int frame)
	{
		x += data[4];
		y += data[5];
		final int clipW = data[6] & 0xFF;
		final int clipH = data[7] & 0xFF;
		final byte refPoint = data[2];
		final int nFrames = (data[9] & 0xFF);
		final int layer;
		if ((layer = (data[8] & 0xFF)) > 0)
		{
			drawLayer(layer, g, x, y, clipW, clipH, frame);
			return;
		}
		final byte delayByte = data[3];
		// A set high bit scales the delay by 10: 0x83 gives 30 ticks and 0x03 gives 3. When
		// nFrames is above 0, the delay must be nonzero or the division below fails.
		final int nFrameDelay = ((delayByte & 0x80) != 0) ? ((delayByte & 0x7F) * 10) : (delayByte & 0x7F);
		int nFrame = frame;
		byte transform = 0;
		if (nFrames > 0)
		{
			// Frame entries are four bytes from offset 10: image index, transform, dx, dy. For
			// example, frame 25, delay 10 and 2 frames give 25 / 10 % 2 = 0, so the entry at
			// offset 10 is used.
			final int entry = 10 + frame / nFrameDelay % nFrames * 4;
			transform = data[1 + entry];
			x += data[2 + entry];
			y += data[3 + entry];
			nFrame = data[0 + entry];
		}
		boolean tiled = true;
		Image img = null;
		int imgWidth = 0;
		int imgHeight = 0;
		// a base image smaller than the clip box is tiled across it
		if (data.length <= 10 + nFrames * 4 + 2 + 3)
		{
			// Only short records are tested for tiling. An image that fits the clip box in either
			// orientation is drawn once.
			imgWidth = (img = getImage(id, 0)).getWidth();
			imgHeight = img.getHeight();
			if (clipW == 0 || clipH == 0 || (imgWidth <= clipW && imgHeight <= clipH)
				|| (imgHeight <= clipW && imgWidth <= clipH))
				tiled = false;
		}
		else
			tiled = false;
		if (!tiled)
		{
			final Image frameImage = getImage(id, nFrame);
			if (transform == 0)
				g.drawImage(frameImage, x, y, refPoint);
			else
				drawImage(g, frameImage, x, y, refPoint, transform);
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
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public static final int drawStringAt(int logFont, String s, int x, int y, int anchor)
	{
		return drawTextString(logFont, graphics, s, x, y, anchor);
	}

	public static final int drawTextObject(int logFont, Graphics g, Object str, int offset, int len, int x, int y, int anchor)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return drawTextInternal(logFont, g, str, offset, len, x, y, anchor);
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

	public static final int charSpacing(int logFont, char ch)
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

	public static final int getLineHeight(int logFont)
	{
		final byte type = fontData[logFont][0];
		if (type == 1)
			return bitmapLineHeight(logFont);
		return 0;
	}

	/**
	 * Returns true as soon as a character has no glyph (index -2), so true means the text holds an
	 * unknown character. '{', '}', '|' and '_' are not checked.
	 */
	public static final boolean hasUnknownGlyph(String text, int font)
	{
		final int len = text.length();
		for (int i = 0; i < len; i++)
		{
			final char ch = text.charAt(i);
			if (ch != 123 && ch != 125 && ch != 124 && ch != 95)
			{
				final int idx = glyphIndex(font, ch);
				if (idx == -2)
					return true;
			}
		}
		return false;
	}

	public static final int getFontType(int logFont)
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
				systemFonts[i] = Font.getFont(b & 96, b & 7, b & 24);
			}
		}
	}

	private static final int drawTextInternal(int logFont, Graphics g, Object str, int start, int len, int x, int y, int anchor)
	{
		if (len == 0)
			return 0;
		final byte[] logMetrics = fontData[logFont];
		final boolean isString = str instanceof String;
		y += logMetrics[3];
		final byte glyphRecord = logMetrics[7];
		final byte shadowRecord = logMetrics[9];
		final boolean hasShadow = logMetrics[8] != 0;
		final int leading = bitmapLineHeight(logFont);
		final int glyphWidth = getRecordWidth(glyphRecord);
		final int shadowOffsetY = logMetrics[6];
		if ((anchor & 8) > 0)
			x -= measureTextInternal(logFont, str, start, len);
		else if ((anchor & 1) > 0)
			x -= measureTextInternal(logFont, str, start, len) / 2;
		if ((anchor & 32) > 0)
			y -= leading;
		else if ((anchor & 2) > 0)
			y -= leading / 2;
		else if ((anchor & 64) > 0)
			y -= (leading - logMetrics[4]);
		final int startX = x;
		int bearing = 0;
		for (int i = start; i < start + len; i++)
		{
			final int charX = x + bearing;
			char ch = 0;
			if (isString)
				ch = ((String) str).charAt(i);
			else
				ch = ((char[]) str)[i];
			final int idx = glyphIndex(logFont, ch);
			bearing = glyphBearing(logMetrics, ch);
			// A missing glyph is drawn as a red box so it shows on screen; index -1 only advances
			// the pen.
			if (idx == -2)
			{
				g.setColor(0xFF0000);
				fillRectangle(g, charX, y, glyphWidth, leading);
			}
			else if (idx != -1)
			{
				drawRecordAt(g, glyphRecord, charX, y, idx);
				if (hasShadow)
				{
					final int shadowIdx;
					if ((shadowIdx = glyphExtra(logFont, ch)) != -1)
						drawRecordAt(g, shadowRecord, charX, y + shadowOffsetY, shadowIdx);
				}
			}
			x = charX + glyphAdvance(logMetrics, ch);
			if (idx == -1 && i == start + len - 1)
				x += bearing;
		}
		return len == 0 ? 0 : x - startX;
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
				   - logMetrics[1] + getRecordWidth(logMetrics[7]);
		return getRecordWidth(logMetrics[7]);
	}

	private static final int glyphBearing(byte[] logMetrics, char ch)
	{
		if ((ch < 33 || ch > 339))
			return logMetrics[2] < 0 ? getRecordWidth(logMetrics[7]) : logMetrics[2];
		return logMetrics[1] - getRecordWidth(logMetrics[7]);
	}

	private static final int measureTextInternal(int logFont, Object str, int start, int len)
	{
		final byte[] logMetrics = fontData[logFont];
		if (len == 0)
			return 0;
		String text = null;
		char[] chars = null;
		if (str instanceof String)
			text = (String) str;
		else
			chars = (char[]) str;
		int width = 0;
		char ch = 0;
		for (int i = len - 1; i >= 0; i--)
		{
			if (text != null)
				ch = text.charAt(start + i);
			else
				ch = chars[start + i];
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
				width += glyphAdvance(logMetrics, ch);
				// Bearing is added between characters but not after the last one.
				if (i < len - 1)
					width += glyphBearing(logMetrics, ch);
			}
		}
		return width;
	}

	public static final int getFontXOffset(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordHeight(logMetrics[7]) - logMetrics[6];
	}

	private static final int bitmapLineHeight(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordHeight(logMetrics[7]) + logMetrics[3] + logMetrics[4];
	}

	private static final int getFontBaseline(int logFont)
	{
		final byte[] logMetrics = fontData[logFont];
		return getRecordHeight(logMetrics[7]) + logMetrics[3] + fontData[logFont][5];
	}

	public static final void buildFontCharset()
	{
		charsetFont++;
		// Only font 0 is ever shown. Calling again past it sets -1 and hides the charset, so
		// '#'-code 872 toggles the display.
		if (charsetFont >= 1)
		{
			charsetFont = -1;
			statusText = null;
			markDirty(true);
			return;
		}
		if (fontData[charsetFont][0] != 1)
		{
			buildFontCharset();
			return;
		}
		if ((getImage(fontData[charsetFont][7], 0) != null
				&& getImage(fontData[charsetFont][9], 0) != null))
		{
			final StringBuffer s = new StringBuffer();
			char ch;
			for (ch = 33; ch <= 339; ch++)
			{
				int idx;
				if ((idx = glyphIndex(charsetFont, ch)) != -1 && idx != -2)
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
			drawWrappedText(g, 0, 0, w, h, statusText, charsetFont, charsetFont, 6);
		}
	}

	public static final int getDirectionKeys()
	{
		return getDirectionMaskDefault();
	}

	/**
	 * keyCode must lie in -63..63, since a long shift uses only the low six bits of the count.
	 */
	public static final boolean isHeldKey(int keyCode)
	{
		if (keyCode >= 0)
			return (heldKeys & (1L << keyCode)) > 0;
		return (heldNegativeKeys & (1L << -keyCode)) > 0;
	}

	public static final boolean isPressedKey(int action)
	{
		return (pressedActions & (1L << action)) > 0;
	}

	public static final void clearPressed()
	{
		pressedActions = 0;
	}

	public static final void clearHeld()
	{
		heldNegativeKeys = heldKeys = 0;
	}

	public static final int getLastKeyCode()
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

	public static final int keyRepeatValue(int seenTick, int range)
	{
		final int now = getClockValue();
		final int lastPress = getLastKeyTick();
		final int lastRelease = getLastReleaseTick();
		return (seenTick == lastPress) ? ((lastPress < lastRelease
									|| now - lastPress < range) ? -lastPress
								   : lastPress) : lastPress;
	}

	/**
	 * Applies releases queued by onKeyReleased. Call it once per frame, after the frame has read
	 * the key state.
	 */
	public static final void applyQueuedReleases()
	{
		pressedActions &= ~queuedActionReleases;
		queuedActionReleases = 0;
		heldKeys &= ~queuedKeyReleases;
		queuedKeyReleases = 0;
		heldNegativeKeys &= ~queuedNegativeKeyReleases;
		queuedNegativeKeyReleases = 0;
	}

	public static final void onKeyPressed(int keyCode)
	{
		synchronized (lock)
		{
			pressFrame = animFrame;
			if (keyCode == 0)
				return;
			lastKey = keyCode;
			lastKeyTick = getClockValue();
			// Codes 0..63 keep their bit in heldKeys and codes -1..-63 keep bit -code in
			// heldNegativeKeys; codes outside that range set no held bit.
			if (keyCode >= 0 && keyCode <= 63)
			{
				heldKeys |= 1L << keyCode;
				// A new press cancels any queued release of the same key.
				queuedKeyReleases &= ~(1L << keyCode);
			}
			else if (keyCode < 0 && keyCode >= -63)
			{
				heldNegativeKeys |= 1L << -keyCode;
				queuedNegativeKeyReleases &= ~(1L << -keyCode);
			}
			if (isResumeMode())
				return;
			int action;
			// keyToAction's 8 is dropped here, so action bit 8 is set only for keys isSpecialKey
			// accepts. Action 0 means no action and sets no bit.
			if ((action = keyToAction(keyCode)) == 8)
				action = 0;
			if (isSpecialKey(keyCode))
				action = 8;
			if (action != 0)
			{
				pressedActions |= 1L << action;
				queuedActionReleases &= ~(1L << action);
			}
			parseKeyDigit(keyCode);
			if (firePendingKey())
				return;
			if (tryAdjustState())
				return;
			if (action != 0 && handleKey(action))
				return;
			dispatchAction(56);
		}
	}

	/**
	 * A release in the same animFrame as its press is only queued in queuedKeyReleases, queuedNegativeKeyReleases or
	 * queuedActionReleases, so a quick tap still reads as held for one frame; applyQueuedReleases applies the
	 * queued release.
	 */
	public static final void onKeyReleased(int keyCode)
	{
		synchronized (lock)
		{
			if (keyCode == 0)
				return;
			lastReleaseTick = getClockValue();
			if (animFrame > pressFrame)
			{
				if (keyCode >= 0 && keyCode <= 63)
					heldKeys &= ~(1L << keyCode);
				else if (keyCode < 0 && keyCode >= -63)
					heldNegativeKeys &= ~(1L << -keyCode);
			}
			else
			{
				if (keyCode >= 0 && keyCode <= 63)
					queuedKeyReleases |= 1L << keyCode;
				else if (keyCode < 0 && keyCode >= -63)
					queuedNegativeKeyReleases |= 1L << -keyCode;
			}
			int action;
			if ((action = keyToAction(keyCode)) == 8)
				action = 0;
			if (isSpecialKey(keyCode))
				action = 8;

			if (action != 0)
			{
				if (animFrame > pressFrame)
					pressedActions &= ~(1L << action);
				else
					queuedActionReleases |= 1L << action;
			}
		}
	}

	public static final int wrapIndex(int val, int count, boolean wrap, int step)
	{
		if (step != 0)
		{
			// Valid indices are 0..count-1. With val 4, count 5 and a step of +1, the result is 0
			// when wrapping and 4 otherwise. Keys are cleared so one press moves only once.
			val += step;
			count--;
			if (val < 0)
				val = wrap ? count : 0;
			if (val > count)
				val = wrap ? 0 : count;
			clearPressed();
			clearHeld();
		}
		return val;
	}

	public static final int stepIndex(int val, int count, boolean wrap)
	{
		return wrapIndex(val, count, wrap, dirY(getDirectionKeys()));
	}

	// maps a raw key code to its action bit
	public static final int keyToAction(int keyCode)
	{
		if (keyCode == 0)
			return 8;
		if (keyCode == -6)
			return 0;
		if (keyCode == -7)
			return 0;
		if (keyCode == 55)
			return 9;
		if (keyCode == 57)
			return 10;
		if (keyCode == 49)
			return 11;
		if (keyCode == 51)
			return 12;
		if (keyCode == -5)
			return 8;
		if (keyCode == -1)
			return 1;
		if (keyCode == -2)
			return 6;
		if (keyCode == -3)
			return 2;
		if (keyCode == -4)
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
			handleCheatCode(keyBuffer);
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
			// resetStoreDefaults.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			if (rs == null)
				resetStoreDefaults(name);
			else if (rs.getNumRecords() == 0)
				resetStoreDefaults(name);
			else
			{
				rs.getRecord(1, packedData, 0);
				readStore(name, packedData, 0);
				rs.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
			resetStoreDefaults(name);
		}
	}

	public static final void saveRecord(String name)
	{
		try
		{
			int off = 0;
			int size = writeStore(name, packedData, 0);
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

	public static final int getTableCell(int level, int row, int field)
	{
		// Rows are stored flat, with dbColumnCounts[level] fields each. With 4 fields, row 2 field 1
		// is index 9.
		return dbTables[level][dbColumnCounts[level] * row + field];
	}

	public static final int getTableRowCount(int level)
	{
		return dbTables[level].length / dbColumnCounts[level];
	}

	// Reads the packed integer tables from the "/db" resource.
	public static final void loadDatabase() {
		readResource("/db");
		// Bytes 0 to 2 are skipped; the table count sits at byte 3 and the first table starts at
		// byte 4.
		int pos = 3;
		final byte[] data = AppTHQsnoc.packedData;
		pos++;
		final byte tableCount = data[3];
		dbTables = new int[tableCount][];
		dbColumnCounts = new int[tableCount];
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
			dbTables[t] = table;
			dbColumnCounts[t] = columns;
		}
	}

	public static final Image loadImage(final String s) {
		try {
			return Image.createImage(s);
		} catch (Exception ex) {
			return null;
		}
	}

	public static final Image createImageFromBytes(final byte[] data, final int length) {
		return Image.createImage(data, 0, length);
	}

	public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor,
			final int transform) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	public static final void drawTiledImage(final Graphics graphics, final int x, final int y, final int tileWidth, final int tileHeight, final Image image, final int frame, final int transform) {
		// max keeps the column count at least 1 when the image is narrower than a cell, so the
		// modulo never divides by zero. Example: width 64, cell 16 gives 4 columns, and frame 6 is
		// drawn from x 32, row 1.
		final int max = max(tileWidth, image.getWidth());
		final int columns = max / tileWidth;
		graphics.drawRegion(image, frame % columns * tileWidth, frame / columns * tileHeight, tileWidth, tileHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void initTimer() {
		timer = new Timer();
	}

	public final void startTimerTask() {
		// A cancelled TimerTask cannot be scheduled again, so every start creates a new FrameTask.
		frameTask = new FrameTask();
		// frameMillis is used as both the delay and the period in milliseconds, so 60 gives a tick about
		// every 60 ms.
		timer.schedule(frameTask, frameMillis, frameMillis);
	}

	public final void stopTimerTask() {
		if (frameTask != null) {
			frameTask.cancel();
			frameTask = null;
		}
	}

	public final void cancelTimerTask() {
		if (frameTask != null) {
			frameTask.cancel();
			frameTask = null;
		}
	}

	public static void paintFrame(final Graphics graphics, final int width, final int height) {
		// While paused, the state is not advanced but the frame is still painted.
		if (!isGamePaused()) {
			tickClock();
			updateScreen();
			applyQueuedReleases();
		}
		// The clip is reset to the full area because earlier drawing may have narrowed it.
		setClipRect(graphics, 0, 0, width, height);
		paint(graphics);
		firePendingKey();
	}

	public final void setupCommands() {
		canvas.setCommandListener(this);
		// Type 4 is Command.OK. A press of this command is ignored in commandAction.
		blankCommand = new Command("  ", 4, 1);
	}

	public static boolean isResumeMode() {
		if (isGamePaused()) {
			return true;
		}
		return false;
	}

	public final void updateCommands() {
		synchronized (AppTHQsnoc.lock) {
			if (startCommand != null) {
				canvas.removeCommand(startCommand);
			}
			if (exitCommand != null) {
				canvas.removeCommand(exitCommand);
			}
			startCommand = null;
			exitCommand = null;
			if (isGamePaused()) {
				final String resumeLabel;
				resumeLabel = getResumeLabel();
				// The resume command is built once and reused, so its label keeps the language
				// active at the first pause.
				if (resumeCommand == null) {
					resumeCommand = new Command(resumeLabel, 4, 1);
				}
				canvas.addCommand(startCommand = resumeCommand);
			} else if (isSelectMode()) {
				final String selectLabel;
				selectLabel = getSelectLabel();
				final String exitLabel;
				exitLabel = getExitLabel();
				canvas.addCommand(startCommand = new Command(selectLabel, 4, 1));
				canvas.addCommand(exitCommand = new Command(exitLabel, 2, 1));
			} else {
				final String firstLabel;
				firstLabel = getLeftSoftKeyLabel();
				boolean hasFirst;
				if (hasFirst = (firstLabel != null)) {
					canvas.addCommand(startCommand = new Command(firstLabel, 4, 1));
				}
				final String secondLabel;
				secondLabel = getRightSoftKeyLabel();
				boolean hasSecond;
				if (hasSecond = (secondLabel != null)) {
					canvas.addCommand(exitCommand = new Command(secondLabel, 2, 1));
				}
				// With neither label, the blank command is added so the screen always carries at
				// least one command.
				if (!hasFirst && !hasSecond) {
					canvas.addCommand(startCommand = blankCommand);
				}
			}
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		synchronized (AppTHQsnoc.lock) {
			// Commands from any other screen are ignored.
			if (displayable != canvas) {
				return;
			}
			if (isGamePaused()) {
				if (command == resumeCommand) {
					resumeFromPause();
					updateCommands();
				}
			} else if (command == blankCommand) {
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

	public static int getLanguageIndex() {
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
		final int rowHeight = min(defaultFont.getHeight() + 2, 144 / ((languageCount == 0) ? 1 : languageCount));
		graphics.setFont(defaultFont);
		// Centers the list on y 72. Example: 5 rows of 16 start at 72 - 40 = 32.
		int y = 72 - languageCount * rowHeight / 2;
		for (int i = 0; i < languageCount; ++i) {
			final String languageName = getLanguageName(i);
			if (languageIndex == i) {
				graphics.setColor(4473924);
				fillRectangle(graphics, 0, y, 128, rowHeight);
				graphics.setColor(16777215);
			} else {
				graphics.setColor(4473924);
			}
			graphics.drawString(languageName, 64, y + 1, Graphics.HCENTER | Graphics.TOP);
			y += rowHeight;
		}
	}

	public final void reloadLanguage() {
		setLanguageIndex(languageIndex);
	}

	public static void setLanguageIndex(final int index) {
		// On the first selection no strings are cached yet. Later changes reread the offsets and
		// drop all 117 cached strings so they reload in the new language.
		final boolean firstSelection = currentLanguage == null;
		selectLanguage(index);
		saveRecord("snocla");
		if (!firstSelection) {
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

	private static String getLanguageName(final int index) {
		return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
				indexOfLanguage("en,de,es,fr,it", splitField(languageCodes, index, ',')), ',');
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
		if ((dirY = dirY(getDirectionKeys())) != 0) {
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
		AppTHQsnoc.languageCodes = s;
	}

	private static int indexOfLanguage(final String s, final String code) {
		final int countLanguageFields = countLanguageFields(s);
		for (int i = 0; i < countLanguageFields; ++i) {
			if (splitField(s, i, ',').equals(code)) {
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
		AppTHQsnoc.languageCount = countLanguageFields(languageCodes);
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
	public static void selectLanguage(final int index) {
		// Any negative index selects the last language, and any index at or past the count selects
		// the first.
		AppTHQsnoc.languageIndex = ((index < 0) ? languageCount - 1 : ((index >= languageCount) ? 0 : index));
		AppTHQsnoc.currentLanguage = splitField(languageCodes, AppTHQsnoc.languageIndex, ',');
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

	public static final void drawLine(final Graphics graphics, final int startX, final int startY, final int endX, final int endY) {
		graphics.drawLine(startX, startY, endX, endY);
	}

	public static final void fillRectangle(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void drawHorizontalLine(final Graphics graphics, final int startX, final int y, final int endX) {
		graphics.drawLine(startX, y, endX, y);
	}

	public static final void drawVerticalLine(final Graphics graphics, final int x, final int startY, final int endY) {
		graphics.drawLine(x, startY, x, endY);
	}

	// The low byte of the screen state marks an open popup, the next byte holds its slot.
	public static final PagedTextView getActivePopup() {
		final int state;
		if (((state = getTableCell(0, getCurrentScreen(), 2)) & 0xff) != 1) {
			return null;
		}
		return popups[state >> 8 & 0xff];
	}

	public static final PagedTextView getTitledPopup() {
		final PagedTextView popup = getActivePopup();
		// Bits 16 to 23 pick the text: 0 means the title text, n means string 78 + n. Only call
		// this while a popup is open, because a null popup would throw.
		final int textIndex = getTableCell(0, getCurrentScreen(), 2) >> 16 & 0xff;
		popup.setText(textIndex == 0 ? midlet.getScreenText() : getString(78 + textIndex));
		return popup;
	}

	public static final void storeSlot(final PagedTextView popup, final int slot, final long rect, final int bodyFont, final int headingFont, final int moreCommand) {
		popup.load(rect, bodyFont, headingFont, moreCommand);
		popups[slot] = popup;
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
			if ((length = lineLengths[line]) < 0) {
				return;
			}
			font = lineFont(font, text, pos, headingFont, bodyFont);
			final int lineHeight = getLineHeight(font);
			if (line == 0) {
				if ((anchor & 2) != 0) {
					// The bits are Graphics VCENTER (2) and BOTTOM (0x20). Example: height 100,
					// text 40, line 10 gives y += 50 - 20 + 5 = 35.
					y = y + height / 2 - textHeight / 2 + lineHeight / 2;
				} else if ((anchor & 0x20) != 0) {
					y = y + height - textHeight + lineHeight;
				}
			}
			drawTextLine(graphics, font, text, pos, length, -1, x, y, anchor, softHyphens, width);
			y += lineHeight;
			pos += length;
		}
	}

	// Fills lineLengths with line lengths and returns the total height, or more than maxHeight if 20 lines overflow.
	public static final int layoutLines(final int maxWidth, final int maxHeight, final String text, final int headingFont,
			final int bodyFont) {
		int totalHeight = 0;
		int pos = 0;
		int line = 0;
		int font = -1;
		final int length = text.length();
		while (line < 20 && pos < length && totalHeight < maxHeight) {
			font = lineFont(font, text, pos, headingFont, bodyFont);
			final int lineHeight = getLineHeight(font);
			lineLengths[line] = (short) measureLineBreak(font, maxWidth, text, pos);
			totalHeight += lineHeight;
			pos += lineLengths[line];
			line++;
		}
		// Hitting 20 lines reports an overflow even if the text ended exactly there. When it stops
		// on height with fewer lines, the returned total may still exceed maxHeight.
		if (line >= 20) {
			return maxHeight + 1;
		}
		// Unused entries are set to -1 as the terminator that drawWrappedText stops on.
		for (; line < 20; ++line) {
			lineLengths[line] = -1;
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
						if (++pos < length) {
							ch = text.charAt(pos);
						}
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

	public static final void drawTextLines(final Graphics graphics, final int x, int y, final String text, final int start,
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
			drawTextLine(graphics, font, text, pos, length, limit, x, y, anchor, softHyphens, getRectWidth(getViewRect()));
			y = y + getLineHeight(font);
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
				anchor = (anchor | Graphics.HCENTER) & ~(Graphics.LEFT | Graphics.RIGHT);
			} else {
				anchor = (anchor | Graphics.LEFT) & ~(Graphics.HCENTER | Graphics.RIGHT);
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
		if ((anchor & Graphics.HCENTER) != 0) {
			if (limit >= 0) {
				// With a character limit, the line is centered by the width of its full length, so
				// partly drawn text starts where the complete line will. HCENTER is then cleared,
				// because x is already the left edge.
				x = (width - measureText(font, text, start, fullLength)) / 2 + 2;
				anchor &= ~Graphics.HCENTER;
			} else {
				x = x + width / 2;
			}
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x = x + width;
		}
		int pos;
		int brace;
		for (pos = start; (brace = text.indexOf('{', pos)) >= 0 && brace < end; pos++) {
			x += drawTextObject(font, graphics, text, pos, brace - pos, x, y, anchor);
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
		drawTextObject(font, graphics, text, pos, end - pos, x, y, anchor);
		// text after a {r} tag is drawn right aligned
		if (end < start + length) {
			// The part after {r} is drawn with anchor 24 (TOP | RIGHT) from x 0, so the RIGHT
			// branch above moves it to x = width.
			drawTextLine(graphics, font, text, end, length + start - end, limit, 0, y, Graphics.TOP | Graphics.RIGHT, softHyphens, width);
		}
	}

  // finds the alignment tag ({l}, {c} or {i}) before the given position; a '|' ends the search
  private static final void scanStyle(String text, int position) {
    // Scans backwards from position inclusive, so position must be a valid index. A '|' or
    // reaching the start clears textStyle. The i > 1 test keeps charAt(i - 2) in range.
    for (int i = position; i >= 0; i--) {
      char c;
      if ((c = text.charAt(i)) == '|') {
        textStyle = '\0';
        return;
      }
      char tag;
      if (c == '}' && i > 1 && text.charAt(i - 2) == '{'
          && ((tag = text.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        textStyle = tag;
        return;
      }
    }
    textStyle = '\0';
  }

  public static PagedTextView newPagedView() {
    PagedTextView view;
    (view = new PagedTextView(0)).pageBreaks = true;
    return view;
  }

  // writes an 8-bit paletted PNG with a stored (uncompressed) zlib stream; returns the end offset
  public static final int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int orientation) {
    int reserved = 0;
    // Total bytes written is 93 + palette.length + rawSize, and out must hold them all. A 128x144
    // image with a 768-byte palette needs 19437. The return value equals this length because
    // writing starts at offset 0.
    boolean swap = (orientation & 3) == 1 || (orientation & 3) == 3;
    // Quarter turns 1 and 3 swap width and height. Pixels are still copied row by row with the
    // output width as stride, so they must already be laid out in output orientation.
    int outWidth = swap ? height : width;
    int outHeight = swap ? width : height;
    // signature, then IHDR
    int ihdrStart = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
    // After the IHDR type come width and height. The last word packs bit depth 8, colour type 3
    // (palette), compression 0 and filter 0. The zero byte after it is the interlace method.
    int pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, ihdrStart, 1229472850), outWidth), outHeight), 134414336);
    out[pos++] = 0;
    // PLTE
    int plteStart = writeInt(out, writeInt(out, pos, (int) crc32(out, ihdrStart, pos - ihdrStart)), palette.length);
    pos = writeInt(out, plteStart, 1347179589);
    // PNG expects RGB triples here, so palette.length should be a multiple of three.
    for (int k = 0; k < palette.length; k++) {
      out[pos++] = palette[k];
    }
    // tRNS: first palette entry transparent
    int trnsStart = writeInt(out, writeInt(out, pos, (int) crc32(out, plteStart, pos - plteStart)), 1);
    pos = writeInt(out, trnsStart, 1951551059);
    out[pos++] = 0;
    pos = writeInt(out, pos, (int) crc32(out, trnsStart, pos - trnsStart));
    byte[] rows = preparePixels(pixels);
    // Each row starts with one filter byte (0, no filtering). For example, 128x144 gives 128*144 +
    // 144 = 18576 bytes.
    int rawSize = outWidth * outHeight + outHeight;
    // IDAT
    int idatStart = writeInt(out, pos, 11 + rawSize);
    pos = writeInt(out, idatStart, 1229209940);
    out[pos++] = 120;
    out[pos++] = -38;
    // 1 marks a single final stored block. LEN and its complement NLEN follow little-endian, so
    // rawSize must not exceed 65535.
    out[pos++] = 1;
    out[pos++] = (byte) rawSize;
    out[pos++] = (byte) (rawSize >>> 8);
    out[pos++] = (byte) (rawSize ^ 0xff);
    out[pos++] = (byte) (rawSize >>> 8 ^ 0xff);
    int dataStart = pos;
    for (int row = 0; row < outHeight; row++) {
      out[pos++] = 0;
      System.arraycopy(rows, row * outWidth, out, pos, outWidth);
      pos += outWidth;
    }
    // Adler-32 covers only the uncompressed row data, filter bytes included, not the zlib or block
    // headers.
    pos = writeInt(out, pos, (int) adler32Of(out, dataStart, pos - dataStart));
    // IEND
    int iendStart = writeInt(out, writeInt(out, pos, (int) crc32(out, idatStart, pos - idatStart)), 0);
    pos = writeInt(out, iendStart, 1229278788);
    return writeInt(out, pos, (int) crc32(out, iendStart, pos - iendStart));
  }

  private static byte[] preparePixels(byte[] pixels) {
    return pixels;
  }

  /**
   * Standard reflected CRC-32 with polynomial 0xEDB88320, and the table is built on first use. The
   * result is unsigned in a long, and an empty range gives 0.
   */
  public static long crc32(byte[] data, int offset, int length) {
    int crc = -1;
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 7; k >= 0; k--) {
          c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
        }
        crcTable[n] = c;
      }
    }
    while (--length >= 0) {
      crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
    }
    return ~crc & 0xffffffffL;
  }

  public static long adler32(boolean reset, byte[] data, int offset, int length) {
    // With reset false the sums continue from the previous call, because the state lives in static
    // fields; adler32Of always starts fresh. An empty range after a reset gives 1.
    if (reset) {
      adlerState = 1;
      adlerLow = adlerState & 0xffff;
      adlerHigh = adlerState >>> 16;
    }
    while (length > 0) {
      // Sums are reduced modulo 65521 after each block of at most 5552 bytes, the block length
      // zlib uses.
      int chunk = length < 5552 ? length : 5552;
      length -= chunk;
      while (--chunk >= 0) {
        adlerLow += data[offset++] & 0xff;
        adlerHigh += adlerLow;
      }
      adlerLow %= 65521;
      adlerHigh %= 65521;
    }
    return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
  }

  public static long adler32Of(byte[] data, int offset, int length) {
    return adler32(true, data, offset, length);
  }

  public static void initSlots() {
    storeSlot(newPagedView(), 0, 5066614011330673L, 0, 0, 11);
    storeSlot(newPagedView(), 1, 5066644076101731L, 0, 0, 11);
    storeSlot(newPagedView(), 2, 1970677031764016L, 0, 0, 11);
  }

  public final String getScreenText() {
    switch (getCurrentScreen()) {
      case 15:
        return getVersionText();
      case 22:
        return getTitleText();
      case 25:
        return getHeading();
      case 29:
        return scoreLabel();
      case 35:
        return levelText();
      case 54:
        return buildStatusString();
      case 55:
        return getHelpText();
      default:
        return null;
    }
  }

  public static final int getCurrentValue() {
    switch (getCurrentScreen()) {
      case 5:
        return selectionOnScreen5;
      case 11:
        return selectionOnScreen11;
      case 20:
        return selectionOnScreen20;
      // Screen 23 shares screen 20's selection, count and labels.
      case 23:
        return selectionOnScreen20;
      default:
        return getCurrentSelection();
    }
  }

  public static final void setCurrentValue(int value) {
    // previous is read before the write, so onValueChanged runs only on a real change.
    int previous = getCurrentValue();
    switch (getCurrentScreen()) {
      case 5:
        selectionOnScreen5 = value;
        break;
      case 11:
        selectionOnScreen11 = value;
        break;
      case 20:
        selectionOnScreen20 = value;
        break;
      case 23:
        selectionOnScreen20 = value;
        break;
      default:
        setCurrentSelection(value);
        break;
    }
    if (value != previous) {
      onValueChanged();
    }
  }

  public static final int getCurrentCount() {
    switch (getCurrentScreen()) {
      case 5:
        return getStageCount();
      case 11:
        return languageCount();
      case 20:
        return countOnScreen20();
      case 23:
        return countOnScreen20();
      default:
        return getItemCount();
    }
  }

  public static final int getItemFlags(int index) {
    return lookupValue(index);
  }

  public static final String getTextAt(int index) {
    switch (getCurrentScreen()) {
      case 5:
        return getDetailText(index);
      case 11:
        return getCaptionAt(index);
      case 20:
        return labelOnScreen20(index);
      case 23:
        return labelOnScreen20(index);
      default:
        return getItemLabel(index);
    }
  }

  public final void runThreadTask(int task) {
    switch (task) {
      case 0:
        loadingTask();
        return;
      case 1:
        pollLoop();
        return;
      case 2:
        waitUntilReady();
        break;
      default:
        break;
    }
  }

  public final void run() {
    int index;
    // A thread found in none of the slots returns at once.
    synchronized (threads) {
      if ((index = currentThreadIndex()) == -1) {
        return;
      }
    }
    try {
      runThreadTask(index);
    } catch (Exception ignored) {}
    synchronized (threads) {
      // Clear the slot only if it still holds this thread; a replacement started meanwhile keeps
      // its slot.
      if (!isThreadStale(index)) {
        clearThread(index);
      }
    }
  }

  public static final boolean isThreadStale(int index) {
    boolean stale;
    synchronized (threads) {
      stale = threads[index] != Thread.currentThread();
    }
    return stale;
  }

  public static final boolean isThreadFree(int index) {
    boolean free;
    synchronized (threads) {
      free = threads[index] == null;
    }
    return free;
  }

  public static final void clearThread(int index) {
    synchronized (threads) {
      threads[index] = null;
    }
  }

  public static final void startThread(int index) {
    startThreadWithPriority(index, Thread.MIN_PRIORITY);
  }

  public static final void startThreadWithPriority(int index, int priority) {
    Thread thread;
    (thread = new Thread(midlet)).setPriority(priority);
    synchronized (threads) {
      // The thread is stored before start() so run() can find its own index. Replacing an entry
      // makes the old thread stale, which ends pollLoop for slot 1.
      threads[index] = thread;
    }
    thread.start();
  }

  private static final int currentThreadIndex() {
    Thread t = Thread.currentThread();
    // Only slots 0 to 2 are searched, matching tasks 0, 1 and 2 in runThreadTask.
    for (int i = 0; i < 3; i++) {
      if (threads[i] == t) {
        return i;
      }
    }
    return -1;
  }

  public void destroyApp(boolean unconditional) {
    stopGame();
  }

  public void startApp() {
    startOnce();
  }

  public static void paintSplash() {
    drawSplash();
  }

  public final void loadingTask() {
    try {
      Thread.sleep(500L);
    } catch (Exception ignored) {}
    // The polling thread starts before the init calls below, so it is already running during them.
    startThread(1);
    initResources();
    initTexts();
    initSlots();
    initSettings();
    initMenus();
    // wait until the splash has been up for its minimum time
    for (int wait = 6000 - getScreenElapsedMillis(); wait >= 100; wait = 6000 - getScreenElapsedMillis()) {
      try {
        Thread.sleep(wait);
      } catch (Exception ignored) {}
    }
    synchronized (lock) {
      // Taken under lock so the action does not interleave with paintAll or the pause and resume
      // paths.
      dispatchAction(57);
    }
  }

  public static void clearSplash() {
    splashImages = null;
  }

  public static final void loadSplash() {
    splashImages = new Image[2];
    splashImages[0] = loadImage("/splash.png");
    for (int i = 1; i < 2; i++) {
      // With i = 1 this loads "/splash.png2".
      splashImages[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());
    }
    resetTables();
  }

  private static final void drawSplash() {
    int now = getScreenElapsedMillis();
    int index = splashIndex;
    // Moves to the second splash after 3000 ticks; index never exceeds 1.
    if (now - splashShownAt > 3000 && index < 1) {
      index++;
    }
    if (isFullRedraw() || index != splashIndex) {
      clearScreen();
      // Anchor 3 centres the image on the 128x144 screen.
      graphics.drawImage(splashImages[index], 64, 72, Graphics.HCENTER | Graphics.VCENTER);
      if (splashIndex != index) {
        splashIndex = index;
        splashShownAt = now;
        if (splashIndex > 0) {
          // The passed splash image is dropped so it can be collected.
          splashImages[splashIndex - 1] = null;
        }
      }
    }
  }

  private static final void clearScreen() {
    setClipRect(graphics, 0, 0, 128, 144);
    graphics.setColor(16777215);
    fillRectangle(graphics, 0, 0, 128, 144);
  }

  public void pauseApp() {
    synchronized (lock) {
      // Pausing goes through pauseIfRunning, which moves a running game to paused.
      pauseIfRunning();
    }
  }

  private static boolean canIdle() {
    return true;
  }

  public final void pollLoop() {
    // Ends once slot 1 is cleared or taken by another thread.
    while (!isThreadStale(1)) {
      long time = System.currentTimeMillis();
      // pause once this loop has stalled for more than three seconds
      if (lastPollTime != 0L && time - lastPollTime > 3000L && canIdle()) {
        pauseGameLocked();
        lastPollTime = 0L;
      }
      lastPollTime = time;
      try {
        Thread.sleep(200L);
      } catch (Exception ignored) {}
    }
  }

  public static final void incrementTicks() {
    synchronized (lock) {
      animFrame++;
    }
  }

  public static final void syncBarrier() {
    // The empty block waits for any holder of lock to leave, and acquiring the lock makes that
    // holder's writes visible here.
    synchronized (lock) {}
  }

  public static final void resumeGame() {
    synchronized (lock) {
      pauseIfRunning();
    }
  }

  public static final void resumeFromPause() {
    resumeIfPaused();
  }

  public static final void paintAll(Graphics g, int w, int h) {
    // Painting holds lock so changes made under lock never show half done. The footer is drawn
    // only while paused.
    synchronized (lock) {
      paintFrame(g, w, h);
      if (isGamePaused()) {
        paintFooter(g);
      }
      drawHud(g, w, h);
      drawCheckResult(g, w, h);
    }
  }

  private static final void paintFooter(Graphics g) {
    int boxHeight = max(44, 48);
    g.setColor(1118481);
    fillRectangle(g, 0, 144 - boxHeight, 128, boxHeight);
    g.setColor(13421772);
    drawLine(g, 1, 144 - boxHeight + 2, 126, 144 - boxHeight + 2);
    g.setFont(getDefaultFont());
    g.drawString(getPausedLabel(), 64, 144 - boxHeight + 6, Graphics.HCENTER | Graphics.TOP);
  }

  public static final boolean isGamePaused() {
    if (runState == 2) {
      return true;
    }
    return false;
  }

  public static final void resumeIfPaused() {
    clearHeld();
    clearPressed();
    // Only a paused game (2) becomes running (1). Held and pressed keys are cleared in either
    // case.
    if (runState == 2) {
      runState = 1;
      resumeClock();
      midlet.startTimerTask();
      resumeSound();
      markDirty(true);
      canvas.refresh();
    }
  }

  public static final void pauseIfRunning() {
    // runState is 0 before start, 1 while running and 2 while paused. This moves running to
    // paused and does nothing while loading.
    if (loading) {
      return;
    }
    if (runState == 1) {
      runState = 2;
      clearHeld();
      clearPressed();
      suspendSound();
      markDirty(true);
      pauseClock();
      midlet.stopTimerTask();
      midlet.updateCommands();
      canvas.refresh();
    }
  }

  public static void pauseGameLocked() {
    synchronized (lock) {
      pauseIfRunning();
    }
  }

  public final void stopGame() {
    synchronized (lock) {
      clockStop();
      cancelTimerTask();
      // On screen 1 the clip is kept; any other screen releases it.
      if (getCurrentScreen() == 1) {
        return;
      }
      releaseClip();
      return;
    }
  }

  public final void startOnce() {
    synchronized (lock) {
      // Only the first call initialises, because nothing sets runState back to 0.
      // The state passes through 2 so that resumeIfPaused below switches it to running.
      if (runState == 0) {
        runState = 2;
        attachMidlet(this);
        initTimer();
        loadDatabase();
        setupCommands();
        resumeIfPaused();
        display.setCurrent(canvas);
        loadSplash();
      }
    }
  }

  public static final int getClockValue() {
    return clock.elapsedMillis;
  }

  public static final int getScreenElapsedMillis() {
    // Elapsed time is capped at screenDeadline - screenStartTime.
    return min(getClockValue() - screenStartTime, screenDeadline - screenStartTime);
  }

  public static final int getCurrentScreen() {
    return currentScreen;
  }

  public static final Stopwatch getClock() {
    return clock;
  }

  // -128 marks an empty softkey slot
  public static final String getLeftSoftKeyLabel() {
    int command;
    // The first softkey label falls back to slot 5; the second falls back to slot 3.
    if ((command = slotList[0]) == -128) {
      command = slotList[5];
    }
    if (command == -128) {
      return null;
    }
    return getLabel(command);
  }

  public static final String getRightSoftKeyLabel() {
    int command;
    if ((command = slotList[1]) == -128) {
      command = slotList[3];
    }
    if (command == -128) {
      return null;
    }
    return getLabel(command);
  }

  public static final boolean activateSlot(int slot) {
    int command;
    if ((command = slotList[slot]) == -128) {
      return false;
    }
    dispatchAction(command);
    return true;
  }

  public static final int getItemCount() {
    return extraCount;
  }

  public static final int getCurrentSelection() {
    return screenSelections[currentScreen];
  }

  public static final void setCurrentSelection(int selection) {
    screenSelections[currentScreen] = selection;
    markDirty(false);
  }

  public static final String getItemLabel(int index) {
    return getLabel(extraCommands[index]);
  }

  public static final int getItemCode(int index) {
    if (extraCount <= index) {
      // An index at or past extraCount gives the empty marker -128.
      return -128;
    }
    return extraCommands[index];
  }

  public static final void markDirty(boolean redraw) {
    redrawPending = true;
    // fullRedrawPending is sticky: a later call with false does not clear it.
    fullRedrawPending = fullRedrawPending || redraw;
  }

  private static final boolean needsRedraw() {
    int redrawEveryFrame = (getTableCell(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
    // A redraw is needed when marked, when the screen's level-cell flag is set, or while paused.
    if (!redrawPending && redrawEveryFrame == 0 && !isGamePaused()) {
      return false;
    }
    return true;
  }

  public static final boolean isFullRedraw() {
    if (!fullRedrawThisFrame && !isGamePaused()) {
      return false;
    }
    return true;
  }

  public static final void resumeClock() {
    clock.resume();
  }

  public static final void pauseClock() {
    clock.pause();
  }

  public static final void clockStop() {
    clock.pause();
  }

  private static final void switchScreen(int next, boolean toParent) {
    int current = currentScreen;
    // parentLinks forms a back-chain, and 0 means no parent, so a link to screen 0 cannot be told
    // from no link. If next already has a link it is on the chain. The walk then clears links from
    // the current screen back to it, stopping at 0.
    if (!toParent) {
      if (parentLinks[next] != 0) {
        // going back: unlink the screens passed on the way
        for (int screen = current; screen != next && screen != 0; ) {
          int parent = parentLinks[screen];
          parentLinks[screen] = 0;
          screen = parent;
        }
      } else {
        parentLinks[next] = current;
      }
    } else {
      parentLinks[current] = 0;
    }
    inTransition = true;
    // leaveScreen runs on the old screen and enterScreen on the new one, with inTransition true in
    // between.
    leaveScreen();
    currentScreen = next;
    enterScreen();
    inTransition = false;
    midlet.updateCommands();
    // A full redraw is requested only when the screen actually changed.
    markDirty(current != next);
  }

  private static final boolean tryActivate(int slot) {
    if (slotList[slot] != -128) {
      activateSlot(slot);
      clearPressed();
      return true;
    }
    return false;
  }

  public static final boolean handleKey(int keyCode) {
    // Key code 8 goes to slot 5 and -8 to slot 4 when those slots hold an action. Other codes are
    // dispatched negated.
    if (keyCode == 8 && tryActivate(5)) {
      return true;
    }
    if (keyCode == -8 && tryActivate(4)) {
      return true;
    }
    if (dispatchAction(-keyCode)) {
      return true;
    }
    return false;
  }

  public static final void setPendingKey(int key) {
    pendingKey = key;
  }

  public static final boolean firePendingKey() {
    if (pendingKey != -1) {
      return dispatchAction(pendingKey);
    }
    return false;
  }

  public static final boolean dispatchAction(int key) {
    // Cleared first so a pending key fires at most once.
    pendingKey = -1;
    if (itemCount > 0) {
      int previous = listIndex;
      // While a list is active, every dispatch steps listIndex once and stores it as the current
      // value.
      listIndex = stepIndex(listIndex, itemCount, true);
      if (listIndex != previous) {
        markDirty(false);
        setCurrentValue(listIndex);
      }
    }
    // A key equal to the paged view's More command only advances the view and is consumed.
    if (currentSlot != null && currentSlot.getMoreCommand() == key) {
      currentSlot.advance();
      applySelection();
      return true;
    }
    int screen = currentScreen;
    int slot;
    // The slot word holds the condition in bits 0-7 and the action in bits 8-15, with navigation
    // above. Navigation is read with a signed shift so negative codes survive.
    if (!checkCondition((slot = getSlotValue(key)) & 0xff)) {
      return false;
    }
    runAction(slot >> 8 & 0xff);
    // Navigation is skipped when the action has already changed the screen.
    if (screen == currentScreen) {
      return navigate(slot >> 16);
    }
    return false;
  }

  private static final void runAction(int action) {
    switch (action) {
      case 1:
        clearSplash(); return;
      case 2:
        midlet.reloadLanguage(); return;
      case 3:
        midlet.switchLanguage(); return;
      case 4:
        setScreenDark(); return;
      case 5:
        setScreenLight(); return;
      case 6:
        refreshTexts(); return;
      case 7:
        midlet.applySelectedStage(); return;
      case 8:
        requestScreenUpdate(); return;
      case 9:
        markEnded(); return;
      case 10:
        applyMemoryMode(); return;
      case 11:
        requestMemoryC(); return;
      case 12:
        return;
      case 13:
        midlet.initGame(); return;
      case 14:
        disableMusic(); return;
      case 15:
        requestMemoryE(); return;
      case 16:
        requestMemoryI(); return;
      case 17:
        startAdLoad(); return;
      case 18:
        stopSoundAction(); return;
      case 19:
        return;
      case 20:
        advanceLevel(); return;
      case 21:
        saveBest(); return;
      case 22:
        markModeCompleted(); return;
      case 23:
        toggleVibration(); return;
      case 24:
        flushVibration(); return;
      case 25:
        restartLevel(); return;
      case 26:
        pauseGame(); return;
      case 27:
        continueGame(); return;
      case 28:
        quitToMenu(); return;
      case 29:
        startNewGame(); return;
      case 30:
        updateState(); return;
      case 31:
        midlet.resumeOrStart(); return;
      case 32:
        midlet.destroyGame(); return;
      case 33:
        showMenu(); return;
      case 34:
        requestMemoryHigh(); return;
      case 35:
        requestMemoryF(); return;
      case 36:
        requestMemoryG(); return;
      case 37:
        requestMemoryMid(); return;
      case 38:
        requestMemoryLow(); return;
      case 39:
        requestMemoryD(); return;
      case 40:
        requestMemoryH(); return;
      case 41:
        playSoundZero(); return;
      case 42:
        return;
      case 43:
        enableMusic(); return;
      case 44:
        midlet.handleOptionArrows(); return;
      case 45:
        toggleSound(); return;
      case 46:
        cycleMode(); break;
      default:
        break;
    }
  }

  private static final void maybeStartThread(int threadId) {
    // 255 means no thread to start.
    if (threadId == 255) {
      return;
    }
    startThread(threadId);
  }

  private static final void runSelectedItem() {
    int selection = screenSelections[currentScreen];
    dispatchAction(extraCommands[selection]);
  }

  private static final boolean navigate(int navigation) {
    // Navigation codes: 0 unhandled, -3 handled with no move, -2 re-dispatch the current
    // selection, -1 exit, -4 back to the parent, 57 and up a deferred list, anything else the
    // screen to open.
    if (navigation == 0) {
      return false;
    }
    if (navigation == -3) {
      return true;
    }
    if (navigation == -2) {
      runSelectedItem();
    } else if (navigation == -1) {
      exitGame();
    } else {
      int next;
      boolean toParent;
      if (navigation == -4) {
        next = parentLinks[currentScreen];
        toParent = true;
      } else {
        if (navigation >= 57) {
          runDeferred(navigation);
          return true;
        }
        next = navigation;
        toParent = false;
      }
      switchScreen(next, toParent);
    }
    return true;
  }

  private static final void exitGame() {
    // Screen 0 is set first, so stopGame, reached through destroyApp, sees a screen other than 1
    // and releases the clip.
    currentScreen = 0;
    clearList();
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  // runs the first entry of the deferred list whose condition holds
  private static final void runDeferred(int code) {
    // Code 57 selects list 0 of level table 2. Rows are tried in order with no bound, so each list
    // must end in a row whose condition holds.
    int row = getTableCell(2, code - 57, 0);
    while (true) {
      int entry;
      if (checkCondition((entry = getTableCell(3, row, 0)) & 0xff)) {
        runAction(entry >> 8 & 0xff);
        navigate(entry >> 16);
        return;
      }
      row++;
    }
  }

	// The low seven bits pick the test; values above 127 negate its result.
	private static final boolean checkCondition(final int condition)
	{
		// Codes with no case, including 0, count as true, so 0 means "always" and 128 means
		// "never".
		boolean result = true;
		switch (condition & 0x7f) {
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
				result = isModeNew();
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
		if (condition > 127) {
			return !result;
		}
		return result;
	}

	public static final void paint(final Graphics graphics)
	{
		frameTime = getClockValue();
		// Frame time is sampled even for skipped frames so that timeouts keep advancing.
		if (!needsRedraw()) {
			return;
		}
		redrawPending = false;
		// Pending input is latched for this one frame only and is cleared again after the overlay
		// is drawn.
		fullRedrawThisFrame = fullRedrawPending;
		fullRedrawPending = false;
		paintFrame(graphics);
		switch (currentScreen) {
			case 1: paintSplash(); break;
			case 3: drawLanguageMenu(); break;
			case 4: showTimedEmpty(); break;
			case 5: showTimedNotice(); break;
			case 6: showExitConfirm(); break;
			case 7: showTextPage(); break;
			case 8: showTextPanel(); break;
			case 9: showRoundResult(); break;
			case 10: showTimedTitle(); break;
			case 11: showTimedText(); break;
			case 12: showInfoPage(); break;
			case 13: showInfoPanel(); break;
			case 14: showBlankScreen(); break;
			case 15: showPagedText(); break;
			case 16: showInfoBox(); break;
			case 17: showResetAllConfirm(); break;
			case 18: showInfoCard(); break;
			case 19: showPauseMenu(); break;
			case 20: showTimedInfo(); break;
			case 21: blankScreen(); break;
			case 22: restartScreen(); break;
			case 23: showGameHelpTopics(); break;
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
			case 41: showPlayScreen(); break;
			case 42: showScoreLine(); break;
			case 43: showScoreOnly(); break;
			case 44: showInfoSummary(); break;
			case 45: showRoundEndMenu(); break;
			case 46: showTextBox(); break;
			case 47: showTextBlock(); break;
			case 48: showQuestLevelMenu(); break;
			case 49: showMenuAndLoad(); break;
			case 50: showInfoTable(); break;
			case 51: showInfoMessage(); break;
			case 52: showInfoLabel(); break;
			case 53: wipeScreen(); break;
			case 54: resetScreenState(); break;
			case 55: showDeleteSaveConfirm(); break;
			case 56: showInfoNotice(); break;
		}
		clearGraphics();
		fullRedrawThisFrame = false;
		framePainted = true;
	}

	public static final void tickClock()
	{
		clock.updateElapsed();
	}

	public static final void updateScreen()
	{
		if (frameTime >= screenDeadline) {
			dispatchAction(55);
		}
		// Column 0 packs four actions per screen: bits 0-7 run every update, bits 8-15 on leaving,
		// bits 16-23 on entering, and bits 24-31 once after the first painted frame.
		final int actions = getTableCell(0, currentScreen, 0);
		runAction(actions & 0xFF);
		if (framePainted) {
			if (!entryActionDone) {
				entryActionDone = true;
				runAction(actions >>> 24);
			}
			if (!secondaryActionDone) {
				secondaryActionDone = true;
				// Column 1 holds a delayed action in bits 8-15 and the screen timeout in its upper
				// 16 bits.
				maybeStartThread(getTableCell(0, currentScreen, 1) >> 8 & 0xFF);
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
		final int currentIndex = currentSlot.getMoreCommand();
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
		if (inTransition) {
			return;
		}
		if (!hasPending()) {
			return;
		}
		clearList();
		rebuildList();
		midlet.updateCommands();
	}

	private static final void enterScreen()
	{
		entryActionDone = false;
		framePainted = false;
		secondaryActionDone = false;
		runAction(getTableCell(0, currentScreen, 0) >> 16 & 0xFF);
		final int type = getTableCell(0, currentScreen, 2) & 0xFF;
		if (type == 1) {
			currentSlot = getTitledPopup();
		}
		else if (type == 2) {
			itemCount = getCurrentCount();
			// If there are no items, this clamps the selection to -1.
			if ((listIndex = getCurrentValue()) >= itemCount) {
				listIndex = itemCount - 1;
				setCurrentValue(listIndex);
			}
		}
		rebuildList();
		resetTimers();
	}

	private static final void leaveScreen()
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
		listIndex = 0;
		clearList();
		resetKeyTicks();
	}

	private static final int findSlot(final int command)
	{
		final int key = currentScreen | command << 16;
		for (int rowCount = getTableRowCount(4), i = 0; i < rowCount; i++) {
			// The slot key packs the screen into the low 16 bits and the command index above them,
			// e.g. screen 3 with command 9 gives 3 | 9 << 16 = 589827.
			if (getTableCell(4, i, 0) == key) {
				return i;
			}
		}
		return -1;
	}

	private static final int getSlotValue(final int command)
	{
		final int slot = findSlot(command);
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
		long mask = AppTHQsnoc.commandMasks[currentScreen];
		// The mask is shifted arithmetically, so bit 63 must stay clear in every mask or this loop
		// would never reach zero.
		for (int i = 0; mask != 0L; ++i, mask >>= 1) {
			if (mask % 2L != 0L && checkCondition(getSlotValue(i) & 0xFF)) {
				pushIndex(i);
			}
		}
		final int selection;
		// Keeps the stored cursor inside the rebuilt extra list. It only clamps positive cursors,
		// so an empty list leaves it at -1.
		if ((selection = AppTHQsnoc.screenSelections[currentScreen]) > 0 && selection > extraCount - 1) {
			AppTHQsnoc.screenSelections[currentScreen] = extraCount - 1;
		}
		// Resetting to -128 forces applySelection to treat the current selection as new.
		lastSelection = -128;
		applySelection();
	}

	public static final void pushIndex(final int command)
	{
		final int cell;
		final int[] target;
		int position;
		// A table value of 2 means the command goes into the growing extraCommands list. Any other
		// value is the command's fixed position in slotList.
		if ((cell = getTableCell(1, command, 0)) == 2) {
			target = AppTHQsnoc.extraCommands;
			position = AppTHQsnoc.extraCount++;
		}
		else {
			target = AppTHQsnoc.slotList;
			position = cell;
		}
		target[position] = command;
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
		long mask = AppTHQsnoc.commandMasks[currentScreen];
		for (int i = 0; mask != 0L; ++i, mask >>= 1) {
			if (mask % 2L != 0L) {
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
			return b;
		}
		return AppTHQsnoc.slotList[cell] == n;
	}

	private static final void resetTimers()
	{
		clock.updateElapsed();
		screenStartTime = getClockValue();
		if (checkCondition(getSlotValue(55) & 0xFF)) {
			final int timeout;
			// A timeout of 0 means no deadline. Otherwise it counts from screen start, e.g. start
			// 1000 with timeout 3000 gives a deadline of 4000. If the slot 55 condition fails, the
			// previous deadline is kept.
			screenDeadline = ((timeout = getTableCell(0, currentScreen, 1) >>> 16) > 0) ? (screenStartTime + timeout) : Integer.MAX_VALUE;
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
		if (getItemCount() == 0) {
			return false;
		}
		int selection;
		final int previous = selection = getCurrentSelection();
		// Only these screens wrap the top entry. Any other screen leaves it unchanged and returns
		// false.
		switch (currentScreen) {
			case 4:
			case 10:
			case 19:
			case 45:
			case 48: {
				selection = stepIndex(getCurrentSelection(), getItemCount(), true);
				break;
			}
		}
		// Returns true only when the top entry actually changed.
		if (selection != previous) {
			setCurrentSelection(selection);
			return true;
		}
		return false;
	}

	public static final void drawLayer(final int layer, final Graphics graphics, final int x, final int y, final int width, final int height, final int frame)
	{
		switch (layer) {
			case 1: {
				midlet.drawInactiveBars(graphics, x, y, width, height, frame);
				break;
			}
			case 2: {
				midlet.drawActiveBars(graphics, x, y, width, height, frame);
				break;
			}
			case 3: {
				drawCoin(graphics, x, y, width, frame);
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
		if (isUpActive(b)) {
			return 1;
		}
		if (isDownActive(b)) {
			return 4;
		}
		if (isLeftActive(b)) {
			return 8;
		}
		if (isRightActive(b)) {
			return 2;
		}
		return 0;
	}

	public static boolean isDownActive(final boolean b)
	{
		// The held-key checks use the MIDP keypad codes, where 50, 52, 54 and 56 are keys 2, 4, 6
		// and 8.
		return isPressedKey(6) || isHeldKey(56);
	}

	public static boolean isUpActive(final boolean b)
	{
		return isPressedKey(1) || isHeldKey(50);
	}

	public static boolean isLeftActive(final boolean b)
	{
		return isPressedKey(2) || isHeldKey(52);
	}

	public static boolean isRightActive(final boolean b)
	{
		return isPressedKey(5) || isHeldKey(54);
	}

	public static boolean isFireActive()
	{
		return isPressedKey(8) || isHeldKey(53);
	}

	public static int getDirectionMaskDefault()
	{
		return getDirectionMask(false);
	}

	public static boolean isSpecialKey(final int keyCode)
	{
		return keyToAction(keyCode) == 8 || keyCode == 53;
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

	public static final void finishRound(final boolean won)
	{
		// Plays only once until oncePlayed is cleared.
		if (!oncePlayed) {
			playSound(won ? 5 : 4);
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
		setMusicOn(!isSoundActive());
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

	public static void toggleSound()
	{
		setSoundOn(!isSoundAvailable());
		markDirty(false);
	}

	public final void handleOptionArrows()
	{
		final int step;
		if ((step = dirX(getDirectionKeys())) != 0 && stepCounter == 0) {
			final int command = getItemCode(getCurrentSelection());
			if (command == 41) {
				toggleVibration();
				clearPressed();
				markDirty(false);
			}
			else if (command == 40) {
				// Adding 3 keeps the sum non-negative for a step of -1, e.g. difficulty 0 with -1
				// wraps to 2.
				difficulty = (byte)((3 + difficulty + step) % 3);
				clearPressed();
				markDirty(false);
			}
			else if (command == 42) {
				toggleSound();
			}
			// stepCounter allows one change per press until the keys are released.
			stepCounter = 1;
		}
		if (step == 0) {
			stepCounter = 0;
		}
	}

	/**
	 * Writes three bytes in the order volume, vibration, difficulty. readSettings must read them in
	 * the same order. Both return the next free position.
	 */
	public static final int writeSettings(final byte[] array, int pos)
	{
		array[pos++] = (byte)getSoundState();
		array[pos++] = (byte)(EffectManager.isEnabled() ? 1 : 0);
		array[pos++] = AppTHQsnoc.difficulty;
		return pos;
	}

	public static final int readSettings(final byte[] array, int pos)
	{
		setSoundEnabled(array[pos++]);
		EffectManager.setEnabled(array[pos++] == 1);
		AppTHQsnoc.difficulty = array[pos++];
		return pos;
	}

	public static final void resetSettings()
	{
		EffectManager.setEnabled(true);
		AppTHQsnoc.difficulty = 1;
	}

	public static boolean hasMultipleLanguages()
	{
		return getLanguageCount() > 1;
	}

	public static void setScreenDark()
	{
		startLoading(getMask(), 16384);
	}

	public static void setScreenLight()
	{
		startLoading(getMask(), 0);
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
		setCurrentValue(getLanguageIndex());
	}

	public final boolean isPlayable()
	{
		return !isSimulated() && !isDemoOn();
	}

	public static void markModeCompleted()
	{
		// Sets one bit per game mode in a byte.
		AppTHQsnoc.completedModes |= 1 << AppTHQsnoc.gameMode;
	}

	public static boolean isModeNew()
	{
		return (AppTHQsnoc.completedModes & 1 << AppTHQsnoc.gameMode) == 0x0;
	}

	public static void toggleVibration()
	{
		EffectManager.setEnabled(!EffectManager.enabled);
	}

	public static void cycleMode()
	{
		AppTHQsnoc.difficulty = (byte)((AppTHQsnoc.difficulty + 1) % 3);
	}

	public static boolean isLevelSoundOn()
	{
		return (AppTHQsnoc.levelComplete && AppTHQsnoc.savedGameFlagC) || (!AppTHQsnoc.levelComplete && AppTHQsnoc.savedGameFlagB);
	}

	public static void setLayerMode2()
	{
		EffectManager.mode = 2;
	}

	public static void setLayerMode1()
	{
		EffectManager.mode = 1;
	}

	public static void setLayerMode0()
	{
		EffectManager.mode = 0;
	}

	public static void setLayerMode3()
	{
		EffectManager.mode = 3;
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
		return !AppTHQsnoc.roundOver;
	}

	public static final boolean isReadyToShoot()
	{
		// A shot needs a loaded colour, no bubble in flight, animation step 2, and the ceiling
		// settled on its target.
		return !AppTHQsnoc.roundOver && AppTHQsnoc.loadedColor != -1 && !AppTHQsnoc.shotInFlight && AppTHQsnoc.queueStep == 2 && AppTHQsnoc.ceilingY == AppTHQsnoc.ceilingTargetY;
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
		EffectManager.flush();
	}

	/**
	 * Four-step cycle: 0 waits for phase 2 and then picks the preview colour; 1 waits for phase 4;
	 * 2 waits until the loaded bubble has been fired and 500 ms have passed; 3 waits for phase 0
	 * and then moves the preview into the loaded slot.
	 */
	public static final void stepBubbleQueue()
	{
		final int n;
		if (AppTHQsnoc.queueStep == 0) {
			if (!advancePreviewPhase(100, 2)) {
				return;
			}
			n = pickNextBubbleColor(true);
		}
		else if (AppTHQsnoc.queueStep == 1) {
			advancePreviewPhase(100, 4);
			return;
		}
		else if (AppTHQsnoc.queueStep == 2) {
			final int time = getFrameTime();
			if (AppTHQsnoc.loadedColor == -1 && time - AppTHQsnoc.lastShotMillis > 500) {
				advanceTimerPhase();
			}
			return;
		}
		else {
			if (!advancePreviewPhase(100, 0)) {
				return;
			}
			AppTHQsnoc.loadedColor = AppTHQsnoc.previewColor;
			n = -1;
		}
		AppTHQsnoc.previewColor = n;
	}

	/**
	 * previewPhase moves through 0..6, at most one step per call once more than interval ms have passed. The
	 * sequence advances only when the phase lands exactly on targetPhase.
	 */
	public static final boolean advancePreviewPhase(final int interval, final int targetPhase)
	{
		final int now;
		if ((now = getFrameTime()) - AppTHQsnoc.lastPhaseTime > interval) {
			AppTHQsnoc.previewPhase = (AppTHQsnoc.previewPhase + 1) % 7;
			AppTHQsnoc.lastPhaseTime = now;
			if (AppTHQsnoc.previewPhase == targetPhase) {
				advanceTimerPhase();
				return true;
			}
		}
		return false;
	}

	public static final void advanceTimerPhase()
	{
		AppTHQsnoc.queueStep = (AppTHQsnoc.queueStep + 1) % 4;
	}

	public static final boolean isPlainColor(final int n)
	{
		return n >= 0 && n <= 6;
	}

	public static final boolean isSpecialColor(final byte b)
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
		return AppTHQsnoc.rowThresholds[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final int initialRowCount()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, (AppTHQsnoc.difficulty == 0) ? 8 : ((AppTHQsnoc.difficulty == 1) ? 9 : 10));
			return AppTHQsnoc.endlessTable[11 + level];
		}
		return AppTHQsnoc.initialRows[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final int getCellTypeLimit()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, 10);
			return AppTHQsnoc.endlessTable[level];
		}
		return 7;
	}

	public static final int getShotLimit()
	{
		if (AppTHQsnoc.gameMode == 6) {
			final int level = min(AppTHQsnoc.levelIndex, 10);
			return AppTHQsnoc.endlessTable[33 + level];
		}
		return AppTHQsnoc.shotLimits[AppTHQsnoc.gameMode * 3 + AppTHQsnoc.difficulty];
	}

	public static final void resetScores()
	{
		AppTHQsnoc.rowProgress = 0;
		AppTHQsnoc.appliedUpdates = 0;
	}

	public static final void addRowProgress(final int n)
	{
		// Scoring is ignored while auto reveal is on.
		if (AppTHQsnoc.roundOver) {
			return;
		}
		// Progress never goes below zero.
		AppTHQsnoc.rowProgress = max(0, AppTHQsnoc.rowProgress + n);
		if (n > 0) {
			AppTHQsnoc.lastHintTick = getFrameTime();
		}
		if (n > 0 && AppTHQsnoc.rowProgress > getRowThreshold()) {
			// In mode 1 the board itself drops a row. In other modes the ceiling target moves down
			// 12 instead, and smoothAim eases toward it.
			if (AppTHQsnoc.gameMode == 1) {
				// Shift the board down one row and add a new top row.
				for (int i = AppTHQsnoc.boardRows - 1; i > 0; --i) {
					System.arraycopy(AppTHQsnoc.board[i - 1], 0, AppTHQsnoc.board[i], 0, AppTHQsnoc.boardCols);
				}
				AppTHQsnoc.evenRowParity = !AppTHQsnoc.evenRowParity;
				fillRow(1, 0, AppTHQsnoc.evenRowParity);
				// The drop interval shrinks by the difficulty's step but never goes below that
				// difficulty's floor.
				AppTHQsnoc.dropInterval = max(AppTHQsnoc.difficultyIntervals[AppTHQsnoc.difficulty], AppTHQsnoc.dropInterval - AppTHQsnoc.difficultyDelays[AppTHQsnoc.difficulty]);
				EffectManager.onRowShift();
				AppTHQsnoc.ceilingY -= 12;
			}
			else {
				AppTHQsnoc.ceilingTargetY = AppTHQsnoc.ceilingY + 12;
			}
			// With a negative argument this only zeroes rowProgress. It does not recurse again and
			// does not touch lastScoreTime.
			addRowProgress(-AppTHQsnoc.rowProgress);
			EffectManager.onThreshold();
			requestRedraw(4);
		}
	}

	public static final void updateCeiling()
	{
		if (AppTHQsnoc.ceilingY != AppTHQsnoc.ceilingTargetY && !AppTHQsnoc.shotInFlight) {
			// Halves the gap each call until it is 3 or less, then snaps, e.g. 0 toward 24 gives
			// 12, 18, 21, 24. If the current value is past the target, it snaps at once.
			AppTHQsnoc.ceilingY = ((AppTHQsnoc.ceilingTargetY - AppTHQsnoc.ceilingY <= 3) ? AppTHQsnoc.ceilingTargetY : ((AppTHQsnoc.ceilingTargetY + AppTHQsnoc.ceilingY) / 2));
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

	public static final void setScore(final int value)
	{
		final int capped;
		// Capped at 99999 so the score always fits in five digits.
		AppTHQsnoc.score = (capped = min(99999, value));
		writeDigits(AppTHQsnoc.scoreDigits, capped);
		requestRedraw(8);
	}

	public static final void setAimTarget(final int cursorX, final int cursorY, final boolean force)
	{
		// Stores every tenth point, or every point when forced. It stops at 80 points, which fill
		// 160 ints, and records nothing while a shot is in flight. The cursor is always updated.
		if (!AppTHQsnoc.shotInFlight && (force || AppTHQsnoc.pathCount % 10 == 0) && AppTHQsnoc.pathLength < 80) {
			AppTHQsnoc.trailPoints[2 * AppTHQsnoc.pathLength] = cursorX;
			AppTHQsnoc.trailPoints[2 * AppTHQsnoc.pathLength + 1] = cursorY;
			++AppTHQsnoc.pathLength;
		}
		++AppTHQsnoc.pathCount;
		AppTHQsnoc.cursorX = cursorX;
		AppTHQsnoc.cursorY = cursorY;
	}

	public static final void resumeRound()
	{
		requestRedraw(-1);
		clearHeld();
		clearPressed();
		gameClock.resume();
		playSoundAlternate();
	}

	public static final void pauseRound(final boolean b)
	{
		requestRedraw(-1);
		gameClock.pause();
		if (b) {
			stopAllSound();
		}
	}

   public static final void resetGameClock() {
      gameClock.reset();
   }

   public static final void updateGame() {
      gameClock.updateElapsed();
      ++animPhase;
      int now = getFrameTime();
      lowestY = lowestBubbleY();
      int activeEffects = EffectManager.countActive(getFrameTime(), -1, -1);
      if (!roundOver) {
         updateAimAngle();
      }

      stepBubbleQueue();
      if (getCurrentScreen() == 49) {
         if (isReadyToShoot() && !roundOver) {
            setPendingKey(61);
         } else if (roundOver) {
            setPendingKey(62);
         }
      }

      if (!roundOver) {
         updateDropSpeed();
         // Refreshes the aim preview every frame in mode 2; in other modes only after 200 ms
         // without an aim change.
         if (!shotInFlight && redrawNeeded && (gameMode == 2 || now - lastActionTime > 200)) {
            fireShot(false);
            redrawNeeded = false;
         }
      }

      // stageStartTimes[0] is -1 while no shot is being resolved. snapToNearestCell starts the stages
      // through setStage, and finishShot sets -1 again.
      if (stageStartTimes[0] != -1) {
         updateShotStages();
         return;
      }

      // Play continues while bubbles remain and the lowest bubble is not below bottomLine.
      if (!roundOver && bubbleCount > 0 && lowestY <= bottomLine) {
         if (getCurrentScreen() != 49) {
            handleFireInput();
         }

         moveFlyingBubble();
         updateCeiling();
         if (gameMode != 5 && now - lastBombTick > 1000) {
            int col = randomBelow(boardCols);
            int row = randomBelow(boardRows);
            byte cell;
            if ((cell = board[row][col]) != -1) {
               EffectManager.add(25, col, row, cell, 0, now, 1500);
            }

            // The timer restarts even when the chosen cell is empty, so at most one attempt is
            // made per second.
            lastBombTick = now;
         }

         if (gameMode == 1 && stageStartTimes[0] == -1 && now - lastHintTick > dropInterval && ceilingY == ceilingTargetY && now - lastShotMillis > 500) {
            addRowProgress(1);
         }

         return;
      }

      if (!roundOver) {
         onRoundEnd();
      }

      roundOver = true;
      // bonusAwarded makes this run once per round. The return defers the remaining round-end
      // steps to later frames.
      if (levelComplete && bubbleCount <= 0 && !bonusAwarded) {
         bonusAwarded = true;
         // Mode 6 pays 100 per level reached, other modes a flat 300. Each unused shot under the
         // limit pays 30, never below zero; a limit of 20 with 14 shots pays 180.
         int levelBonus = gameMode == 6 ? 100 * (levelIndex + 1) : 300;
         int shotBonus = max(0, getShotLimit() - shotCount) * 30;
         setScore(score + levelBonus + shotBonus);
         EffectManager.add(74, 0, 0, Metrics.height / 3, shotCount, now, 2000);
         EffectManager.add(75, 0, 0, Metrics.height / 4, shotBonus, now + 1000, 2000);
         EffectManager.add(76, 0, 0, Metrics.height / 5, levelBonus, now + 2000, 2000);
         return;
      }

      if (!shotFinished) {
         finishShot();
      }

      EffectManager.updateAll();
      // Paces convertNextRow, which converts one row per call, to one row per 200 ms.
      if (bubbleCount > 0 && now - lastActionTick < 200) {
         return;
      }

      if (bubbleCount > 0 && convertNextRow((byte)12)) {
         finishRound(false);
         requestRedraw(-1);
         return;
      }

      if (activeEffects == 0 && (bubbleCount == 0 || now - EffectManager.lastAddTime > 500)) {
         finishRound(true);
         setPendingKey(59);
      }
   }

   private static void updateAimAngle() {
      int step = 0;
      int now = getFrameTime();
      int direction;
      if (gameMode == 2) {
         // automatic sweep between the two angle limits
         if (aimStep > 0) {
            if (aimAngle == 348) {
               aimStep = -1;
            }
         } else if (aimAngle == 192) {
            aimStep = 1;
         }

         direction = aimStep;
         step = 3;
      } else {
         direction = dirX(getDirectionMask(false));
         if (direction != 0) {
            int releaseTick = getLastReleaseTick();
            int keyTick;
            if (releaseTick > heldKeyTick) {
               heldKeyTick = keyTick = getLastKeyTick();
            } else {
               keyTick = heldKeyTick;
            }

            int held;
            int newStep;
            // Held over 150 ms with no release since the press. held is capped at 400, so the
            // angle argument runs from 180 to 270; 200 ms gives 225.
            if ((held = getClockValue() - keyTick) > 150 && releaseTick <= keyTick) {
               // holding the key speeds up the rotation
               newStep = 9 + cosScaled(180 + 90 * min(held, 400) / 400, 9);
            } else {
               // A short press steps by 1 only once. Later frames of the same press return here
               // without resetting aimLengthTarget.
               if (lastStepKeyTick == keyTick) {
                  return;
               }

               newStep = 1;
            }

            step = newStep;
            lastStepKeyTick = keyTick;
         }
      }

      if (step != 0) {
         int previous = aimAngle;
         int angle;
         // Keeps aim within 78 either side of 270. The mode 2 sweep reverses only on exact hits of
         // 192 or 348, which the clamp guarantees.
         if ((angle = clamp(aimAngle + direction * step, 192, 348)) != previous) {
            aimAngle = angle;
            lastActionTime = now;
            redrawNeeded = true;
            aimOffset = direction * step;
            int base;
            int extra;
            if (gameMode == 2) {
               base = aimLengthBase;
               extra = sinScaled(now / 2, aimLengthBase / 8);
            } else {
               base = aimLengthBase;
               // With base 20 and an offset of 9, the extra is 20*3/12 = 5, so the target is 25.
               extra = aimLengthBase * min(abs(aimOffset), 3) / 12;
            }

            aimLengthTarget = base + extra;
            return;
         }
      }

      aimLengthTarget = aimLengthBase;
   }

   public static final void handleFireInput() {
      if (isFireActive()) {
         tryFireShot();
         clearHeld();
         clearPressed();
      }

   }

   private static void tryFireShot() {
      if (loadedColor != -1 && !shotInFlight && ceilingY == ceilingTargetY) {
         fireShot(true);
      }

   }

   public static final void fireShot(boolean launch) {
      if (!shotInFlight) {
         // The first prepareShot and the trace in moveFlyingBubble find where the shot would land
         // (landedY). The second prepareShot moves the aim target back to the launcher before the
         // real flight starts.
         prepareShot();
         if (launch) {
            shotTimer = frameDelay * 40;
            moveFlyingBubble();
            landedY = cursorY;
            prepareShot();
            startShotFlight();
         } else {
            shotTimer = frameDelay * 40;
         }

      }
   }

   private static void prepareShot() {
      resetCounters();
      int angle = aimAngle;
      // The preview length from the launcher is at most 20.
      int length = min(20, aimLength);
      int x = EffectManager.offsetX(launcherCenterX, angle, length);
      int y = EffectManager.offsetY(launcherCenterY, angle, length);
      setAimTarget(toFixed(x), toFixed(y), false);
      shotAngle = angle;
   }

   /**
    * No new shot can start while stages resolve. The queued loadedColor becomes the shot color and
    * the queue empties.
    */
   private static void startShotFlight() {
      if (loadedColor != -1 && !shotInFlight && stageStartTimes[0] == -1) {
         shotFinished = false;
         revealedOnLanding = false;
         lastHitCount = 0;
         rowProgressDelta = 0;
         resetComboCounters();
         shotTimer = frameDelay;
         lastShotMillis = getFrameTime();
         shotInFlight = true;
         redrawNeeded = true;
         stageStartTimes[0] = -1;
         // Number of cells a color 10 shot may pierce in checkCollision before it stops.
         piercesLeft = 3;
         aimLength = 0;
         aimLengthTarget = aimLengthBase;
         currentBubbleColor = loadedColor;
         loadedColor = -1;
         shotColor = currentBubbleColor;
         ++shotCount;
         removalIndex = 0;
      }

   }

   public static final void resetComboCounters() {
      poppedCount = 0;
      droppedCount = 0;
   }

   /**
    * Restores the generator to randomSeed and replays `steps` draws, so randomCalls ends equal to
    * steps and the sequence continues exactly as it did after that many calls. The bound used
    * while replaying does not matter, because each call consumes one nextInt.
    */
   public static final void seedRandom(int steps) {
      randomCalls = 0;
      random.setSeed(randomSeed);

      // replay the sequence up to the requested position
      for(int remaining = steps; remaining > 0; --remaining) {
         nextRandom(1);
      }

   }

   /**
    * bound must be positive, because `% 0` throws ArithmeticException. Every call counts toward
    * randomCalls, so adding or removing a draw anywhere shifts all later values and breaks replay
    * through seedRandom.
    */
   public static final int nextRandom(int bound) {
      int value = abs(random.nextInt()) % bound;
      ++randomCalls;
      return value;
   }

   public static final void resetShooterState() {
      aimLengthBase = 20;
      aimAngle = 270;
      aimLength = 20;
      aimLengthTarget = 20;
   }

   public static final void clearPendingShot(boolean clearAll) {
      if (clearAll) {
         previewColor = -1;
         currentBubbleColor = -1;
         loadedColor = -1;
      } else {
         currentBubbleColor = -1;
         requestRedraw(8);
      }

   }

   public static final int pickNextBubbleColor(boolean allowSpecial) {
      // Returns -1 on an empty board.
      if (bubbleCount == 0) {
         return -1;
      } else {
         int color = 0;
         boolean chosen;
         // Values 0 to 8 of 100, a 9% chance of a special color 7 to 11. Invalid ones advance
         // cyclically within that range, 11 to 7; mode 5 leaves only 9 and 10.
         if (allowSpecial && nextRandom(100) <= 8) {
            color = 7 + nextRandom(5);

            while(!isValidColor(gameMode, color)) {
               color = 7 + (color - 7 + 1) % 5;
            }

            chosen = true;
         } else {
            chosen = false;
         }

         while(true) {
            if (chosen) {
               // A rejected special falls back to an ordinary color 0 to 6.
               if (!isSpecialColor((byte)color) && !isColorInPlay(color)) {
                  chosen = false;
                  continue;
               }

               if (gameMode == 4 && allowSpecial && nextRandom(100) <= 40) {
                  color = 11;
               }

               if (allowSpecial && forcedColor != -1) {
                  color = forcedColor;
               }

               // Color 11 is never returned; it becomes 15 to 19.
               if (color == 11) {
                  color = 15 + nextRandom(5);
               }

               return color;
            }

            color = nextRandom(7);
            chosen = true;
         }
      }
   }

   public static final boolean isValidColor(int mode, int color) {
      if (mode == 5) {
         return color != 11 && color != 8 && color != 7;
      }

      if (mode == 4 || mode == 6) {
         return true;
      }

      return color != 11;
   }

   public static final void buildInitialGrid(int fillLevel) {
      // totalRows 18 with fillLevel 3 fills 6 rows.
      int totalRows = (bottomLine - headerHeight) / 12;
      int filledRows = totalRows * fillLevel / 9;
      bubbleCount = 0;

      for(int row = boardRows - 1; row >= 0; --row) {
         fillRow(filledRows, row, true);
      }

      evenRowParity = true;
      // Firing is allowed only while ceilingY equals this starting value.
      ceilingY = gridTopY + 6;
      ceilingTargetY = ceilingY;
   }

   private static final void fillRow(int filledRows, int row, boolean evenParity) {
      int typeLimit = getCellTypeLimit();

      for(int col = boardCols - 1; col >= 0; --col) {
         if (row < filledRows && (!evenParity || row % 2 == col % 2) && (evenParity || row % 2 != col % 2)) {
            // Table value v gives v+1 chances in 100. Row 0 and mode 5 never get blocks.
            boolean block = gameMode != 5 && row != 0 && nextRandom(100) <= (gameMode == 4 ? blockChancesMode4 : blockChances)[difficulty];
            setCell(row, col, block ? (byte)12 : (byte)nextRandom(typeLimit));
            hiddenCells[row][col] = gameMode == 5;
         } else {
            board[row][col] = -1;
            hiddenCells[row][col] = false;
         }
      }

   }

   /**
    * Any change to slot 0 restarts the slot 1 sub-step counter.
    */
   public static final void setStage(int slot, int value) {
      stageCounters[slot] = value;
      stageStartTimes[slot] = getFrameTime();
      if (slot == 0) {
         stageCounters[1] = 0;
      }

   }

   public static final void advanceStage(int slot) {
      ++stageCounters[slot];
      stageStartTimes[slot] = getFrameTime();
      if (slot == 0) {
         stageCounters[1] = 0;
      }

   }

   public static final void advanceIfElapsed(int slot, int delay) {
      int now;
      if ((now = getFrameTime()) - stageStartTimes[slot] > delay) {
         ++stageCounters[slot];
         stageStartTimes[slot] = now;
      }

   }

   public static final void moveFlyingBubble() {
      if (shotAngle != -1 && shotTimer != -1) {
         // Mode 2 traces the preview with steps three times longer while idle.
         int stepLength = !shotInFlight && gameMode == 2 ? 12288 : 4096;

         for(int remaining = shotTimer; remaining > 0; remaining -= stepLength) {
            int x = EffectManager.offsetX(cursorX, shotAngle, stepLength);
            int y;
            // Reaching the ceiling pins y to it and snaps immediately.
            if ((y = EffectManager.offsetY(cursorY, shotAngle, stepLength)) < toFixed(ceilingY)) {
               cursorY = toFixed(ceilingY);
               snapToNearestCell();
               return;
            }

            // Results 0 and 1 (a wall bounce) keep stepping. Only 2 stops the trace.
            int result = checkCollision(x, y);
            if (result == 2) {
               snapToNearestCell();
               return;
            }
         }

      }
   }

   /**
    * The stages are tested in sequence within one call, so a stage that advances can let the next
    * one run in the same frame. Slot 0 holds the main stage. Slot 1 holds sub-steps that only the
    * color 8 shot uses.
    */
   private static void updateShotStages() {
      if (stageCounters[0] == 0) {
         if (gameMode == 5 && currentBubbleColor != -1) {
            revealedOnLanding = revealNeighbors(hitRow, hitCol, currentBubbleColor);
            uncoverNeighbors(hitRow, hitCol);
         }

         advanceStage(0);
      }

      if (stageCounters[0] == 1) {
         if (shotColor == 10) {
            advanceStage(0);
         } else {
            advanceIfElapsed(0, revealedOnLanding ? 400 : 50);
         }
      }

      if (stageCounters[0] == 2) {
         if (shotColor != 8) {
            if (shotColor == 9) {
               currentBubbleColor = -1;
               explodeAt(hitRow, hitCol);
            }

            advanceStage(0);
         } else if (stageCounters[1] == 0) {
            currentBubbleColor = pickNextBubbleColor(false);
            lastHitCount = recolorNeighbors(hitRow, hitCol);
            advanceStage(1);
         } else if (stageCounters[1] == 1) {
            // Only color 8 reaches this line. With 6 flagged cells the wait is 300 + 6*300/3 = 900
            // ms.
            advanceIfElapsed(1, shotColor == 8 ? 300 + lastHitCount * 300 / 3 : 200);
         } else if (stageCounters[1] == 2) {
            // Measured from stageStartTimes[0], which advanceStage(1) leaves unchanged. The 400 ms
            // therefore count from entering stage 2, not from reaching this sub-step.
            advanceIfElapsed(0, 400);
         }
      }

      if (stageCounters[0] == 3) {
         finishShot();
      }

   }

   public static void explodeAt(int row, int col) {
      removeCell(row, col, false, true);
      explodeNeighbors(row, col);
      dropUnanchoredNeighbors(row, col);
      EffectManager.add(23, col, row, 9, randomBelow(12), getFrameTime(), 1500);
      redrawNeeded = true;
   }

   private static void finishShot() {
      // shotFinished makes this run once per shot; startShotFlight clears it.
      if (!shotFinished) {
         // Colors 9 and 10 leave no bubble of their own.
         if (currentBubbleColor != -1 && currentBubbleColor != 9 && currentBubbleColor != 10) {
            landBubble(fromFixed(cursorX), fromFixed(cursorY));
         }

         if (gameMode == 4 || gameMode == 6) {
            tickCountdownBubbles(hitRow, hitCol);
         }

         // Must run before showScorePopup, which adds 2 to poppedCount for color 9
         // shots.
         showComboText();
         showScorePopup(fromFixed(cursorX), max(24, fromFixed(cursorY)));
         clearPendingShot(false);
         ++rowProgressDelta;
         addRowProgress(rowProgressDelta);
         shotInFlight = false;
         stageStartTimes[0] = -1;
         shotFinished = true;
      }
   }

   public static final void showComboText() {
      // The pop bonus needs at least 4 and the drop bonus at least 2; both are capped at 3. With 7
      // drops the drop bonus is (7-2)/2 = 2. The pop bonus wins only when strictly greater and the
      // shot is not color 9.
      int popBonus = min(3, poppedCount - 4);
      int dropBonus = droppedCount < 2 ? -1 : min(3, (droppedCount - 2) / 2);
      if (popBonus >= 0 && popBonus > dropBonus && shotColor != 9) {
         EffectManager.add(72, popBonus, 0, 36, -1, getFrameTime() + 900, 1700);
      } else if (dropBonus >= 0) {
         EffectManager.add(71, dropBonus, 0, 36, -1, getFrameTime() + 900, 1700);
      }

      if (poppedCount == 0 && shotColor == 10) {
         EffectManager.add(27, hitCol, hitRow, 0, 0, getFrameTime(), 600);
      }

   }

   public static void showScorePopup(int x, int y) {
      int points = 0;
      if (poppedCount > 0) {
         if (shotColor == 9) {
            poppedCount += 2;
         }

         if (shotColor == 10) {
            points = poppedCount * 10;
         } else if (poppedCount >= 3) {
            int extra = 0;

            // extra is 1+2+…+(n-3). For n = 5, extra = 3 and points = 10 + 30 - 5 + 3 = 38; n = 3
            // gives 10.
            for(int count = poppedCount - 3; count > 0; --count) {
               extra += count;
            }

            points = 10 + extra * 10 - poppedCount + 3;
         }
      }

      int total;
      // Adds 10 times the square of droppedCount; 2 adds 40.
      if ((total = points + droppedCount * droppedCount * 10) > 0) {
         setScore(score + total);
         EffectManager.add(70, x, y, 36, total, getFrameTime() + 500, 1000);
      }

   }

   private static final boolean convertNextRow(byte color) {
      if (color != -1) {
         currentBubbleColor = color;
      }

      if (color != -1) {
         previewColor = color;
      }

      if (color != -1) {
         loadedColor = color;
      }

      // converts one row per call, starting from the bottom
      for(int row = boardRows - 1; row >= 0; --row) {
         boolean changed = false;

         for(int col = 0; col < boardCols; ++col) {
            if (board[row][col] != -1 && board[row][col] != color) {
               board[row][col] = color;
               if (color == -1) {
                  --bubbleCount;
               }

               hiddenCells[row][col] = false;
               changed = true;
            }
         }

         if (changed) {
            lastActionTick = getFrameTime();
            return true;
         }
      }

      return false;
   }

   private static void landBubble(int x, int y) {
      int row = pixelToRow(y);
      int col = pixelToColumn(x);
      setCell(row, col, (byte)currentBubbleColor);
      if (gameMode == 5) {
         hiddenCells[row][col] = false;
      }

      drawCell(screenGraphics, row, col, (byte)currentBubbleColor, false);
      int connected = countConnectedCells(row, col, currentBubbleColor);
      clearVisitedMarks();
      // Needs 3 or more connected cells including the new one. Values 13 and up never clear here.
      if (connected >= 3 && currentBubbleColor < 13) {
         clearConnectedCells(row, col, currentBubbleColor);
      } else if (gameMode == 3) {
         // One random recolor per 6 wildcard cells; 13 gives 2.
         int changes = countBubbles((byte)-2) / 6;

         while(changes > 0 && recolorRandomBubble()) {
            --changes;
         }

         requestRedraw(4);
      }

      shotAngle = -1;
   }

   /**
    * Tries each of the 7 colors once, starting at a random one. Only colors with 2 or more cells
    * qualify. The replacement is random and may equal the old color. Returns false if no color
    * qualifies.
    */
   private static final boolean recolorRandomBubble() {
      int first = nextRandom(7);
      int color = first;
      int tries = 6;

      while(tries >= 0) {
         int count;
         if ((count = countBubbles((byte)color)) <= 1) {
            color = (first + tries) % 7;
            --tries;
            continue;
         }

         int target = nextRandom(count);

         for(int row = 0; row < boardRows; ++row) {
            for(int col = boardCols - 1; col >= 0; --col) {
               if (board[row][col] == color) {
                  if (target == 0) {
                     board[row][col] = (byte)nextRandom(7);
                     EffectManager.add(21, col, row, 0, 0, getFrameTime(), 600);
                     return true;
                  }

                  --target;
               }
            }
         }

         break;
      }

      return false;
   }

   private static int countBubbles(byte type) {
      int count = 0;

      for(int col = boardCols - 1; col >= 0; --col) {
         for(int row = boardRows - 1; row >= 0; --row) {
            byte cell = board[row][col];
            if (type == -2 && isPlainColor(cell) || cell == type) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Every call adds one to bubbleCount, so write only into empty cells.
    */
   private static void setCell(int row, int col, byte value) {
      board[row][col] = value;
      ++bubbleCount;
   }

   public static final int checkCollision(int x, int y) {
      int pixelX = fromFixed(x);
      int pixelY = fromFixed(y);
      int centerCol = pixelToColumn(pixelX);
      int centerRow = pixelToRow(pixelY);

      for(int col = centerCol - 2; col <= centerCol + 2; ++col) {
         for(int row = centerRow - 1; row <= centerRow + 1; ++row) {
            // Filled cells sit only where row and column parity agree, so horizontal neighbours
            // are two columns apart. That is why the scan covers columns ±2 but rows only ±1. The
            // x test is inclusive and the y test is strict.
            if (col >= 0 && col < boardCols && row >= 0 && row < boardRows && board[row][col] != -1 && abs(columnToPixelX(col) - pixelX) <= collisionRadiusX && abs(rowToPixelY(row) - pixelY) < collisionRadiusY) {
               // Returns 0 after each of the first hits so the flight continues, then 2 on the
               // last hit so the shot snaps.
               if (shotInFlight && currentBubbleColor == 10 && piercesLeft > 0) {
                  // piercing shot destroys a limited number of cells before stopping
                  --piercesLeft;
                  removeCell(row, col, false, false);
                  dropUnanchoredNeighbors(row, col);
                  if (piercesLeft == 0) {
                     return 2;
                  }

                  return 0;
               }

               return 2;
            }
         }
      }

      if (bounceOffWall(x)) {
         return 1;
      }

      setAimTarget(x, y, false);
      return 0;
   }

   public static final boolean bounceOffWall(int x) {
      boolean hitLeft = x < toFixed(6 + bubbleSize) && shotAngle < 270;
      boolean hitRight = !hitLeft && x > toFixed(Metrics.width - 6 - bubbleSize) && shotAngle > 270;
      if (!hitLeft && !hitRight) {
         return false;
      } else {
         // mirror the direction around the vertical
         shotAngle += 2 * (270 - shotAngle);
         setAimTarget(toFixed(hitLeft ? 6 : Metrics.width - 6), cursorY, false);
         return true;
      }
   }

   public static final void snapToNearestCell() {
      int pixelX = fromFixed(cursorX);
      int pixelY = fromFixed(cursorY);
      int centerCol = pixelToColumn(pixelX);
      int centerRow = pixelToRow(pixelY);
      long bestDistance = Long.MAX_VALUE;
      int bestX = -1;
      int bestY = -1;
      int bestCol = -1;
      int bestRow = -1;

      for(int col = centerCol - 2; col <= centerCol + 2; ++col) {
         for(int row = centerRow - 1; row <= centerRow + 1; ++row) {
            // Candidates are empty cells of the active parity (evenRowParity picks row%2 == col%2,
            // as buildInitialGrid fills). A candidate must also be in row 0 or touch an occupied
            // cell.
            if (col >= 0 && col < boardCols && row >= 0 && row < boardRows && (evenRowParity && row % 2 == col % 2 || !evenRowParity && row % 2 != col % 2) && board[row][col] == -1) {
               int cellX = columnToPixelX(col);
               int cellY = rowToPixelY(row);
               int dx = pixelX - cellX;
               int dy = pixelY - cellY;
               long distance;
               if ((distance = dx * dx + dy * dy) < bestDistance && (row == 0 || hasNeighborAnchor(row, col))) {
                  bestDistance = distance;
                  bestX = cellX;
                  bestY = cellY;
                  bestCol = col;
                  bestRow = row;
               }
            }
         }
      }

      // No legal cell near the landing point. During a flight this sets roundOver, which
      // sends updateGame into its round-end branch.
      if (bestDistance < Long.MAX_VALUE) {
         shotTimer = 0;
         setAimTarget(toFixed(bestX), toFixed(bestY), true);
         if (shotInFlight) {
            setStage(0, 0);
            hitCol = bestCol;
            hitRow = bestRow;
            if (currentBubbleColor == 7) {
               // pick the color that connects to the most cells at the landing spot
               int bestCount = -1;
               byte bestColor = -1;
               // Starting from a random color means ties go to a random color, since only a
               // strictly larger count replaces the best.
               byte color = (byte)nextRandom(7);

               for(int tries = 6; tries >= 0; --tries) {
                  // Each trial color is written into the board temporarily. The cell is reset to
                  // -1 afterwards. Visited marks must be cleared between trials, or the next count
                  // would skip cells.
                  board[bestRow][bestCol] = color;
                  int connected = countConnectedCells(bestRow, bestCol, color);
                  clearVisitedMarks();
                  if (connected > bestCount) {
                     bestCount = connected;
                     bestColor = color;
                  }

                  color = (byte)((color + 1) % 7);
               }

               board[bestRow][bestCol] = -1;
               currentBubbleColor = bestColor;
               if (!isColorInPlay(currentBubbleColor)) {
                  // The reroll draws more values from the shared random sequence.
                  while(!isColorInPlay(currentBubbleColor)) {
                     currentBubbleColor = nextRandom(7);
                  }
               }
            }
         }
      } else if (shotInFlight) {
         roundOver = true;
      }

   }

   public static final boolean hasNeighborAnchor(int row, int col) {
      return countNeighborsMatching(row, col, -1) > 0;
   }

   /**
    * neighborOffsets holds 6 row/column pairs. Type -1 matches any occupied cell, -2 matches
    * wildcards, and other values match exactly. Cells out of bounds never match.
    */
   public static final int countNeighborsMatching(int row, int col, int type) {
      int count = 0;

      for(int index = 5; index >= 0; --index) {
         if (matchesCell(row + neighborOffsets[index * 2], col + neighborOffsets[index * 2 + 1], type)) {
            ++count;
         }
      }

      return count;
   }

   public static final boolean matchesCell(int row, int col, int type) {
      return !inBounds(row, col) ? false : (board[row][col] == -1 ? false : type == -2 && isPlainColor(board[row][col]) || type == -1 || type == board[row][col]);
   }

   public static final void updateDropSpeed() {
      if (!shotInFlight) {
         int distance;
         // Near the bottom means within 12 px of bottomLine and within 36 px of the centre. Under
         // 6 px gives speed 10, otherwise 15, and 20 elsewhere.
         boolean nearBottom = (distance = bottomLine - fromFixed(cursorY)) < 12 && abs(fromFixed(cursorX) - Metrics.width / 2) < 36;
         int previous = aimLengthBase;
         aimLengthBase = nearBottom ? (distance < 6 ? 10 : 15) : 20;
         // Retargets only when the base changes, so an aim-driven target set this frame is not
         // overwritten.
         if (previous != aimLengthBase) {
            aimLengthTarget = aimLengthBase;
         }
      }

      if (aimLength != aimLengthTarget) {
         // Moves halfway per call with integer division; 20 toward 10 goes 15, 12, 11, 10.
         aimLength = (aimLength + aimLengthTarget) / 2;
      }

   }

    /**
     * Integer division truncates toward zero, so offsets from -5 to -1 map to column 0 rather than
     * -1.
     */
    public static final int pixelToColumn(int pixelX) {
        return (pixelX - bubbleSize - 6) / cellWidth;
    }

    public static final int columnToPixelX(int column) {
        return bubbleSize + column * cellWidth + 6;
    }

    public static final int pixelToRow(int pixelY) {
        // Rows are 12 pixels tall. ceilingY is used here as a pixel y offset.
        return (pixelY - ceilingY) / 12;
    }

    public static final int rowToPixelY(int row) {
        return ceilingY + row * 12;
    }

    /**
     * Counts the group of same-coloured cells reachable from (row, col) over the six neighbour
     * offset pairs in neighborOffsets. Every counted cell is left marked (+50), which stops the
     * recursion from counting it twice, so the caller must run clearVisitedMarks afterwards.
     */
    public static final int countConnectedCells(int row, int col, int color) {
        if (!matchesCell(row, col, color)) {
            return 0;
        }
        markVisited(row, col);
        int count = 1;
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            // isUnmarkedBubble rejects cells already marked (50 or more), so a cell is never entered
            // twice.
            if (isUnmarkedBubble(nr, nc)) {
                count += countConnectedCells(nr, nc, color);
            }
        }
        return count;
    }

    /**
     * Removes the whole group. removeCell sets each cell to -1 before its neighbours are
     * visited, so a revisit finds -1 rather than the colour.
     */
    public static final void clearConnectedCells(int row, int col, int color) {
        if (!matchesCell(row, col, color)) {
            return;
        }
        removeCell(row, col, false, false);
        for (int n = 5; n >= 0; n--) {
            clearConnectedCells(row + neighborOffsets[n * 2], col + neighborOffsets[n * 2 + 1], color);
        }
        // This runs as each recursive call unwinds, after the neighbours have been removed, so the
        // ceiling check below sees the board with the group gone.
        dropUnanchoredNeighbors(row, col);
    }

    /**
     * Every neighbour is tried, and the result tells whether any of them revealed.
     */
    public static final boolean revealNeighbors(int row, int col, int color) {
        boolean revealed = false;
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            revealed = revealCell(nr, nc, color) || revealed;
        }
        return revealed;
    }

    public static final boolean revealCell(int row, int col, int color) {
        if (inBounds(row, col) && hiddenCells[row][col] && matchesCell(row, col, color)) {
            // Clearing the flag first stops the recursion from coming back to this cell.
            hiddenCells[row][col] = false;
            requestRedraw(4);
            for (int n = 5; n >= 0; n--) {
                revealCell(row + neighborOffsets[n * 2], col + neighborOffsets[n * 2 + 1], color);
            }
            return true;
        }
        return false;
    }

    public static final boolean inBounds(int row, int col) {
        if (col >= 0 && col < boardCols && row >= 0 && row < boardRows) {
            return true;
        }
        return false;
    }

    public static final boolean isUnmarkedBubble(int row, int col) {
        if (inBounds(row, col) && board[row][col] != -1 && board[row][col] < 50) {
            return true;
        }
        return false;
    }

    // A cell is marked as visited by adding 50 to its value.
    public static final void markVisited(int row, int col) {
        if (board[row][col] != -1) {
            board[row][col] += 50;
        }
    }

    public static final void clearVisitedMarks() {
        for (int col = boardCols - 1; col >= 0; col--) {
            for (int row = boardRows - 1; row >= 0; row--) {
                if (board[row][col] >= 50) {
                    board[row][col] -= 50;
                }
            }
        }
    }

    /**
     * Any neighbour with no covered path to row 0 is removed as a burst, and dropConnected then
     * removes everything touching it.
     */
    public static final void dropUnanchoredNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1) && !isAnchored(nr, nc)) {
                removeCell(nr, nc, true, false);
                dropConnected(nr, nc, true);
            }
        }
    }

    public static final void dropConnected(int row, int col, boolean burst) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1)) {
                removeCell(nr, nc, burst, false);
                dropConnected(nr, nc, burst);
            }
        }
    }

    public static final void explodeNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1)) {
                byte cell;
                // A cell from 13 to 20 adds to poppedCount here and again in removeCell.
                // explodeAt runs while the cell still holds its value, before removeCell
                // empties it.
                if ((cell = board[nr][nc]) >= 13 && cell <= 20) {
                    poppedCount++;
                    explodeAt(nr, nc);
                }
                removeCell(nr, nc, false, true);
                dropUnanchoredNeighbors(nr, nc);
            }
        }
    }

    /**
     * Empty cells return at once, so the counters change at most once per cell. A burst adds to
     * droppedCount and takes one from rowProgressDelta; any other removal adds to poppedCount.
     */
    private static void removeCell(int row, int col, boolean burst, boolean falling) {
        byte color;
        if ((color = board[row][col]) == -1) {
            return;
        }
        if (burst) {
            droppedCount++;
        } else {
            poppedCount++;
        }
        board[row][col] = -1;
        bubbleCount--;
        repaintBackgroundAt(screenGraphics, columnToPixelX(col), rowToPixelY(row));
        if (burst) {
            rowProgressDelta--;
        }
        int x = columnToPixelX(col);
        int y = rowToPixelY(row);
        int time = getFrameTime();
        int slotType;
        int slotA;
        int slotB;
        int slotC;
        int slotD;
        int slotTime;
        int slotDelay;
        if (burst) {
            EffectManager.add(73, x, y, col, row, time, 1500);
            slotType = 48 + color;
            slotA = x;
            slotB = y;
            slotC = col;
            slotD = row;
            slotTime = time;
            slotDelay = 1200;
        } else if (falling) {
            slotType = 24;
            slotA = col;
            slotB = row;
            slotC = color;
            slotD = randomBelow(12);
            slotTime = getFrameTime();
            slotDelay = 1700;
        } else {
            int delayBase;
            int delayStep;
            if (shotColor == 10) {
                slotType = 27 + color;
                slotA = col;
                slotB = row;
                slotC = 0;
                slotD = 0;
                slotTime = time;
                delayBase = 1500;
                delayStep = 800;
            } else {
                slotType = 0 + color;
                slotA = col;
                slotB = row;
                slotC = 0;
                slotD = 0;
                slotTime = time;
                delayBase = 1200;
                delayStep = 600;
            }
            // Later removals in a sequence are delayed longer, up to a cap. Example on a normal
            // level: sequence 3 gives min(1200, 600 + 300) = 900, and sequence 6 or more gives
            // 1200. Level 10 uses 800 + 100 per step, capped at 1500.
            slotDelay = min(delayBase, delayStep + removalIndex * 100);
        }
        EffectManager.add(slotType, slotA, slotB, slotC, slotD, slotTime, slotDelay);
        // This runs for every spawned effect, bursts and falls included.
        removalIndex++;
    }

    /**
     * searchPathToTop leaves marks on every cell it entered, including when it stops early on success.
     * Clearing them here restores the board values before they are read again.
     */
    public static final boolean isAnchored(int row, int col) {
        boolean reachable = searchPathToTop(row, col);
        clearVisitedMarks();
        return reachable;
    }

    private static final boolean searchPathToTop(int row, int col) {
        // Row 0 counts as reached without being marked, even when the search starts there.
        if (row == 0) {
            return true;
        }
        markVisited(row, col);
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (isUnmarkedBubble(nr, nc) && searchPathToTop(nr, nc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when type is found anywhere, or when no colour cell exists at all. It returns
     * false only when type is absent but other colour cells remain.
     */
    public static final boolean isColorInPlay(int type) {
        int hasOther = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                byte cell;
                if ((cell = board[row][col]) == type) {
                    return true;
                }
                if (isPlainColor(cell)) {
                    hasOther = 1;
                }
            }
        }
        if (hasOther == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the pixel y of the lowest non-empty row plus half a row, or 0 for an empty board.
     * Cells marked visited also count as filled.
     */
    public static final int lowestBubbleY() {
        for (int row = boardRows - 1; row >= 0; row--) {
            for (int col = boardCols - 1; col >= 0; col--) {
                if (board[row][col] != -1) {
                    return rowToPixelY(row) + 6;
                }
            }
        }
        return 0;
    }

    /**
     * Clears the flags of the six neighbours only, not of (row, col) itself.
     */
    public static final void uncoverNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (inBounds(nr, nc)) {
                hiddenCells[nr][nc] = false;
                requestRedraw(4);
            }
        }
    }

    /**
     * The delays are 300 + (count - flagged) * 100. With count 3, the neighbours start at 600, 500
     * and 400, and the centre at 700. The centre effect is always spawned, at 400 when count is 0.
     */
    public static final int recolorNeighbors(int row, int col) {
        int count = countNeighborsMatching(row, col, -2);
        int time = getFrameTime();
        byte flagged = 0;
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (inBounds(nr, nc) && isPlainColor(board[nr][nc])) {
                board[nr][nc] = (byte) pickNextBubbleColor(false);
                EffectManager.add(21, nc, nr, 0, 0, time, 300 + (count - flagged) * 300 / 3);
                requestRedraw(4);
                flagged++;
            }
        }
        EffectManager.add(21, col, row, 0, 0, time, 300 + (count + 1) * 300 / 3);
        return count;
    }

    /**
     * The count covers every cell from 13 to 20, including (row, col), and reads each value before
     * it is lowered. Cell 14 only gets effect 26. Cells 15 to 20 drop by one, and 13 is left as
     * is.
     */
    public static final void tickCountdownBubbles(int row, int col) {
        int count = 0;
        for (int cellRow = boardRows - 1; cellRow >= 0; cellRow--) {
            for (int cellCol = boardCols - 1; cellCol >= 0; cellCol--) {
                byte cell;
                if ((cell = board[cellRow][cellCol]) >= 13 && cell <= 20) {
                    count++;
                }
                if (cellRow != row || cellCol != col) {
                    int effType;
                    int effA;
                    int effB;
                    int effC;
                    int effD;
                    int effTime;
                    int effDelay;
                    if (cell == 14) {
                        effType = 26;
                        effA = cellCol;
                        effB = cellRow;
                        effC = cellCol;
                        effD = cellRow;
                        effTime = getFrameTime();
                        effDelay = 600;
                    } else {
                        if (cell < 15 || cell > 20) {
                            continue;
                        }
                        board[cellRow][cellCol] = (byte) (cell - 1);
                        requestRedraw(4);
                        effType = 22;
                        effA = cellCol;
                        effB = cellRow;
                        effC = cell;
                        effD = 0;
                        effTime = getFrameTime();
                        effDelay = 300;
                    }
                    EffectManager.add(effType, effA, effB, effC, effD, effTime, effDelay);
                }
            }
        }
        // When auto reveal is off and every remaining bubble is in the 13 to 20 range, each of
        // them is passed to explodeAt.
        if (!roundOver && count == bubbleCount) {
            for (int cellRow = boardRows - 1; cellRow >= 0; cellRow--) {
                for (int cellCol = boardCols - 1; cellCol >= 0; cellCol--) {
                    byte cell;
                    if ((cell = board[cellRow][cellCol]) >= 13 && cell <= 20) {
                        explodeAt(cellRow, cellCol);
                    }
                }
            }
        }
    }

    /**
     * Fixed point with 12 fraction bits, for example toFixed(3) = 12288.
     */
    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * The arithmetic shift rounds down, so fromFixed(-1) is -1, not 0.
     */
    public static final int fromFixed(int value) {
        return value >> 12;
    }

    /**
     * The effect pool has 40 slots. An expiry of -1 frees a slot, and drawEffects skips freed
     * slots.
     */
    public static final void onRoundEnd() {
        for (int i = 39; i >= 0; i--) {
            int type;
            if ((type = EffectManager.getEffectType(i)) == 77 || type == 71 || type == 72) {
                EffectManager.expiry[i] = -1L;
            }
        }
    }

    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Cheat codes, only honoured on screen 41.
    public static void handleCheatCode(int key) {
        if (cheatsEnabled) {
            if (getCurrentScreen() != 41) {
                return;
            }
            switch (key) {
                case 4369:
                    setPendingKey(59);
                    break;
                case 8739:
                    forcedColor = -1;
                    break;
                case 17476:
                    buildInitialGrid(0);
                    break;
                case 21845:
                    setScore(score + 25000);
                    break;
                case 21862:
                    setScore(score + 400);
                    break;
                case 21879:
                    setScore(score + 50);
                    break;
                case 34945:
                    for (int col = boardCols - 1; col >= 0; col--) {
                        for (int row = boardRows - 1; row >= 0; row--) {
                            hiddenCells[row][col] = !hiddenCells[row][col];
                        }
                    }
                    requestRedraw(4);
                    break;
                default:
                    break;
            }
            // The low byte is read as two hex digits standing for decimal digits. For example 0x11
            // gives 1 * 10 + 1 = 11, and 0x09 gives 9. Values above 11 are ignored.
            if (key >= 209664 && key <= 209681) {
                int digitValue;
                byte value;
                if ((value = (byte) ((digitValue = key & 0xff) / 16 * 10 + digitValue % 16)) <= 11) {
                    forcedColor = value;
                }
                return;
            }
        }
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static final int getFrameTime() {
        return gameClock.elapsedMillis;
    }

    public static void updateState() {
        gameMode = getCurrentValue();
    }

    public static void startGame() {
        EffectManager.reset();
        lifecycleState = 1;
    }

    /**
     * startGame runs only when lifecycleState is below 1. resumeRound runs every time.
     */
    public final void resumeOrStart() {
        if (lifecycleState < 1) {
            startGame();
        }
        resumeRound();
        lifecycleState = 2;
    }

    public static void showMenu() {
        updateGame();
    }

    public static void pauseGame() {
        pauseRound(true);
        lifecycleState = 3;
    }

    public static void stopRound() {
        resetGameClock();
        lifecycleState = 1;
    }

    /**
     * stopRound runs only when lifecycleState is 2 or more.
     */
    public final void destroyGame() {
        if (lifecycleState >= 2) {
            stopRound();
        }
        EffectManager.release();
        lifecycleState = 0;
    }

    public static boolean isGameOver() {
        if (gameMode == 6) {
            return true;
        }
        return false;
    }

    public static boolean hasRemainingCells() {
        if (bubbleCount > 0) {
            return true;
        }
        return false;
    }

    public static final int passThroughX(int value) {
        return value;
    }

    public static final int passThroughY(int value) {
        return value;
    }

    public static boolean isSimulated() {
        return false;
    }

    public static String buildStatusString() {
        return EffectManager.buildStatus(111, -1, -1, -1, levelScores[0], levelScores[1], levelScores[2], levelScores[3], levelScores[4], levelScores[5], levelScores[6]);
    }

    public static final void clearHudFlags() {
        hudDirtyFlags = 0;
    }

    public static final void requestRedraw(int flag) {
        hudDirtyFlags |= flag;
    }

    public static final void createBackBuffer() {
        // The size matches the Metrics set in initLayout. requestRedraw(-1) sets every flag bit,
        // so the first paint redraws everything.
        backBuffer = Image.createImage(128, 144);
        screenGraphics = backBuffer.getGraphics();
        requestRedraw(-1);
    }

    /**
     * With backBuffer null, the next paintFrame recreates it and repaints it in full.
     */
    public static final void releaseBackBuffer() {
        backBuffer = null;
        screenGraphics = null;
        System.gc();
    }

    public static void initLayout() {
        Metrics.originX = 0;
        Metrics.originY = 0;
        Metrics.width = 128;
        Metrics.height = 144;
        launcherX = Metrics.width / 2 - 7;
        launcherY = 126;
        launcherCenterX = launcherX + 7;
        launcherCenterY = launcherY + 7;
        previewTileY = 119;
        previewPieceY = 127;
        bannerY = 130;
        bottomLine = 113;
        // This evaluates to 6.
        headerHeight = max(6, max(4, 6));
        int remainder;
        // With the 128 x 144 layout: remainder = 107 % 12 = 11, half = 5, rest = 6. That gives
        // gridTopY 11 and bottomLine 107.
        int half = (remainder = (bottomLine - headerHeight) % 12) / 2;
        int rest = remainder - half;
        gridTopY = headerHeight + half;
        bottomLine -= rest;
        // Width 128 gives 128 % 12 / 2 = 4. Then boardCols = (128 - 8) / 6 - 1 = 19 and boardRows
        // = 101 / 12 + 1 = 9.
        bubbleSize = Metrics.width % 12 / 2;
        cellWidth = 6;
        boardCols = (Metrics.width - 2 * bubbleSize) / cellWidth - 1;
        boardRows = (bottomLine - headerHeight) / 12 + 1;
        // board and hiddenCells must be allocated before buildInitialGrid fills them.
        board = new byte[boardRows][boardCols];
        hiddenCells = new boolean[boardRows][boardCols];
        buildInitialGrid(initialRowCount());
        // Drops the old back buffer so the next frame is built from the new layout.
        releaseBackBuffer();
        listTopArrowSpace = 5;
        listBottomArrowSpace = 6 + transitionSpeed;
    }

    public static final void showSplash() {
        pushRect(8388752L);
        drawStringAt(0, getString(65), viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        popTransform();
    }

    public static final void paintFrame(boolean showScore) {
        Graphics screen = AppTHQsnoc.graphics;
        if (backBuffer == null) {
            createBackBuffer();
            drawHud(screenGraphics, false);
        } else if (hudDirtyFlags != 0) {
            drawHud(screenGraphics, false);
        }
        screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        int time = getFrameTime();
        // This reduces to: no current bubble, effects active, gameMode not 2, and more than 200 ms
        // since the last action.
        if (currentBubbleColor == -1 && EffectManager.isActive() && (gameMode == 2 || time - lastActionTime > 200) && gameMode != 2) {
            drawPath(screen);
        }
        if (shotInFlight) {
            drawShot(screen);
        }
        drawEffects(time);
        drawHighlightRing(screen, launcherX, launcherY, aimLength, aimAngle, true);
        if (loadedColor != -1) {
            drawQueuedPiece(screen, loadedColor);
        }
        drawTile(screen, 89, previewTileY, previewPhase, previewColor, 86, previewPieceY);
        if (showScore) {
            drawScore(AppTHQsnoc.graphics);
        }
        if (appliedUpdates != rowProgress) {
            drawProgressBar(screenGraphics);
        }
    }

    public static final void drawEffects(int time) {
        for (int idx = 39; idx >= 0; idx--) {
            int startTime;
            // Effects whose start time is still ahead are skipped until then.
            if (EffectManager.expiry[idx] != -1L && (startTime = EffectManager.startTime(idx)) <= time) {
                int col = EffectManager.getCol(idx);
                int row = EffectManager.getRow(idx);
                int type;
                if ((type = EffectManager.getEffectType(idx)) < 21) {
                    // Types 0 to 20 index effectColors directly.
                    drawGlowBlob(columnToPixelX(col), rowToPixelY(row), idx, time, effectColors[type - 0], 18);
                } else if (type == 21) {
                    int screenX = columnToPixelX(col);
                    int screenY = rowToPixelY(row);
                    int elapsed = time - startTime;
                    if (screenY < bottomLine) {
                        repaintBackgroundAt(graphics, screenX, screenY);
                    }
                    // The lift rises and falls over the first 100 ms only.
                    int lift = elapsed < 100 ? sinScaled(180 * elapsed / 100, 2) : 0;
                    drawPieceAt(graphics, screenX, screenY - lift, 8, false);
                } else if (type == 22) {
                    int screenX = columnToPixelX(col);
                    int screenY = rowToPixelY(row);
                    repaintBackgroundAt(graphics, screenX, screenY);
                    drawPieceAt(graphics, screenX + cosScaled(time + screenX + screenY, 2), screenY, (byte) EffectManager.getParam(idx), false);
                } else if (type != 23 && type != 24) {
                    if (type == 25) {
                        int screenX = columnToPixelX(col);
                        int screenY = rowToPixelY(row);
                        repaintBackgroundAt(graphics, screenX, screenY);
                        drawPieceAt(graphics, screenX, screenY, (byte) EffectManager.getParam(idx), true);
                    } else if (type == 26) {
                        int screenX = columnToPixelX(col);
                        int screenY = rowToPixelY(row);
                        drawPieceAt(graphics, screenX - 1 + randomBelow(3), screenY - 1 + randomBelow(3), 13, true);
                    } else if (type < 48) {
                        int screenX = columnToPixelX(col);
                        int screenY = rowToPixelY(row);
                        int elapsed = time - startTime;
                        int rings;
                        for (int ring = rings = sinScaled(180 * elapsed / EffectManager.getDuration(idx), 6); ring >= 0; ring--) {
                            graphics.setColor(30583 + ring * 8738);
                            drawDotRing(screenX, screenY, elapsed, rings, 6, ring);
                        }
                        drawGlowBlob(screenX, screenY, idx, time, 11206655, 9);
                    } else if (type < 69) {
                        int elapsed = time - startTime;
                        int effectParam = EffectManager.getParam(idx);
                        int extra;
                        int px;
                        int py;
                        // Phase one, the first 300 ms, is an arc. At 300 ms the slot is rewritten
                        // with extra 4095 and the position clamped to 0 or more, and from then on
                        // the digit flies along an angle. The duration must exceed 300 or the
                        // distance divides by zero or goes negative.
                        if ((extra = EffectManager.getExtra(idx)) == 4095) {
                            int angle = 90 + cosScaled(180 * (effectParam - (hitCol - boardCols / 2)) / boardCols, 10);
                            int distance = (elapsed - 300) * 12 * 7 / (EffectManager.getDuration(idx) - 300);
                            px = EffectManager.offsetX(col, angle, distance);
                            py = EffectManager.offsetY(row, angle, distance);
                        } else {
                            int step = (effectParam - hitCol) * 12 * 4 / boardCols;
                            py = row - sinScaled(180 * elapsed / 300, 6);
                            px = col + elapsed * step / 300;
                            if (elapsed >= 300) {
                                EffectManager.updateEffect(idx, -1L, max(0, px), max(0, py), -1L, 4095L);
                            }
                        }
                        drawDigitChar(px, py, type);
                    } else if (type == 70) {
                        drawRisingText(time, idx, col, row, EffectManager.numberText(EffectManager.getExtra(idx)), 0);
                    } else if (type == 71) {
                        int centerX = Metrics.width / 2;
                        int centerY = Metrics.height / 2;
                        String text = getString(75 + EffectManager.getCol(idx));
                        if (animFrame / 4 % 2 == 0) {
                        }
                        drawRisingText(time, idx, centerX, centerY, text, 0);
                    } else if (type == 72) {
                        int centerX = Metrics.width / 2;
                        int centerY = Metrics.height / 2;
                        String text = getString(71 + EffectManager.getCol(idx));
                        if (animFrame / 4 % 2 == 0) {
                        }
                        drawRisingText(time, idx, centerX, centerY, text, 0);
                    } else if (type == 73) {
                        int elapsed = time - startTime;
                        int effectParam = EffectManager.getParam(idx);
                        int extra = EffectManager.getExtra(idx);
                        if (elapsed > 300) {
                            int angle = 90 + cosScaled(180 * (effectParam - (hitCol - boardCols / 2)) / boardCols, 25);
                            int distance = elapsed * 12 * 4 / EffectManager.getDuration(idx);
                            col = EffectManager.offsetX(col, angle, distance);
                            row = EffectManager.offsetY(row, angle, distance);
                        }
                        // The spread grows from 4 to 28 over 1500 ms.
                        int spread = 4 + elapsed * 12 * 2 / 1500;
                        int count;
                        // At least 3 icons are drawn, even when droppedCount is lower.
                        for (int k = (count = max(3, droppedCount)) - 1; k >= 0; k--) {
                            int hue = (extra * boardCols + effectParam + startTime + k * 5) % 360;
                            int share = k * 100 / count;
                            drawOrbitIcon(col, row - 6, elapsed + share, 1500 - share, 800 - share, spread, count, k, hue);
                        }
                    } else {
                        int iconId;
                        if (type == 74) {
                            iconId = 112;
                        } else if (type == 75) {
                            iconId = 113;
                        } else {
                            if (type != 76) {
                                continue;
                            }
                            iconId = 114;
                        }
                        drawLabelCentered(time, idx, iconId, 0);
                    }
                } else {
                    int screenX = columnToPixelX(col);
                    int screenY = rowToPixelY(row);
                    // Type 24 runs 200 ms behind type 23.
                    int fade = time - startTime + 300;
                    if (type == 24) {
                        fade -= 200;
                    }
                    if (fade < EffectManager.getDuration(idx) / 3) {
                        drawPieceAt(graphics, screenX, screenY, (byte) EffectManager.getParam(idx), false);
                    }
                    int extra = EffectManager.getExtra(idx);
                    screenX -= 6;
                    screenY -= 6;
                    // The sprite is drawn while fade is 800 or less, so scale runs from 0 to 12.
                    // For example, fade 400 gives scale 6.
                    int scale = fade * 12 / 800;
                    if (fade <= 800) {
                        drawRecordAt(graphics, 25, screenX + screenX % 6, screenY - (extra + screenY) % 3, scale);
                    }
                }
            }
        }
    }

	// rotating ring of single-pixel dots around a center
	private static void drawDotRing(int centerX, int centerY, int time, int radius, int dotCount, int shrink) {
		int ringRadius = max(0, radius - shrink);
		// A dotCount of 0 draws nothing and never reaches the division.
		for (int dot = dotCount; dot > 0; dot--) {
			// One degree of rotation every 3 time units, with dots spread evenly around 360
			// degrees.
			int angle = (time / 3 + dot * 360 / dotCount) % 360;
			int dotX = EffectManager.offsetX(centerX, angle, ringRadius);
			int dotY = EffectManager.offsetY(centerY, angle, ringRadius);
			fillRectangle(graphics, dotX, dotY, 1, 1);
		}
	}

	// animated frames while growing, then a fading cross
	private static void drawOrbitIcon(int centerX, int centerY, int time, int lifetime, int growTime, int radius, int count, int index, int baseAngle) {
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
		int size = (remaining = fadeTime - (time - growTime)) * 6 / 3 / fadeTime + randomBelow(2);
		graphics.setColor(randomBelow(4) == 0 ? 15658734 : EffectManager.fadeColor(15658734, remaining, fadeTime));
		if (size > 0) {
			drawHorizontalLine(graphics, x - size / 2, y, x + size / 2);
			drawVerticalLine(graphics, x, y - size / 2, y + size / 2);
		}
	}

	public static final void drawLabelCentered(int time, int effect, int textId, int offsetY) {
		String text = EffectManager.buildStatus(textId, EffectManager.getExtra(effect), -1, -1, -1, -1, -1, -1, -1, -1, -1);
		int x = Metrics.width / 2;
		int y = offsetY + Metrics.height * 14 / 32;
		if (animFrame / 4 % 2 == 0) {}
		drawRisingText(time, effect, x, y, text, 0);
	}

	public static final void drawRisingText(int time, int effect, int x, int y, String text, int font) {
		int elapsed = time - EffectManager.startTime(effect);
		int duration = EffectManager.getDuration(effect);
		int height = EffectManager.getParam(effect);
		// The angle goes from 270 to 450 degrees as elapsed goes from 0 to duration. duration must
		// be nonzero.
		drawStringAt(font, text, x, y - 6 - (sinScaled(270 + 180 * elapsed / duration, height) + height) / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawDigitChar(int x, int y, int charCode) {
		// Subtracting 48 maps the digit characters '0'..'9' to pieces 0..9.
		drawPieceAt(graphics, x, y, (byte) (charCode - 48), false);
	}

	public static final void drawGlowBlob(int x, int y, int effect, int time, int color, int maxSize) {
		int size;
		int rings = (size = sinScaled(30 + 150 * (time - EffectManager.startTime(effect)) / EffectManager.getDuration(effect), maxSize)) / 3;
		if (randomBelow(3) == 0) {
			color = EffectManager.fadeColor(color, 5, 3);
		}
		for (int ring = rings; ring >= 0; ring--) {
			int ringColor;
			if ((ringColor = EffectManager.fadeColor(color, rings - ring, rings)) != 1118481) {
				graphics.setColor(ringColor);
				int ringSize;
				int width = (ringSize = size - (rings - ring)) - randomBelow(1 + size / 2);
				int height = ringSize - randomBelow(1 + size / 2);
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
			setClipRect(g, 0, bottomLine, Metrics.width, Metrics.height - bottomLine);
			g.setColor(3355528);
			fillRectangle(g, 0, bottomLine, 128, Metrics.height);
			drawRecord(g, 24, 19, bannerY);
			if (showScore) {
				drawScore(g);
			}
			scoreShown = showScore;
			restoreClip(g);
		}
		if ((hudDirtyFlags & 4) != 0) {
			drawBoardBackground(g);
			drawBoard(g);
		}
		if ((hudDirtyFlags & 2) != 0) {
			// Bar bottom is at least headerHeight and at least ceilingY - 6.
			int barBottom = max(headerHeight + 6, ceilingY) - 6;
			fillHeaderBackground(g, barBottom);
			g.setColor(3355528);
			drawHorizontalLine(g, 0, barBottom - 1, Metrics.width);
			drawHorizontalLine(g, 0, barBottom - 2, Metrics.width);
			drawProgressBar(g);
			drawProgressMarker(g);
		}
		clearHudFlags();
	}

	public static final void drawBoardBackground(Graphics g) {
		fillBoardBackground(g, max(headerHeight + 6, ceilingY) - 6);
	}

	public static final void drawTile(Graphics g, int x, int y, int tile, int piece, int pieceX, int pieceY) {
		drawRecordAt(g, 17 + tile, x, y + 23, 0);
		int offset;
		// -128 marks tiles that show no piece
		if (piece != -1 && (offset = optionOffsets[tile]) != -128) {
			drawPieceAt(g, pieceX + 6 + offset, pieceY + 6, piece, false);
		}
	}

	private static void drawPath(Graphics g) {
		int step = animPhase % 4;
		// trailPoints holds x,y pairs. Each dot sits a quarter step further from the previous
		// point toward its own point as animPhase advances. Fewer than 2 points draws nothing.
		for (int index = pathLength - 1; index > 0; index--) {
			int x = trailPoints[index * 2];
			int y = trailPoints[index * 2 + 1];
			int prevX = trailPoints[(index - 1) * 2];
			int prevY = trailPoints[(index - 1) * 2 + 1];
			drawTrailDot(g, prevX + step * (x - prevX) / 4, prevY + step * (y - prevY) / 4);
		}
	}

	private static void drawTrailDot(Graphics g, int fixedX, int fixedY) {
		drawRecord(g, 9, fromFixed(fixedX), fromFixed(fixedY));
	}

	private static void drawQueuedPiece(Graphics g, int piece) {
		drawPieceAt(g, launcherX, launcherY, piece, false);
	}

	private static void drawShot(Graphics g) {
		// Except for a colour 10 shot the piece is never drawn above landedY.
		drawPieceAt(g, fromFixed(cursorX), shotColor == 10 ? fromFixed(cursorY) : max(fromFixed(landedY), fromFixed(cursorY)), currentBubbleColor, false);
	}

	private static void drawBoard(Graphics g) {
		for (int row = boardRows - 1; row >= 0; row--) {
			for (int column = boardCols - 1; column >= 0; column--) {
				byte piece;
				if ((piece = board[row][column]) != -1) {
					drawCell(g, row, column, piece, roundOver);
				}
			}
		}
	}

	public static final void repaintBackgroundAt(Graphics g, int x, int y) {
		saveClip(g);
		// Clips to a 12x12 square centered on the point, so only that spot of the header bar is
		// repainted.
		setClipRect(g, x - 6, y - 6, 12, 12);
		drawBoardBackground(g);
		restoreClip(g);
	}

	public static final void drawCell(Graphics g, int row, int column, byte piece, boolean dimmed) {
		int x = columnToPixelX(column);
		int y = rowToPixelY(row);
		// In game phase 5, marked cells show a fixed frame instead of their piece.
		if (gameMode == 5 && hiddenCells[row][column]) {
			drawRecordAt(g, 32, x, y, 4);
			return;
		}
		drawPieceAt(g, x, y, piece, dimmed);
	}

	public static final void drawPieceAt(Graphics g, int x, int y, int piece, boolean dimmed) {
		if (isPlainColor(piece)) {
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
			drawRecordAt(g, 32, x, y, !dimmed && (getCurrentScreen() != 41 || animPhase / 5 % 2 == 0) ? 1 : 6);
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
			drawTextObject(0, g, EffectManager.pieceLabel(piece - 13), 0, 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void drawProgressMarker(Graphics g) {
		int barHeight = headerHeight * 4 / 8;
		int markerY = (headerHeight - barHeight) / 2 + barHeight / 2;
		fillRectangle(g, 2, markerY, 1, 1);
		drawRecord(g, 10, 2, markerY - 1);
	}

	public static final void drawProgressBar(Graphics g) {
		int barHeight = headerHeight * 4 / 8;
		int barTop = (headerHeight - barHeight) / 2;
		g.translate(8, barTop);
		int barWidth = Metrics.width - 10;
		int maxProgress = getRowThreshold();
		// maxProgress must be nonzero. Example: width 128 gives barWidth 118, and progress 50 of
		// 100 fills 59 pixels.
		int filled = rowProgress * barWidth / maxProgress;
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
		if (getCurrentScreen() != 43 && getCurrentScreen() != 42) {
			drawTextObject(0, g, scoreDigits, 0, 5, 3, 133, Graphics.TOP | Graphics.LEFT);
		}
	}

	// the hint bounces briefly after its key was pressed
	public static final void drawScrollUpHint() {
		int action = getLastKeyCode();
		int elapsed = getClockValue() - getLastKeyTick();
		boolean pressed = action == -1 && elapsed < 200;
		// The hint is pushed up to 2 pixels at the press and returns over 200 ms.
		drawRecordAt(graphics, 4, viewWidth / 2, pressed ? viewHeight - (200 - min(elapsed, 200)) * 2 / 200 : viewHeight, pressed ? 1 : 0);
	}

	public static final void drawScrollDownHint() {
		int action = getLastKeyCode();
		int elapsed = getClockValue() - getLastKeyTick();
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
			litColor = EffectManager.fadeColor(litColor, 85, 100);
		}
		int unlitColor = EffectManager.fadeColor(litColor, 45, 100);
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

	public static final void drawActivePopup(boolean highlighted, int x, int y) {
		PagedTextView textView;
		if ((textView = getActivePopup()) == null) {
			return;
		}
		// Every box drawn here is followed by popTransform; keep them paired when adding drawing.
		pushRectAt(highlighted ? 5066644076101731L : 5066614011330673L, x, y);
		textView.paint(graphics);
		popTransform();
		if (PagedTextView.isActive()) {
			pushRectAt(highlighted ? 17170497565687812L : 17170527630458884L, x, y);
			drawScrollDownHint();
			popTransform();
		}
		if (PagedTextView.canScroll()) {
			pushRectAt(highlighted ? 17170050889089028L : 17170016529350660L, x, y);
			drawScrollUpHint();
			popTransform();
		}
	}

	public static int countOnScreen20() {
		return 4;
	}

	public static String labelOnScreen20(int index) {
		return getString(97 + index);
	}

	public static String getTitleText() {
		return getString(80 + selectionOnScreen20);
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
		if ((version = midlet.getAppProperty("MIDlet-Version")) == null) {
			version = "Not available";
		}
		return EffectManager.formatText(93, version, null, null, null, null, null, null, null, null, null);
	}

	public static int getStageCount() {
		return 7;
	}

	public static String getDetailText(int index) {
		return getString(104 + index);
	}

	// high nibble tells the value type: 0x1 on/off, 0x2 index
	public static int lookupValue(int index) {
		int command;
		if ((command = getItemCode(index)) == 42) {
			return 0x10000000 | getSoundState();
		}
		if (command == 40) {
			// | binds looser than +, so difficulty + 1 fills the lit count. Example: difficulty 1
			// gives 0x20003002, three bars with two lit. The value must stay below 0x1000 or it
			// spills into the bar count.
			return 0x20003000 | difficulty + 1;
		}
		if (command == 41) {
			return 0x10000000 | (EffectManager.isEnabled() ? 1 : 0);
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
		// Anchor TOP pins the rows under the top arrow space, BOTTOM pins them above the bottom arrow
		// space, and anything else centers them in height.
		if (anchor == Graphics.TOP) {
			top = y;
			offset = listTopArrowSpace;
		} else {
			int space;
			if (anchor == Graphics.BOTTOM) {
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
		listDownArrowY = listTopY + listRowsHeight + transitionSpeed;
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
			pushView(listX, listBoxY, listWidth, listBoxHeight);
			drawBorder();
			popTransform();
		}
		for (int row = 0; row < shownRows; row++) {
			drawListItem(row + listScrollTop, row, 0);
		}
		if (canScrollUp) {
			pushView(61, listUpArrowY, 6, 6);
			drawScrollUpHint();
			popTransform();
		}
		if (canScrollDown) {
			pushView(61, listDownArrowY, 6, 6);
			drawScrollDownHint();
			popTransform();
		}
	}

	private static final void drawListItem(int index, int row, int offsetY) {
		Graphics g = AppTHQsnoc.graphics;
		boolean isSelected;
		// the selected row slides briefly in the direction of the selection change
		int dy = (isSelected = index == getCurrentValue()) ? sinScaled(180 * min(250, getClockValue() - listSelectTime) / 250, getFontType(0) / 5) : 0;
		// Moving the selection upward flips the slide direction.
		if (listPrevSelected > listSelected) {
			dy = -dy;
		}
		pushView(listX, listTopY + dy + offsetY + row * 10, listWidth, 10);
		String str = getTextAt(index);
		int font = getItemFont(isSelected);
		// This one text entry is replaced by the saved hero name. fallbackName must be non-null
		// here, because its width is measured next.
		if (str.equals(getString(60))) {
			str = fallbackName;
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
			drawStringAt(font, str, textX, viewHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			drawRecordAt(g, barsImage, textX + strWidth + 5, viewHeight / 2 - 1, flags);
			strWidth += 20;
		} else if ((flags & 0xf0000000) == 268435456) {
			// text followed by its on/off state
			int plainWidth = textWidth(font, str);
			EffectManager.buffer.setLength(0);
			EffectManager.buffer.append(str);
			EffectManager.buffer.append(" ");
			// Bit 0 of the flags picks which state text is appended.
			EffectManager.buffer.append(getString((flags & 1) > 0 ? 66 : 67));
			String fullText = EffectManager.buffer.toString();
			int extraWidth = textWidth(font, fullText) - plainWidth;
			// Shifts left by half the added width so the longer text stays centered.
			textX -= extraWidth / 2;
			drawStringAt(font, fullText, textX, viewHeight / 2, Graphics.LEFT | Graphics.VCENTER);
			strWidth += extraWidth;
		} else {
			drawStringAt(font, str, textX, viewHeight / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		if (isSelected) {
			boolean blink = animFrame / 4 % 2 == 0;
			drawRecordAt(AppTHQsnoc.graphics, 3, textX - 3, viewHeight / 2, blink ? 0 : 1);
			drawRecordAt(AppTHQsnoc.graphics, 3, textX + strWidth + 3 - 1, viewHeight / 2, blink ? 0 : 1);
		}
		popTransform();
	}

	public static final void clearWholeScreen() {
		clearScreen(graphics);
	}

	public static final void fillHeaderBackground(Graphics g, int height) {
		g.setColor(51);
		fillRectangle(g, 0, 0, 128, height);
	}

   public static final void fillBoardBackground(Graphics g, int top) {
      g.setColor(51);
      fillRectangle(g, 0, top, 128, bottomLine - top);
   }

   public static final void clearScreen(Graphics g) {
      g.setColor(51);
      fillRectangle(g, 0, 0, 128, 144);
   }

   public static final void drawTitle(String text) {
      Graphics g = graphics;
      if(text == null) {
         drawRecord(g, 0, 64, 25);
      } else {
         int font = titleFont();
         g.setColor(3355528);
         fillRectangle(g, 0, 31, Metrics.width, 21);
         pushView(14, 45, 100, 3);
         // Adds 3 px of padding on each side of the title text before centring it.
         int titleWidth = textWidth(font, text) + 6;
         graphics.setColor(1131520);
         int titleLeft = (viewWidth - titleWidth) / 2;
         fillRectangle(graphics, titleLeft, 0, titleWidth, viewHeight);
         graphics.setColor(10087936);
         drawHorizontalLine(graphics, titleLeft, 1, titleLeft + titleWidth - 1);
         popTransform();
         drawStringAt(font, text, 64, 37, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   public static final void drawProgress(String text) {
      if(text != null) {
         pushRect(240526557195L);
         drawText(0, text, Graphics.HCENTER | Graphics.VCENTER);
         popTransform();
      }

      int barLeft = (Metrics.width - 84) / 2;
      pushRectAt(6192745845882900L, barLeft - 22, 0);
      // loadSteps[1] counts finished steps and loadSteps[0] the total. With a total of 0 no dots
      // are drawn, which also keeps the division below from running.
      int done = loadSteps[1];
      int total = loadSteps[0];
      // Centres the row of 12 px dots. A 128 wide screen gives 10 dots and 128 % 12 / 2 = 4 px of
      // left margin.
      int left = viewWidth % 12 / 2;
      if(total != 0) {
         int dots = viewWidth / 12;
         int filled = done * dots / total;

         for(int dot = dots - 1; dot >= 0; --dot) {
            // Dots with an index below filled get state 1, the rest get state 0.
            int state = dot >= filled?0:1;
            if(!tryDrawDot(left, dot, (byte)state)) {
               int base = effectColors[state];
               graphics.setColor(EffectManager.fadeColor(base, state == 0?4:5, 10));
               graphics.fillArc(left + dot * 12, 5, 10, 10, getClockValue() % 360, 360);
            }
         }
      }

      popTransform();
   }

   /**
    * If drawing the piece throws, it returns false and the caller draws a plain filled circle in
    * its place.
    */
   private static boolean tryDrawDot(int x, int step, byte state) {
      boolean drawn;
      try {
         drawPieceAt(graphics, x + 6 + step * 12, viewHeight / 2, state, false);
         drawn = true;
      } catch (Exception ex) {
         drawn = false;
      }

      return drawn;
   }

   public static final void showBackPanel() {
      if(isFullRedraw()) {
         paintFrame(false);
         layoutList(7, 0, 114, 133, 2);
      }

      updateList(true);
   }

   public static final void showStatusMessage(String text) {
      if(isFullRedraw()) {
         fillView(51);
      }

      // getScreenElapsedMillis is read twice. Redraws are requested only while under 1000 ms, long enough
      // for the longest 700 ms opening animation.
      drawPanel(text, -1, getScreenElapsedMillis(), 2);
      markDirty(getScreenElapsedMillis() < 1000);
   }

   public static final void showMessage(String text, boolean full, byte motion) {
      if(isFullRedraw()) {
         paintFrame(full);
      }

      drawPanel(text, -1, getScreenElapsedMillis(), motion);
      markDirty(getScreenElapsedMillis() < 1000);
   }

   public static final void showDialog(String text, int height, boolean animated) {
      drawDialogBox(text, height, animated);
      layoutList(7, 45, 114, Metrics.height - 5 - 45, 2);
      updateList(false);
   }

   public static final void drawDialogBox(String text, int height, boolean animated) {
      clearScreen(graphics);
      drawTitle(text);
   }

   public static final void clearBackground() {
      clearScreen(graphics);
   }

   public static void drawHighlightRing(Graphics g, int x, int y, int radius, int angle, boolean drawAura) {
      if(drawAura) {
         drawDotRing(g, x, y, radius, angle);
      }

      drawRecord(g, 27, x, y);
      int centerX = x + 7;
      int centerY = y + 7;
      if(queueStep == 2 && lastShotMillis != -1 && loadedColor == -1) {
         int sinceShot = getFrameTime() - lastShotMillis;
         // frame 0 from 100 to 500 ms after the shot, frame 1 otherwise, nothing from 600 ms on
         if(sinceShot >= 100 && sinceShot < 500) {
            drawRecordAt(g, 28, x + 2, y + 2, 0);
         } else if(sinceShot < 600) {
            drawRecordAt(g, 28, x + 2, y + 2, 1);
         }
      }

      // Three ticks sit 11 px from the centre at +180, +90 and -90 degrees from the turning angle.
      // The centre is 7 px right of and below the given corner.
      drawRingTick(g, angle, centerX, centerY, 180);
      drawRingTick(g, angle, centerX, centerY, 90);
      drawRingTick(g, angle, centerX, centerY, -90);
   }

   /**
    * Adding 360 before the modulo keeps the angle in 0..359 for negative offsets: base 0 with
    * offset -90 gives 270. This holds while baseAngle + offset >= -360.
    */
   private static void drawRingTick(Graphics g, int baseAngle, int cx, int cy, int offset) {
      int angle = (360 + baseAngle + offset) % 360;
      drawRecord(g, 29, EffectManager.offsetX(cx, angle, 11), EffectManager.offsetY(cy, angle, 11));
   }

   public static final void drawDotRing(Graphics g, int cx, int cy, int radius, int phase) {
      int edgeX = EffectManager.offsetX(cx, phase, radius);
      int edgeY = EffectManager.offsetY(cy, phase, radius);
      int dx = cx - edgeX;
      int dy = cy - edgeY;
      int previousX = 0;

      for(int dot = 0; dot < 5; ++dot) {
         // Integer division gives dot angles 290, 303, 317, 331 and 345.
         int angle = 290 + 55 * dot / 4;
         int dotX = edgeX + dx + sinScaled(angle, dx);
         // keep neighbouring dots from sharing a column
         if(dotX == previousX) {
            ++dotX;
         }

         drawRecordAt(g, 30, dotX, edgeY + dy + sinScaled(angle, dy), 0);
         previousX = dotX;
      }

   }

   public static final void showPagedText() {
      clearBackground();
      drawActivePopup(false, 0, 0);
   }

   public static final void showLoadingScreen() {
      drawLoadingScreen(getString(1));
   }

   public static final void showSavingScreen() {
      drawLoadingScreen(getString(2));
   }

   public static final void drawLoadingScreen(String text) {
      clearScreen(graphics);
      drawProgress(text);
   }

   public static final void readGameLinkProperty() {
      String value;
      // Only the exact, case-sensitive value "TRUE" turns the link on. If the language-specific
      // name property is missing, fallbackName keeps its earlier value, and it is not cleared when
      // the link is off.
      if((value = midlet.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(value)) {
         gameLinkEnabled = true;
         String language = getCurrentLanguage();
         String name;
         if((name = midlet.getAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString())) != null) {
            fallbackName = unescapeUnicode(name);
         }

      } else {
         gameLinkEnabled = false;
      }
   }

   /**
    * Bit 64 of memoryFlags asks for the advert image. Returns 16777216 (load) only when it is wanted
    * and missing, 33554432 (clear) only when it is unwanted and held, and 0 when nothing changes.
    */
   public static final int advertTaskFor(int memoryFlags) {
      if((memoryFlags & 64) != 0) {
         if(!hasAdvertisement()) {
            return 16777216;
         }
      } else if(hasAdvertisement()) {
         return 33554432;
      }

      return 0;
   }

   public static boolean hasAdvertisement() {
      return advertisement != null;
   }

   public static void loadAdvertisement() {
      int offset = readResource("/advertisement.png");
      advertisement = createImageFromBytes(packedData, offset);
   }

   public static void clearAdvertisement() {
      advertisement = null;
   }

   public static void stopSoundAction() {
      releaseSound();
   }

   public static void showHint() {
      drawLoadingScreen(getString(1));
   }

   public static boolean isGameLinkEnabled() {
      return gameLinkEnabled;
   }

   public static void drawAdvertisement() {
      pushRect(8388752L);
      fillView(1118481);
      graphics.drawImage(advertisement, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      popTransform();
   }

   public static void startAdLoad() {
      startLoading(65 | getMask(), 0);
   }

   public static void showWaitScreen() {
      clearWholeScreen();
   }

   public static void showInfoPage() {
      showLoadingScreen();
   }

   public static void showEmptyInfo() {
      drawLoadingScreen(null);
   }

   public static void showInfoPanel() {
      showLoadingScreen();
   }

   public static void showTitleText() {
      showStatusMessage(getString(85));
   }

   public static void showInfoBox() {
      showLoadingScreen();
   }

   public static void showInfoCard() {
      showLoadingScreen();
   }

   public static void showInfoDialog() {
      showLoadingScreen();
   }

   public static void showInfoList() {
      showLoadingScreen();
   }

   public static void showInfoHeader() {
      showLoadingScreen();
   }

   public static void showInfoFooter() {
      showLoadingScreen();
   }

   public static void showInfoLine() {
      showLoadingScreen();
   }

   public static void showInfoBlock() {
      showLoadingScreen();
   }

   public static void showTimedPrompt() {
      showDialog(null, getScreenElapsedMillis(), true);
   }

   public static void showTimedEmpty() {
      showDialog(null, 2000, true);
   }

   public static void showTimedTitle() {
      showDialog(getString(51), 2000, true);
   }

   public static void showDeleteSaveConfirm() {
      showStatusMessage(getString(8));
   }

   public static void showInfoTable() {
      drawLoadingScreen(getString(1));
   }

   public static void showBlankScreen() {
      clearScreen(graphics);
   }

   public static void restartScreen() {
      showPagedText();
   }

   public static void showExitConfirm() {
      showStatusMessage(getString(6));
   }

   public static void reloadScreen() {
      showPagedText();
   }

   public static void blankScreen() {
      clearScreen(graphics);
   }

   public static void resetScreenState() {
      showPagedText();
   }

   public static void showTimedInfo() {
      showDialog(getString(55), 2000, true);
   }

   public static void wipeScreen() {
      clearScreen(graphics);
   }

   public static void resetScreenCa() {
      showPagedText();
   }

   public static void showResetAllConfirm() {
      showStatusMessage(getString(9));
   }

   public static void showTimedNotice() {
      showDialog(null, 2000, true);
   }

   public static void showLevelText() {
      showMessage(getString(86 + gameMode), false, (byte)2);
   }

   public static String levelText() {
      return getString(86 + gameMode);
   }

   public static void showLevelScore() {
      // Mode 6 shows the level as a 1-based number with the score and that mode's best. Other
      // modes show the mode name with its best score only.
      showMessage(gameMode == 6?EffectManager.buildStatus(95, levelIndex + 1, score, levelScores[gameMode], -1, -1, -1, -1, -1, -1, -1):EffectManager.formatText(94, getString(104 + gameMode), EffectManager.numberText(levelScores[gameMode]), null, null, null, null, null, null, null, null), false, (byte)2);
   }

   /**
    * wrapLines gives the text height, capped at 99. At the cap the box is fixed at 121 high and
    * drawActivePopup is drawn in place of the text.
    */
   public static final void drawPanel(String text, int preferredTop, int elapsed, int motion) {
      int bodyHeight = layoutLines(92, 99, text, 0, 0);
      boolean iconOnly = bodyHeight >= 99;
      if(iconOnly) {
         bodyHeight = 99;
      }

      int boxHeight = iconOnly?121:max(getLineHeight(0) * 4, bodyHeight + 22);
      // With no preferred top, the box sits slightly above centre: a 144 high screen and a 60 high
      // box give (144 - 60) * 7 / 16 = 36.
      int boxTop = preferredTop != -1?preferredTop:(Metrics.height - boxHeight) * 7 / 16;
      // Motion 1 lasts 700 ms, motion 3 lasts 300 ms, every other motion 500 ms. Elapsed time is
      // clamped to the duration, so late frames draw the final layout.
      int duration = motion == 1?700:(motion == 3?300:500);
      // Motions 1 and 2 grow the box from at least 10 px to full size. For motion 2 at 250 ms with
      // a 60 high box this gives 30 high and 55 wide, so boxX = 9 + (110 - 55) / 2 = 36.
      int animH = motion != 0 && motion != 3?max(10, min(duration, elapsed) * boxHeight / duration):boxHeight;
      int animW = motion != 0 && motion != 3?max(10, min(duration, elapsed) * 110 / duration):110;
      // Motion 3 slides in from the right: the offset falls from Metrics.width at 0 ms to 0 at 300
      // ms, with the box at full size.
      int slideX = motion == 3?(duration - min(duration, elapsed)) * Metrics.width / duration:0;
      int slideY = motion == 1?sinScaled(270 + 270 * min(duration, elapsed) / duration, Metrics.height / 5):0;
      int boxX = slideX + 9 + (110 - animW) / 2;
      int boxY = slideY + boxTop + (boxHeight - animH) / 2;
      pushView(boxX, boxY, animW, animH);
      drawBorder();
      popTransform();
      // The text is drawn only once the box has stopped moving, so it never shows inside a
      // half-grown box.
      if(motion == 0 || elapsed >= duration) {
         if(iconOnly) {
            drawActivePopup(true, slideX, (boxHeight - bodyHeight) / 2 - (22 - boxY));
         } else {
            pushView(slideX + 18, boxTop + (boxHeight - bodyHeight) / 2, 92, 99);
            drawWrappedText(graphics, 0, 0, viewWidth, viewHeight, text, 0, 0, Graphics.HCENTER | Graphics.TOP);
            popTransform();
         }

      }
   }

   public static void showPlayScreen() {
      paintFrame(true);
   }

   public static void showRoundResult() {
      showMessage(getString(bubbleCount == 0?(levelComplete?68:-1):(levelComplete?69:70)), true, (byte)1);
   }

   public static void showScoreLine() {
      EffectManager.buffer.setLength(0);
      EffectManager.buffer.append(getString(64));
      EffectManager.buffer.append(" ");
      EffectManager.buffer.append(score);
      EffectManager.buffer.append("|");
      EffectManager.buffer.append(getString(115));
      showMessage(EffectManager.buffer.toString(), true, (byte)1);
   }

   public static void showScoreOnly() {
      EffectManager.buffer.setLength(0);
      EffectManager.buffer.append(getString(64));
      EffectManager.buffer.append(" ");
      EffectManager.buffer.append(score);
      showMessage(EffectManager.buffer.toString(), true, (byte)1);
   }

   public static String scoreLabel() {
      return getString(84);
   }

   public static void showInfoSummary() {
      showSavingScreen();
   }

   public static void showInfoMessage() {
      showLoadingScreen();
   }

   public static void showQuestLevelMenu() {
      showBackPanel();
   }

   public static void showPauseMenu() {
      showBackPanel();
   }

   public static void showMenuAndLoad() {
      paintFrame(true);
      showSplash();
   }

   public static void showGameHelpTopics() {
      showBackPanel();
   }

   public static void hideMenu() {
      paintFrame(false);
   }

   public static void showPausedMenu() {
      paintFrame(false);
      pushRect(2533326337212537L);
      drawBorder();
      popTransform();
      drawActivePopup(true, 0, 0);
   }

   public static void showTextPanel() {
      showMessage(getString(7), false, (byte)2);
   }

   public static void showTextBlock() {
      showMessage(getString(11), false, (byte)2);
   }

   public static void showRoundEndMenu() {
      showBackPanel();
   }

   public static void showTextPage() {
      showMessage(getString(6), false, (byte)2);
   }

   public static void showTextBox() {
      showMessage(getString(10), false, (byte)2);
   }

   public static void showInfoLabel() {
      drawLoadingScreen(getString(1));
   }

   public static void showInfoNotice() {
      drawLoadingScreen(getString(1));
   }

   public static void showTimedText() {
      showDialog(getString(57), 2000, false);
   }

   /**
    * Each settings change is saved to its own record and to "snocgd" as well. Case 1 resets and
    * applies the settings before saving, so all four records get the reset values.
    */
   public final void applyFlags(int flag) {
      switch(flag) {
      case 1:
         resetSettings();
         EffectManager.resetDefaults();
         EffectManager.clearRecords();
         saveRecord("snocgd");
         saveRecord("snoca");
         saveRecord("snocb");
         saveRecord("snocc");
         break;
      case 4:
         saveRecord("snoca");
         saveRecord("snocgd");
         break;
      case 8:
         savedGameFlagC = false;
         EffectManager.clearRecords();
         saveRecord("snocc");
         saveRecord("snocgd");
         break;
      case 16:
         savedGameFlagB = false;
         EffectManager.clearRecords();
         saveRecord("snocb");
         saveRecord("snocgd");
         break;
      case 32:
         saveRecord("snocgd");
         break;
      case 64:
         saveRecord("snoca");
         saveRecord("snocgd");
         break;
      case 128:
         savedGameFlagB = true;
         saveRecord("snocb");
         saveRecord("snocgd");
         break;
      case 256:
         savedGameFlagC = true;
         saveRecord("snocc");
         saveRecord("snocgd");
         break;
      case 512:
         loadRecord("snocgd");
         break;
      case 1024:
         loadRecord("snoca");
         break;
      case 2048:
         loadRecord("snocb");
         break;
      case 4096:
         loadRecord("snocc");
         break;
      case 8192:
         startGame();
         break;
      case 16384:
         setLanguageIndex(languageIndex);
         readGameLinkProperty();
         return;
      case 16777216:
         loadAdvertisement();
         break;
      case 33554432:
         clearAdvertisement();
      }

   }

   /**
    * Clears the bit before reporting it, so a flag is handled once even if it is requested again
    * while pending. Each consumed flag adds one to loadSteps[1], which drawProgress draws as done
    * steps.
    */
   public static boolean consumeFlag(int flag) {
      boolean wasSet;
      if(wasSet = (pendingFlags & flag) != 0) {
         pendingFlags &= ~flag;
         loadSteps[1]++;
      }

      return wasSet;
   }

   /**
    * Runs at most one pending task per call, taking the lowest set bit first, so bit 0 (full
    * reset) is handled before any save or load bit. Returns true once nothing is left pending;
    * callers keep calling until then.
    */
   public final boolean processFlags() {
      int bit;
      for(int shift = 0; shift < 32; ++shift) {
         if(consumeFlag(bit = 1 << shift)) {
            applyFlags(bit);
            break;
         }
      }

      return pendingFlags == 0;
   }

   /**
    * Queues the task bits and returns how many were added, so the caller can grow the progress
    * total. Only the low 24 bits of queuedTasks are tasks; bits 24 and 25 come from advertTaskFor
    * alone.
    */
   public static int addFlagBits(int memoryFlags) {
      int added = 0;
      int bits;
      if((bits = queuedTasks & 16777215) != 0) {
         pendingFlags |= bits;
         added = bitCount(bits);
      }

      if((bits = advertTaskFor(memoryFlags)) != 0) {
         pendingFlags |= bits;
         added += bitCount(bits);
      }

      return added;
   }

   public static void requestMemoryLow() {
      startLoading(5, 8200);
   }

   public static void requestMemoryMid() {
      startLoading(5, 12288);
   }

   public static void requestMemoryHigh() {
      startLoading(5, 8192);
   }

   public static void requestMemoryC() {
      startLoading(1, 512);
   }

   public static void requestMemoryD() {
      startLoading(5, 32);
   }

   public static void requestMemoryE() {
      startLoading(3, 0);
   }

   public static void requestMemoryF() {
      startLoading(3, 8);
   }

   public static void requestMemoryG() {
      startLoading(3, 8);
   }

   public static void requestMemoryH() {
      startLoading(3, 256);
   }

   public static void requestMemoryI() {
      startLoading(16, 32800);
   }

   /**
    * A held state is released first: the back buffer is kept only when bit 4 is set, and sound is
    * stopped in every case. queuedTasks gets tasks every time but is reset to 0 when requestLoad
    * accepts the flags.
    */
   public static final void startLoading(int memoryFlags, int tasks) {
      if(memoryHeld) {
         if((memoryFlags & 4) == 0) {
            releaseBackBuffer();
         }

         stopAllSound();
         memoryHeld = false;
      }

      queuedTasks = tasks;
      if(requestLoad(memoryFlags)) {
         queuedTasks = 0;
         memoryHeld = true;
         System.gc();
         clearHeld();
         clearPressed();
         setPendingKey(58);
      }

   }

   public static final int getItemFont(boolean selected) {
      return 0;
   }

   public static final int titleFont() {
      return 0;
   }

	// Takes the language picked in the language list (screen 11), saves it and reloads its strings.
	public static void reloadTexts()
	{
		setLanguageIndex(getCurrentValue());
	}

	// The fonts, the sprite records and the audio index the loader works from.
	public static void initResources()
	{
		loadFonts();
		loadOutfits();
		loadAudioIndex();
	}

	// Picks the language (from the "snocla" record or the only one offered) and finds its strings
	// in the language file, so the loader can read them.
	public static void initTexts()
	{
		initLanguage();
		readOffsets();
	}

	// Sound, vibration and difficulty, then the best scores and completed modes.
	public static void initSettings()
	{
		loadRecord("snocgd");
	}

	// The saved games, which decide whether the menus offer to continue (condition 9).
	public static void initMenus()
	{
		loadRecord("snocb");
		loadRecord("snocc");
	}

	// A value list gets the same repaint as setCurrentSelection gives the other screens.
	public static void onValueChanged()
	{
		markDirty(false);
	}

	/**
	 * Action 29: a new game of the chosen mode from the first level with no score, on a new random
	 * sequence.
	 */
	public static void startNewGame()
	{
		levelIndex = 0;
		setScore(0);
		randomSeed = System.currentTimeMillis();
		seedRandom(0);
		startRound();
	}

	/**
	 * Action 27: resumes the saved game that EffectManager.readRecords restored (mode, level, score,
	 * seed and random call count). Replaying the random sequence to the saved position makes the
	 * level's board and bubbles come out the same each time the game is continued.
	 */
	public static void continueGame()
	{
		seedRandom(randomCalls);
		startRound();
	}

	/**
	 * Action 25: plays the current level again on a new board, keeping mode, level and score, so
	 * it also starts the next level once levelIndex has been advanced.
	 */
	public static void restartLevel()
	{
		startRound();
	}

	/**
	 * Action 28: abandons the running round: it stops being played (condition 11 turns false) and
	 * its sound stops.
	 */
	public static void quitToMenu()
	{
		roundOver = true;
		stopAllSound();
	}

	/**
	 * Starts a round at the current mode, level and random position: a new board and shooter, and
	 * every per-round flag, counter and time stamp back to its start. Time stamps take the game
	 * clock's current value, which may have been reset since the last round.
	 */
	private static void startRound()
	{
		int now = getFrameTime();
		buildInitialGrid(initialRowCount());
		resetShooterState();
		EffectManager.reset();
		resetScores();
		resetCounters();
		clearPendingShot(true);
		roundOver = false;
		bonusAwarded = false;
		oncePlayed = false;
		ended = false;
		shotInFlight = false;
		shotAngle = -1;
		shotCount = 0;
		lastShotMillis = -1;
		// No shot is being resolved and the last one is finished, so nothing lands on the first frame.
		stageStartTimes[0] = -1;
		shotFinished = true;
		// bubble loader: step 0 at phase 0
		queueStep = 0;
		previewPhase = 0;
		lastPhaseTime = now;
		aimStep = 1;
		dropInterval = difficultyTimes[difficulty];
		lastHintTick = now;
		lastBombTick = now;
		lastActionTime = now;
		lastActionTick = now;
		redrawNeeded = true;
		requestRedraw(-1);
	}

}
