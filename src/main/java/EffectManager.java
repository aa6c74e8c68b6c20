/**
 * Static helpers of the game: the timed effect pool, angle offsets, colour fading, text
 * formatting, vibration, and the best scores and saved game kept in the record stores.
 */
public class EffectManager
{
	private static final int POOL_SIZE = 40;
	// the play field background, which fadeColor fades towards
	private static final int BACKGROUND = 0x111111;

	// start + duration of each effect slot; -1 marks a free slot
	public static final long[] expiry = new long[POOL_SIZE];
	private static final int[] types = new int[POOL_SIZE];
	private static final int[] cols = new int[POOL_SIZE];
	private static final int[] rows = new int[POOL_SIZE];
	private static final int[] params = new int[POOL_SIZE];
	private static final int[] extras = new int[POOL_SIZE];
	private static final int[] starts = new int[POOL_SIZE];
	private static final int[] durations = new int[POOL_SIZE];
	// start time given to the last added effect
	public static int lastAddTime;
	private static boolean active;

	public static final StringBuffer buffer = new StringBuffer();
	private static final char[] label = new char[1];

	public static boolean enabled = true;
	// which events vibrate: bit 0 the row shift, bit 1 the pressure threshold
	public static int mode = 3;

	static
	{
		clearSlots();
	}

	private static void clearSlots()
	{
		for (int i = POOL_SIZE - 1; i >= 0; i--)
			expiry[i] = -1L;
	}

	/**
	 * Puts an effect in a free slot; with none free the slot that ends first is reused. It is
	 * drawn from start for duration ms.
	 */
	public static void add(int type, int col, int row, int param, int extra, int start, int duration)
	{
		int slot = 0;
		for (int i = POOL_SIZE - 1; i >= 0; i--)
		{
			if (expiry[i] == -1L)
			{
				slot = i;
				break;
			}
			if (expiry[i] < expiry[slot])
				slot = i;
		}
		types[slot] = type;
		cols[slot] = col;
		rows[slot] = row;
		params[slot] = param;
		extras[slot] = extra;
		starts[slot] = start;
		durations[slot] = duration;
		expiry[slot] = (long) start + duration;
		lastAddTime = start;
	}

	/**
	 * Rewrites the values of slot i; -1 keeps a value.
	 */
	public static void updateEffect(int i, long type, long col, long row, long param, long extra)
	{
		if (type != -1L)
			types[i] = (int) type;
		if (col != -1L)
			cols[i] = (int) col;
		if (row != -1L)
			rows[i] = (int) row;
		if (param != -1L)
			params[i] = (int) param;
		if (extra != -1L)
			extras[i] = (int) extra;
	}

	public static int getEffectType(int i)
	{
		return types[i];
	}

	public static int getCol(int i)
	{
		return cols[i];
	}

	public static int getRow(int i)
	{
		return rows[i];
	}

	public static int getParam(int i)
	{
		return params[i];
	}

	public static int getExtra(int i)
	{
		return extras[i];
	}

	public static int startTime(int i)
	{
		return starts[i];
	}

	public static int getDuration(int i)
	{
		return durations[i];
	}

	/**
	 * Frees the slots whose time is over at now and counts the others, started or not, that match
	 * type and param (-1 matches any).
	 */
	public static int countActive(int now, int type, int param)
	{
		int count = 0;
		for (int i = POOL_SIZE - 1; i >= 0; i--)
		{
			if (expiry[i] == -1L)
				continue;
			if (expiry[i] <= now)
				expiry[i] = -1L;
			else if ((type == -1 || types[i] == type) && (param == -1 || params[i] == param))
				count++;
		}
		return count;
	}

	/**
	 * Frees every slot whose time is over on the game clock.
	 */
	public static void updateAll()
	{
		countActive(AppTHQsnoc.getFrameTime(), -1, -1);
	}

	public static void reset()
	{
		clearSlots();
		lastAddTime = 0;
		active = true;
	}

	public static void release()
	{
		clearSlots();
		active = false;
	}

	/**
	 * True between reset and release, while a game runs.
	 */
	public static boolean isActive()
	{
		return active;
	}

	public static int offsetX(int x, int angle, int radius)
	{
		return x + AppTHQsnoc.cosScaled(angle, radius);
	}

	public static int offsetY(int y, int angle, int radius)
	{
		return y + AppTHQsnoc.sinScaled(angle, radius);
	}

	/**
	 * Moves each channel from the background (num 0) towards rgb (num == den) and beyond it for
	 * num > den, clamped to 0..255.
	 */
	public static int fadeColor(int rgb, int num, int den)
	{
		if (num <= 0)
			return BACKGROUND;
		int result = 0;
		for (int shift = 16; shift >= 0; shift -= 8)
		{
			int base = BACKGROUND >> shift & 0xFF;
			int channel = base + ((rgb >> shift & 0xFF) - base) * num / den;
			result |= (channel < 0 ? 0 : channel > 255 ? 255 : channel) << shift;
		}
		return result;
	}

	/**
	 * String id with its placeholders {1}..{10} replaced by the non-null texts.
	 */
	public static String formatText(int id, String text1, String text2, String text3, String text4, String text5, String text6, String text7, String text8, String text9, String text10)
	{
		String[] values = { text1, text2, text3, text4, text5, text6, text7, text8, text9, text10 };
		buffer.setLength(0);
		buffer.append(AppTHQsnoc.getString(id));
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
				AppTHQsnoc.replacePlaceholder(buffer, i + 1, values[i]);
		}
		return buffer.toString();
	}

	/**
	 * formatText with numbers; -1 leaves a placeholder out.
	 */
	public static String buildStatus(int id, int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9, int value10)
	{
		return formatText(id, optionalText(value1), optionalText(value2), optionalText(value3), optionalText(value4), optionalText(value5), optionalText(value6), optionalText(value7), optionalText(value8), optionalText(value9), optionalText(value10));
	}

	private static String optionalText(int n)
	{
		return n == -1 ? null : numberText(n);
	}

	public static String numberText(int n)
	{
		return String.valueOf(n);
	}

	/**
	 * The one digit shown on a countdown piece.
	 */
	public static char[] pieceLabel(int n)
	{
		label[0] = (char) ('0' + n);
		return label;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean on)
	{
		enabled = on;
		if (!on)
			flush();
	}

	/**
	 * Stops a running vibration.
	 */
	public static void flush()
	{
		AppTHQsnoc.display.vibrate(0);
	}

	public static void onRowShift()
	{
		if ((mode & 1) != 0)
			vibrate(400);
	}

	public static void onThreshold()
	{
		if ((mode & 2) != 0)
			vibrate(150);
	}

	private static void vibrate(int millis)
	{
		if (enabled)
			AppTHQsnoc.display.vibrate(millis);
	}

	/**
	 * snocgd after the settings header: the best score of each of the 7 modes, then the completed
	 * modes bits.
	 */
	public static int readProgress(byte[] data, int pos)
	{
		for (int i = 0; i < AppTHQsnoc.levelScores.length; i++)
		{
			AppTHQsnoc.levelScores[i] = AppTHQsnoc.readInt(data, pos);
			pos += 4;
		}
		AppTHQsnoc.completedModes = data[pos++];
		return pos;
	}

	public static int writeProgress(byte[] data, int pos)
	{
		for (int i = 0; i < AppTHQsnoc.levelScores.length; i++)
			pos = AppTHQsnoc.writeInt(data, pos, AppTHQsnoc.levelScores[i]);
		data[pos++] = AppTHQsnoc.completedModes;
		return pos;
	}

	public static void resetDefaults()
	{
		for (int i = 0; i < AppTHQsnoc.levelScores.length; i++)
			AppTHQsnoc.levelScores[i] = 0;
		AppTHQsnoc.completedModes = 0;
	}

	/**
	 * The saved game (snocb, or snocc when levelComplete): a saved flag, then the mode, level,
	 * score, random seed and random call count, which are restored only when the flag is set.
	 */
	public static int readRecords(byte[] data, int pos)
	{
		boolean saved = data[pos++] == 1;
		setSaved(saved);
		if (saved)
		{
			AppTHQsnoc.gameMode = data[pos];
			AppTHQsnoc.levelIndex = AppTHQsnoc.readInt(data, pos + 1);
			AppTHQsnoc.setScore(AppTHQsnoc.readInt(data, pos + 5));
			AppTHQsnoc.randomSeed = (long) AppTHQsnoc.readInt(data, pos + 9) << 32 | AppTHQsnoc.readInt(data, pos + 13) & 0xFFFFFFFFL;
			AppTHQsnoc.randomCalls = AppTHQsnoc.readInt(data, pos + 17);
		}
		return pos + 21;
	}

	public static int writeRecords(byte[] data, int pos)
	{
		data[pos++] = (byte) (isSaved() ? 1 : 0);
		data[pos++] = (byte) AppTHQsnoc.gameMode;
		pos = AppTHQsnoc.writeInt(data, pos, AppTHQsnoc.levelIndex);
		pos = AppTHQsnoc.writeInt(data, pos, AppTHQsnoc.score);
		pos = AppTHQsnoc.writeInt(data, pos, (int) (AppTHQsnoc.randomSeed >> 32));
		pos = AppTHQsnoc.writeInt(data, pos, (int) AppTHQsnoc.randomSeed);
		return AppTHQsnoc.writeInt(data, pos, AppTHQsnoc.randomCalls);
	}

	/**
	 * Forgets the saved game.
	 */
	public static void clearRecords()
	{
		setSaved(false);
	}

	// savedGameFlagC belongs to snocc and savedGameFlagB to snocb; levelComplete picks the one in use
	private static boolean isSaved()
	{
		return AppTHQsnoc.levelComplete ? AppTHQsnoc.savedGameFlagC : AppTHQsnoc.savedGameFlagB;
	}

	private static void setSaved(boolean saved)
	{
		if (AppTHQsnoc.levelComplete)
			AppTHQsnoc.savedGameFlagC = saved;
		else
			AppTHQsnoc.savedGameFlagB = saved;
	}
}
