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

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable
{

	public static boolean cheatsEnabled;
	public static int fps = 60;
	public static Renderer canvas2;
	public static Display display;
	public static AppTHQsnoc midlet;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int offsetY;
	// six ints per pushed entry: x, y, dx, dy, width, height
	private static int[] transformStack = new int[72];
	private static int frameTick;
	public static final int[] audioOffsets = new int[6];
	public static final Object[] audioClips = new Object[6];
	public static final int[] audioAlias = new int[6];
	public static int currentAudio = -1;
	private static final byte[] audioFlags = new byte[6];
	private static boolean firstRun = true;
	private static boolean active = true;
	private static int lastTickTime = -1;
	private static Object mediaHandle;
	private static boolean audioReady;
	private static boolean checked;
	private static int aimDirection = 1;
	private static int savedSoundMode = 1;
	private static int soundLevelLow = 1;
	private static int soundLevelMedium = 2;
	private static int soundLevelHigh = 3;
	public static final String[] stringCache = new String[117];
	private static final int[] cacheSlots = new int[117];
	private static String checkResult;
	public static final int[] sinTable = new int[91];
	public static int[] audioStats;
	public static final byte[] packedData;
	public static DataInputStream audioStream;
	public static int flagMask;
	public static int currentClipIndex;
	public static int loadedCount;
	public static int loadStep;
	public static int loadTotal;
	private static boolean gamePaused;
	private static boolean gameRunning;
	private static boolean repaintPending;
	private static boolean keyRepeat;
	private static long lastFrameTime;
	private static boolean loadingDone;
	private static boolean exitRequested;
	private static boolean interruptPending;
	private static int loadPhase;
	private static int loadProgress;
	private static int loadTarget;
	private static boolean imagesLoaded;
	private static byte[][] resourceData;
	private static byte[][] paletteData;
	private static byte[][] mapData;
	private static Image[] images;
	private static byte[] imageFlags;
	private static int imageCount;
	private static boolean fontsLoaded;
	private static int fontHeight;
	private static int fontWidth;
	private static byte[] fontWidths;
	private static boolean textReady;
	private static byte[][] textData;
	private static byte[][] fontData;
	private static Font[] systemFonts;
	public static String languageCode;
	public static int languageIndex;
	private static int loadedLanguage;
	private static long frameStartTime;
	private static long frameEndTime;
	private static long pauseStartTime;
	private static long totalPausedTime;
	private static long lastUpdateTime;
	private static long elapsedTime;
	private static int frameCount;
	private static int measuredFps;
	private static int keyStates;
	private static int keysPressed;
	public static int[][] tables;
	public static int[] memoryModes;
	private Timer timer;
	private GameTimerTask timerTask;
	private Command okCommand;
	private Command backCommand;
	private Command menuCommand;
	private Command exitCommand;
	private static int leftSoftKey;
	private static String leftSoftKeyText;
	private static int rightSoftKey;
	private static String rightSoftKeyText;
	private static final GameObject[] gameObjects;
	private static short[] eventQueue;
	private static char lastKeyChar;
	private static int eventCount;
	public static int[] eventData;
	private static int pointerX;
	private static int pointerY;
	private static int pointerState;
	public static int gameState;
	public static int nextGameState;
	public static int previousGameState;
	private static Thread[] workerThreads;
	private static Image[] backgroundImages;
	private static int threadCount;
	private static int activeThread;
	private static long stateStartTime;
	public static int stateTimer;
	public static volatile int pendingRequests;
	private static boolean requestBusy;
	private static long[] timers;
	private static int[] timerIds;
	private static final DataHolder emptyHolder;
	private static int timerCount;
	private static int activeTimer;
	private static int[] menuItems;
	private static int[] menuStack;
	private static int menuSelection;
	private static int menuScroll;
	private static int menuTimeout;
	private static int menuItemCount;
	private static boolean menuOpen;
	private static boolean menuChanged;
	private static boolean menuWraps;
	private static GameObject activeObject;
	private static int cursorX;
	private static int cursorY;
	private static boolean dialogOpen;
	private static boolean dialogConfirmed;
	private static boolean selectionActive;
	private static boolean selectionLocked;
	private static int selectionValue;
	private static int[] timerDurations;
	public static int score;
	public static boolean scoreChanged;
	public static int highScore;
	public static boolean newHighScore;
	public static int level;
	public static int lives;
	public static int bonus;
	public static int combo;
	public static int playerX;
	public static int playerY;
	public static int playerSpeed;
	public static final int randomOffset;
	public static final byte[] directionDeltas;
	public static final byte[] characterSpeeds;
	public static final byte[] characterAccel;
	public static final byte[] characterWeights;
	public static final byte[] levelParams;
	public static final byte[] difficultyTargets;
	public static final byte[] difficultyCounts;
	public static final int[] difficultyTimes;
	public static final int[] difficultyDelays;
	public static final int[] difficultyIntervals;
	public static int roundNumber;
	public static DataHolder seedHolder;
	public static int roundTimer;
	public static boolean roundOver;
	public static boolean roundWon;
	public static int roundResult;
	public static byte[][] levelData;
	public static long randomSeed;
	public static Random random;
	public static int targetX;
	public static int targetY;
	public static int targetSpeed;
	public static int targetState;
	public static int targetTimer;
	public static int spawnTimer;
	public static int spawnCount;
	public static int spawnDelay;
	public static boolean spawnEnabled;
	public static int objectX;
	public static int objectY;
	public static int objectDx;
	public static int objectDy;
	public static int objectSpeed;
	public static int objectState;
	public static int objectTimer;
	public static int objectSpin;
	public static boolean objectActive;
	public static int[] sideScores;
	public static int[] sideCounts;
	public static int aimX;
	public static int aimY;
	public static int aimAngle;
	public static int aimPower;
	public static int aimTimer;
	public static boolean aimLocked;
	public static int[] trailPoints;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int shakeTimer;
	public static int shakeAmount;
	public static int flashTimer;
	public static int flashColor;
	public static int hudTimer;
	public static int hudState;
	public static char[] nameChars;
	public static int nameCursor;
	public static int gridRows;
	public static int gridColumns;
	public static int gridSelection;
	public static boolean gridActive;
	public static int tileX;
	public static int tileY;
	public static int tileWidth;
	public static int tileHeight;
	public static boolean clearBackground;
	public static boolean[][] tileVisited;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int scrollTarget;
	public static int animFrame;
	public static int animTimer;
	public static boolean animLooping;
	public static int popupX;
	public static int popupY;
	public static byte inputMode;
	public static byte inputDirection;
	private static int touchStartX;
	private static int touchStartY;
	private static int touchEndX;
	private static int touchEndY;
	public static int[] touchHistory;
	public static boolean touchActive;
	public static boolean touchMoved;
	public static byte selectedOption;
	public static int optionTimer;
	public static boolean vibrationEnabled;
	public static final int[] optionOffsets;
	public static final int[] teamColors;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	private static int bufferState;
	public static boolean bufferValid;
	public static int transitionType;
	public static int transitionSpeed;
	public static int transitionStep;
	public static int transitionSteps;
	private static int fadeFrom;
	private static int fadeTo;
	private static int fadeStep;
	private static int fadeColor;
	public static int statShots;
	public static int statHits;
	public static int statGoals;
	public static int statSaves;
	public static int statPasses;
	public static int statTackles;
	public static int statFouls;
	public static int statTime;
	public static int statRating;
	public static boolean statsShown;
	public static int bonusPoints;
	public static int timeBonus;
	public static int accuracyBonus;
	public static int totalPoints;
	public static int displayedPoints;
	public static int pointsStep;
	public static int pointsTimer;
	public static String resultText;
	public static boolean resultSaved;
	private static Image splashImage;
	private static int splashTimer;
	public static int splashState;
	public static boolean splashVisible;

	/**
	 * Must run before any method that uses midlet, display or canvas2.
	 */
	public static final void attachMidlet(AppTHQsnoc midlet)
	{
		AppTHQsnoc.midlet = midlet;
		AppTHQsnoc.display = Display.getDisplay(midlet);
		AppTHQsnoc.canvas2 = new Renderer();
	}

	/**
	 * Passing x and y again as dx, dy keeps offsetX/offsetY equal to the summed translation, which
	 * drawRectAt depends on.
	 */
	public static final void drawBox(int i, int i1, int i2, int i3)
	{
		pushTransform(i, i1, i2, i3, i, i1);
	}

	/**
	 * Pushes one six-int entry, moves the origin by (x, y) and adds (dx, dy) to offsetX/offsetY.
	 * The base entry from resetTransform holds only two ints, so the 72 slots allow 11 nested
	 * pushes, and a twelfth throws ArrayIndexOutOfBoundsException. Every push needs exactly one
	 * popTransform.
	 */
	private static final void pushTransform(int i, int i1, int b1, int c_2, int i2, int i3)
	{
		transformStack[frameTick++] = i;
		transformStack[frameTick++] = i1;
		transformStack[frameTick++] = i2;
		transformStack[frameTick++] = i3;
		transformStack[frameTick++] = screenWidth = b1;
		transformStack[frameTick++] = screenHeight = c_2;
		graphics.translate(i, i1);
		addClipRect(graphics, 0, 0, b1, c_2);
		offsetX += i2;
		offsetY += i3;
	}

	/**
	 * Calling this with only the base entry left reads below index 0 and throws.
	 */
	public static final void popTransform()
	{
		// Skips the popped entry's width and height, then reads dy, dx, y and x in reverse push
		// order.
		frameTick -= 2;
		int i = transformStack[--frameTick];
		int i1 = transformStack[--frameTick];
		int i2 = transformStack[--frameTick];
		int i3 = transformStack[--frameTick];
		// restore the size of the entry that is now on top
		int heightVal = screenHeight = transformStack[frameTick - 1];
		int widthVal = screenWidth = transformStack[frameTick - 2];
		graphics.translate(-i3, -i2);
		setClipRect(graphics, 0, 0, widthVal, heightVal);
		offsetX -= i1;
		offsetY -= i;
	}

	public static void paintFrame(Graphics graphics2)
	{
		graphics = graphics2;
		resetTransform();
		if (isPaused2())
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
		frameTick = 0;
		offsetY = offsetX = 0;
		transformStack[frameTick++] = screenWidth = 128;
		transformStack[frameTick++] = screenHeight = 144;
	}

	public static void clearGraphics()
	{
		graphics = null;
	}

	public static final void setDrawColor(int i)
	{
		graphics.setColor(i);
		fillRectangle(graphics, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Anchor bits follow the MIDP Graphics constants. RIGHT (8) wins over HCENTER (1), and BOTTOM
	 * (32) wins over VCENTER (2), which wins over BASELINE (64). For example, HCENTER in a
	 * 128-wide entry gives x = 64, and BASELINE puts y one font ascent down. Null text draws
	 * nothing and returns 0.
	 */
	public static final int drawText(int i, String s, int i1)
	{
		if (s == null)
		{
			return 0;
		}
		else
		{
			int i2 = 0;
			int i3 = 0;
			int i4;
			int widthVal;
			if ((i1 & 0x8) != 0)
			{
				i4 = 0;
				widthVal = screenWidth;
				i2 = i4 += widthVal;
			}
			else if ((i1 & 0x1) != 0)
			{
				i4 = 0;
				widthVal = screenWidth / 2;
				i2 = i4 += widthVal;
			}
			int i5;
			int heightVal;
			if ((i1 & 0x20) != 0)
			{
				i5 = 0;
				heightVal = screenHeight;
				i3 = i5 += heightVal;
			}
			else if ((i1 & 0x2) != 0)
			{
				i5 = 0;
				heightVal = screenHeight / 2;
				i3 = i5 += heightVal;
			}
			else if ((i1 & 0x40) != 0)
			{
				i5 = 0;
				heightVal = getFontAscent(i);
				i3 = i5 += heightVal;
			}
			return drawStringAt(i, s, i2, i3, i1);
		}
	}

	/**
	 * Returns the top entry's own x, y and size. With only the base entry (frameTick < 6) it
	 * returns the full 128 x 144 screen.
	 */
	public static final long getViewRect()
	{
		int i = frameTick;
		if (i < 6)
		{
			return packRect(0, 0, 128, 144);
		}
		else
		{
			long l = packRect(transformStack[i - 6], transformStack[i - 5], transformStack[i - 2], transformStack[i - 1]);
			return l;
		}
	}

	public static final void drawRect(long packed)
	{
		drawRectAt(packed, 0, 0);
	}

	public static final void drawRectAt(long packed, int dx, int dy)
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
	public static final long packRect(int i, int i1, int i2, int i3)
	{
		long l = (long) i << 48 | (long) i1 << 32 | i2 << 16 | i3;
		return l;
	}

	public static final int getRectHeight(long l)
	{
		int i = (int) l & 0xffff;
		return i;
	}

	public static final int getRectWidth(long l)
	{
		int i = (int) (l >> 16) & 0xffff;
		return i;
	}

	public static final void playSound(int i)
	{
		requestSound(i);
	}

	public static final void stopAllSound()
	{
		releaseClip();
	}

	public static final void stopAllSoundAgain()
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
		long l = 0L;
		long l1 = 16777216L;
		long l2 = 2555L;
		// These are sin 1° and 1 − cos 1° scaled by 2^24: 292802 / 16777216 ≈ 0.017452 and 2555 /
		// 16777216 ≈ 0.000152. l1 starts as cos 0 = 1.0, and >> 8 rescales 2^24 to 2^16, so
		// sinTable[90] ends near 65536. sinTable[0] stays 0.
		long l3 = 292802L;
		for (int i = 0; i < 90; i++)
		{
			long l4 = l1;
			l1 -= (l2 * l1 >> 24) + (l3 * l >> 24);
			l += (l3 * l4 >> 24) - (l2 * l >> 24);
			sinTable[i + 1] = (int) (l >> 8);
		}
		audioStats = new int[2];
		packedData = new byte[5018];
		loadingDone = false;
		resourceData = new byte[33][];
		fontData = new byte[1][];
		systemFonts = new Font[1];
		AppTHQsnoc.languageIndex = -1;
		loadedLanguage = -1;
		gameObjects = new GameObject[3];
		eventQueue = new short[20];
		workerThreads = new Thread[3];
		pendingRequests = 0;
		timers = new long[57];
		timerIds = new int[57];
		emptyHolder = new DataHolder(null);
		timerCount = 0;
		activeTimer = -1;
		menuItems = new int[6];
		menuStack = new int[16];
		menuTimeout = Integer.MAX_VALUE;
		selectionLocked = false;
		selectionValue = -128;
		timerDurations = new int[57];
		randomOffset = randomBits(15);
		directionDeltas = new byte[]
		{ 0, -2, -1, -1, -1, 1, 0, 2, 1, 1, 1, -1 };
		characterSpeeds = new byte[]
		{ 10, 8, 7, 13, 12, 11, 16, 14, 11, 11, 9, 8, 10, 8, 7, 14, 12, 10 };
		characterAccel = new byte[]
		{ 5, 5, 6, 4, 5, 5, 4, 5, 5, 5, 5, 6, 5, 5, 5, 4, 5, 5 };
		characterWeights = new byte[]
		{ 60, 60, 60, 50, 60, 60, 70, 70, 70, 60, 60, 65, 40, 40, 40, 70, 70, 70 };
		levelParams = new byte[]
		{ 5, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8, 8, 8, 7, 8, 7, 6, 5, 6,
				5, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90 };
		difficultyTargets = new byte[]
		{ 25, 30, 35 };
		difficultyCounts = new byte[]
		{ 6, 8, 10 };
		difficultyTimes = new int[]
		{ 6600, 5300, 4800 };
		difficultyDelays = new int[]
		{ 500, 450, 400 };
		difficultyIntervals = new int[]
		{ 800, 800, 800 };
		int[] baseValues = { 650, 1200, 500, 700, 800, 600 };
		int[] valueSteps = { 20, 40, 20, 20, 20, 20 };
		seedHolder = new DataHolder(makeSeed());
		random = new Random();
		spawnEnabled = true;
		sideScores = new int[2];
		sideCounts = new int[2];
		trailPoints = new int[160];
		nameChars = new char[5];
		gridRows = 6;
		gridColumns = 7;
		selectedOption = -1;
		vibrationEnabled = true;
		optionOffsets = new int[]
		{ -128, -128, 46, 40, 0, -5, -14 };
		teamColors = new int[]
		{ 16711680, 16737792, 6736896, 6737151, 26367, 13382604, 11184810, 10027161, 16711935, 13382451,
				6750207, 14500932, 13421721, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932, 14500932,
				14500932 };
		transitionSpeed = 3;
		transitionSteps = 8;
		splashVisible = true;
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
			for (int i1 = 0; i1 < readUnsignedByte; i1++)
			{
				pos++;
				if (stream.readBoolean())
				{
					boolean readBoolean = stream.readBoolean();
					int readUnsignedByte1 = stream.readUnsignedByte();
					// Bit 1 is tested by isClipLooping and bit 2 by isClipRepeat; the flag byte
					// can set either bit.
					audioFlags[i1] = (byte) (readUnsignedByte1 | (readBoolean ? 2 : 0));
					byte readByte = stream.readByte();
					pos += 3;
					audioOffsets[i1] = pos;
					if (readByte == -1)
					{
						int sz;
						stream.skipBytes(sz = stream.readUnsignedShort());
						pos += 2 + sz;
					}
					else
					{
						audioClips[i1] = audioClips[readByte];
					}
					audioAlias[i1] = readByte;
				}
			}

			// More than six entries or a short file ends in the empty catch, and audioReady is
			// still set. Only a missing resource returns without setting it.
			stream.close();
		}
		catch (Exception ex)
		{

		}
		audioReady = true;
	}

	public static final int countAudioSlots()
	{
		// Starts at 1, so the count is one more than the clips still to load. This matches the
		// extra audioStats[1] step that loadNextClip adds when it finishes.
		int count = 1;
		for (int i1 = 0; i1 < 6; i1++)
		{
			if (hasPendingAudio(i1))
			{
				// A later slot aliasing this one may already hold the clip, and borrowing it
				// avoids reading the clip again.
				for (int i2 = i1 + 1; i2 < 6; i2++)
				{
					if (audioAlias[i2] == i1 && audioClips[i2] != null)
					{
						audioClips[i1] = audioClips[i2];
						break;
					}
				}

				if (audioClips[i1] == null)
				{
					count++;
				}
			}
			else
			{
				// Unneeded clips and every alias of them are dropped.
				clearClip(i1);

				for (int i2 = i1 + 1; i2 < 6; i2++)
				{
					if (audioAlias[i2] == i1)
					{
						clearClip(i2);
					}
				}
			}
		}

		return count;
	}

	/**
	 * Opens the stream only once until closeAudioStream runs. loadedCount restarts at 0 to match
	 * the new stream's position.
	 */
	public static final void openAudioStream()
	{
		if (audioStream == null)
		{
			audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
			loadedCount = 0;
			currentClipIndex = 0;
		}
	}

	/**
	 * Loads at most one clip per call. Skips are relative to loadedCount, the stream's current
	 * position, so offsets must rise with the slot index. After a failed read, currentClipIndex
	 * stays unchanged and the next call retries that slot. Once all six slots are done, every call
	 * repeats the final pass and returns true.
	 */
	public static final boolean loadNextClip()
	{
		if (currentClipIndex < 6)
		{
			try
			{
				if (hasPendingAudio(currentClipIndex) && audioClips[currentClipIndex] == null)
				{
					audioStream.skipBytes(audioOffsets[currentClipIndex] - loadedCount);
					int readUnsignedShort;
					audioClips[currentClipIndex] = readByteArray(audioStream, readUnsignedShort = audioStream.readUnsignedShort());
					loadedCount = audioOffsets[currentClipIndex] + 2 + readUnsignedShort;
					audioStats[1]++;
				}
				currentClipIndex++;
			}
			catch (Exception ex)
			{

			}
		}
		if (currentClipIndex == 6)
		{
			closeAudioStream();
			// Needed alias slots take their source's clip, and unneeded own-data slots are
			// emptied.
			for (int i1 = 5; i1 >= 0; i1--)
			{
				if ((getLevelCell(7, i1, 0) & flagMask) == 0)
				{
					if (audioAlias[i1] == -1)
					{
						clearClip(i1);
					}
				}
				else if (audioAlias[i1] >= 0)
				{
					audioClips[i1] = audioClips[audioAlias[i1]];
				}
			}

			audioStats[1]++;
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
			if (isClipPlayable(soundId))
				return;
			// the same clip already loops under another id: take over that id
			if (lastTickTime != -1 && audioClips[soundId] == audioClips[lastTickTime] && isClipPlayable(lastTickTime) && isClipLooping(lastTickTime))
			{
				lastTickTime = soundId;
				return;
			}
		}
		// While suspended (checked), nothing plays. Only a repeat clip is remembered in
		// currentAudio for resumeSound.
		releaseClip();
		if (checked)
		{
			if (isClipRepeat(soundId))
			{
				currentAudio = soundId;
			}
			return;
		}
		// Set before the settings check, so refreshSound can still restart a clip that the
		// settings blocked.
		lastTickTime = soundId;
		if (!isClipAllowed(soundId))
			return;
		mediaHandle = midlet.startAudio(soundId);
	}

	public static final Object getClip(int i)
	{
		return audioClips[i];
	}

	public static final void releaseClip()
	{
		if (mediaHandle != null)
		{
			stopPlayer(mediaHandle);
			midlet.detachListener(mediaHandle);
			mediaHandle = null;
		}
		currentAudio = -1;
		lastTickTime = -1;
	}

	public static final int getSoundMode()
	{
		return aimDirection;
	}

	public static final void setSoundMode(int mode)
	{
		if (aimDirection == mode)
			return;
		aimDirection = mode;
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
		if (on == firstRun)
			return;
		// firstRun is still false at this point, so getSoundState returns 0 and turning on always
		// resets the level to 1.
		if (on && getSoundState() == 0)
		{
			aimDirection = 1;
		}
		firstRun = on;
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
		active = firstRun = on;
		int newLevel;
		if (on)
		{
			newLevel = savedSoundMode;
		}

		else
		{
			if (aimDirection != 0)
			{
				savedSoundMode = aimDirection;
			}
			newLevel = 0;
		}
		aimDirection = newLevel;
		refreshSound();
	}

	public static final boolean isSoundAvailable()
	{
		if (isSoundActive() && firstRun)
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
		if (aimDirection > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The id and handle are read before releaseClip clears them. checked marks the suspended state
	 * that requestSound respects.
	 */
	public static final void suspendSound()
	{
		if (audioReady || lastTickTime != -1)
		{
			int pendingId = lastTickTime;
			Object pendingClip = mediaHandle;
			releaseClip();
			closeAudio(pendingId, pendingClip);
			if (pendingId != -1)
			{
				currentAudio = pendingId;
			}

			checked = true;
		}
		else
		{
			checked = true;
		}
	}

	public static final void resumeSound()
	{
		if (!audioReady)
		{
			checked = false;
		}
		else
		{
			if (!checked)
			{
				suspendSound();
			}
			midlet.loadAudio();
			// checked must be cleared before requestSound, or the restart would only be stored
			// again.
			checked = false;
			if (currentAudio != -1)
			{
				requestSound(currentAudio);
			}
			currentAudio = -1;
		}
	}

	/**
	 * When the settings now block the current clip, only the player is dropped. lastTickTime
	 * stays, so a later change can restart a repeat clip.
	 */
	public static final void refreshSound()
	{
		if (lastTickTime == -1)
			return;
		if (isClipAllowed(lastTickTime))
		{
			if (isClipRepeat(lastTickTime))
			{
				int id = lastTickTime;
				releaseClip();
				requestSound(id);
			}
		}
		else if (mediaHandle != null)
		{
			stopPlayer(mediaHandle);
			midlet.detachListener(mediaHandle);
			mediaHandle = null;
		}
	}

	/**
	 * Level 0 blocks every clip. Looping clips follow firstRun and all others follow active.
	 */
	private static final boolean isClipAllowed(int i)
	{
		if (!isSoundActive())
		{
			return false;
		}
		else if (isClipLooping(i))
		{
			return firstRun;
		}
		else
		{
			return active;
		}
	}

	/**
	 * A repeat clip counts as playing whenever it is current and has a player. Other clips count
	 * only once isPrefetched reports so.
	 */
	private static final boolean isClipPlayable(int i)
	{
		if (lastTickTime == i && mediaHandle != null)
		{
			if (isClipRepeat(i))
			{
				return true;
			}
			if (isPrefetched(mediaHandle))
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
	private static boolean hasPendingAudio(int i)
	{
		if (audioAlias[i] == -1)
		{
			if ((getLevelCell(7, i, 0) & flagMask) != 0)
			{
				return true;
			}
			for (int i1 = i + 1; i1 < 6; i1++)
			{
				if (audioAlias[i1] == i && (getLevelCell(7, i1, 0) & flagMask) != 0)
				{
					return true;
				}
			}

		}
		return false;
	}

	private static void closeAudioStream()
	{
		if (audioStream != null)
		{
			try
			{
				audioStream.close();
			}
			catch (Exception ex)
			{

			}
			audioStream = null;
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
		setMemoryMode(getMemoryMode(), 1);
	}

	public static void requestScreenUpdate()
	{
		updateScreen();
	}

	/**
	 * The same names must be handled here, in readSoundValue and in readSoundInt. Unknown names do
	 * nothing here and return 0 in the two readers. A null name throws NullPointerException.
	 */
	public static void dispatchSoundCommand(String s)
	{
		if (s.equals("snocla"))
		{
			clearSelection();
			return;
		}
		if (s.equals("snocgd"))
		{
			resetSoundState();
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

	public static int readSoundValue(String s, byte[] bs, int i)
	{
		if (s.equals("snocla"))
		{
			return readSelectedIndex(bs, i);
		}
		if (s.equals("snocgd"))
		{
			return EffectManager.readProgress(bs, readHeader(bs, i));
		}
		if (s.equals("snoca"))
		{
			return passThroughX(i);
		}
		if (s.equals("snocb") || s.equals("snocc"))
		{
			return EffectManager.readRecords(bs, i);
		}
		return 0;
	}

	public static int readSoundInt(String s, byte[] bs, int i)
	{
		if (s.equals("snocla"))
		{
			return writeSelectedIndex(bs, i);
		}
		if (s.equals("snocgd"))
		{
			return EffectManager.writeProgress(bs, writeHeader(bs, i));
		}
		if (s.equals("snoca"))
		{
			return passThroughY(i);
		}
		if (s.equals("snocb"))
		{
			return EffectManager.writeRecords(bs, i);
		}
		if (s.equals("snocc"))
		{
			return EffectManager.writeRecords(bs, i);
		}
		return 0;
	}

}
