import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {

    public static AppTHQsnoc midlet;

    private Command exitCommand, backCommand;

    public static final Object lock = new Object();


    public static int drawState;

    private static int[] levelScores = new int[72];

    public static int screenWidth;

    public static final int[] audioOffsets = new int[6];

    public static final Object[] audioClips = new Object[6];

    public static final int[] audioAlias = new int[6];

    public static int currentAudio = -1;

    private static final byte[] audioFlags = new byte[6];

    private static boolean firstRun = true;
    private static boolean active = true;

    private static Object mediaHandle;

    private static boolean audioReady;

    public static int fps = 60;

    private static boolean checked;

    private static int RESULT_FAIL = 1;
    private static int RESULT_DOUBLE = 2;
    private static int RESULT_MISMATCH = 3;

    public static final String[] stringCache = new String[117];
    private static final int[] cacheSlots = new int[117];

    private static String checkResult;

    public static final int[] sinTable = new int[91];

    public static int[] audioStats;

    public static final byte[] packedData;

    public static DataInputStream audioStream;

    public static int flagMask;

    public static int gridRows;

    public static int loadedCount;

    public static int combo;
    public static int cursorIndex;

    private static boolean countsReady;
    private static boolean imagesReady;
    private static boolean flagY;
    private static boolean flagZ;
    private static long startTime;
    private static boolean flagA;
    private static boolean busy;
    private static boolean finished;
    private static int savedA;
    private static int savedB;
    private static int savedC;
    private static boolean dirtyFlag;
    private static byte[][] headerTable;
    private static byte[][] frameData;
    private static byte[][] extraRecords;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int dirtyFlags;
    private static boolean headerRead;
    private static byte[][] glyphMetrics;
    private static byte[][] fontData;
    private static Font[] fonts;
    public static String statusText;
    private static long cacheStamp;
    private static long newlyPressed;
    private static long heldKeys;
    private static long frameStamp;
    public static int[] memoryStats;

    private static short[] shortTable;
    public static int[] crcTable;
    private static int bitState;
    public static int frameCounter;
    private static Image[] spriteImages;
    private static boolean layoutChanged;
    private static int[] scratchTable;
    private static boolean repaintPending;
    public static byte[][] dataBlocks;
    public static boolean stopRequested;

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

            int rowFlags;

            if ((rowFlags = audioAlias[currentAudio]) == -1) {
                rowFlags = currentAudio;
            }

            stream.skipBytes(audioOffsets[rowFlags]);

            audioClips[rowFlags] = readByteArray(stream,
                    stream.readUnsignedShort());

            // Entries aliasing this clip share its data
            for (int i = 5; i > rowFlags; i--) {
                if (audioAlias[i] == rowFlags
                        && (getLevelCell(7, i, 0) & flagMask) != 0) {
                    audioClips[i] = audioClips[rowFlags];
                }
            }

            if ((getLevelCell(7, rowFlags, 0) & flagMask) == 0) {
                clearClip(rowFlags);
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

    public static boolean isPrefetched(Object object) {
        int state;
        // 400 is the value of Player.STARTED, so this is true only while the player is started.
        state = ((Player) object).getState();

        // Player.PREFETCHED = 400
        if (state == 400) {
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

                // cacheSlots holds the offset of each entry's length field. The header is 3 bytes
                // plus a 2-byte count, so the first entry starts at 5; each entry is a 2-byte id,
                // a 2-byte length and the bytes. For a first entry of length 10, the slot is 7 and
                // the next entry starts at 19. A slot of 0 therefore means the id does not occur
                // in the file.
                cacheSlots[index] = (currentOffset += 2);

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

    public static final int countMissing() {
        int missingCount = 0;

        for (int index = 0; index < 117; index++) {
            // Strings the mask disables are dropped. The count covers enabled strings that are not
            // yet loaded and are present in the file.
            if ((getLevelCell(5, index, 0) & flagMask) != 0) {
                if ((stringCache[index]) == null && cacheSlots[index] != 0) {
                    missingCount++;
                }
            } else {
                stringCache[index] = null;
            }
        }

        return missingCount;
    }

    public static final void openResource() {
        if (audioStream == null) {
            audioStream = new DataInputStream(midlet.getClass()
                    .getResourceAsStream("/" + getCurrentLanguage()));
            // loadedCount 0 matches a freshly opened stream. gridRows -1 lets advanceIndex land on
            // the first eligible id.
            loadedCount = 0;
            gridRows = -1;
            advanceIndex();
        }
    }

    // Loads at most one missing string per call
    public static final boolean readStrings() {
        int stringLength;
        boolean isLoaded;

        isLoaded = false;

        while (gridRows < 117 && !isLoaded) {
            try {
                // The skip is relative to loadedCount, the position reached after the previous
                // entry, so slots have to be reached in increasing file-offset order.
                audioStream.skipBytes(cacheSlots[gridRows] - loadedCount);

                stringLength = audioStream.readUnsignedShort();

                if (stringCache[gridRows] == null) {
                    stringCache[gridRows] = audioStream.readUTF();
                    audioStats[1]++;

                    isLoaded = true;
                } else {
                    audioStream.skipBytes(stringLength);
                }

                // This uses the outer length, so the tracked position lands on the next entry
                // whether the text was read or skipped.
                loadedCount = cacheSlots[gridRows] + 2 + stringLength;

                advanceIndex();
            } catch (Exception e) {
            }
        }

        // The stream is closed and nulled, so the next openResource starts a fresh pass.
        if (gridRows == 117) {
            try {
                audioStream.close();
            } catch (Exception e) {
            }
            audioStream = null;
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

            // The mask is restored afterwards, and countMissing then drops the strings outside it
            // again.
            int lastFlagMask = flagMask;

            // Load every string regardless of the current mask
            flagMask = -1;
            countMissing();
            openResource();

            while (!readStrings()) {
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

            countMissing();
            openResource();

            while (!readStrings()) {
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
        while (++gridRows < 117
                && (0 == ((getLevelCell(5, gridRows, 0) & flagMask)) || cacheSlots[gridRows] == 0)) {
        }
    }

    private static final int evaluateItem(
            String str, int width, int height, int fontId, boolean wrapCheck,
            boolean wrapWidthCheck) {
        boolean isConsole;

        isConsole = (getFontHeight(fontId) == 1);

        if (isConsole && textDisplayable(str, fontId)) {
            return RESULT_DOUBLE;
        }

        int descent;
        descent = getFontDescent(fontId);

        if (wrapCheck) {
            if (fitsWithin(str, width, fontId)) {
                if (wrapLines(width, height, str, fontId, fontId) > height) {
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

        int lineHeight = isConsole ? getFontXOffset(fontId) : descent;

        if (textWidth(fontId, str) <= width && lineHeight <= height) {
            return 0;
        }

        return RESULT_FAIL;
    }

    // True if every line break falls after a space, '-', '_' or '|'
    private static final boolean fitsWithin(
            String toRender, int width, int fontId) {
        int pos;
        int l;

        int lineLength;

        char last;

        int w;

        l = toRender.length();
        pos = 0;

        w = width;

        while (pos < l && (lineLength = measureLine(fontId, w, toRender, pos)) != 0
                && (pos += lineLength) < l) {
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

            if (lastIndex > 0) {
                buf.append(str.substring(lastIndex + 6));
            } else if (lastIndex == -2) {
                buf.append(str);
            }
        }

        return buf.toString();
    }

    public static final String hexToChar(String hex) {
        return String.valueOf((char) (Short.parseShort(hex.trim(), 16)));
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
        return abs(GameScene.nextRandom()) % bound;
    }

    public static final int writeDigits(
            char[] text, int value) {
        int mag;

        mag = 0;

        // Digits are filled from the right with zero padding, and digits that do not fit are
        // dropped. For a 4-char array and 42 this writes "0042" and returns 2; for 0 it returns 1.
        for (int i = text.length - 1; i >= 0; i--) {
            if (value > 0) {
                mag++;
            }

            text[i] = (char) ('0' + (value % 10));
            value /= 10;
        }

        return max(1, mag);
    }

    public static final void replacePlaceholder(
            StringBuffer buf, int param, String value) {
        int next, j;
        int accum;
        accum = next = 0;

        char thisChar;

        for (int i = 0; i < buf.length(); i++) {
            if (buf.charAt(i) == '{') {
                accum = 0;
                next = i + 1;

                // At most three characters after '{' are examined, so only ids of up to two digits
                // followed by '}' are replaced, as in "{3}" or "{12}".
                for (j = next; j < i + 4 && j < buf.length(); j++) {
                    // The char cast wraps characters below '0' to large values, so only the < 10
                    // test rejects non-digits.
                    if ((thisChar = (char) (buf.charAt(j) - '0')) >= 0
                            && thisChar < 10) {
                        accum = accum * 10 + (int) thisChar;
                    } else {
                        // 'M' is '}' minus '0', the closing brace
                        if ('M' == thisChar && accum == param) {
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
        int remaining;

        remaining = string.length();

        for (int i = 0; i < remaining - 1; ) {
            if ((next = string.indexOf(delimiter, i)) == -1) {
                next = remaining;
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
                if (isLoadAborted()) {
                    return;
                }

                // Each pass holds lock for one blocking step; finished tells beginTask that the
                // load completed.
                if (stepLoad(savedA, savedB, savedC, true, false)) {
                    finished = true;

                    break;
                }
            }
        } while (true);
    }

    public static final int readFullyInto(
            DataInputStream stream, byte[] b, int offset, int length)
            throws Exception {
        stream.readFully(b, offset, length);
        return length;
    }

    private static final boolean beginTask(int a, int b, int c) {
        // The first call stores the request and starts the loader thread. Later calls return true
        // once, when the thread is free and finished is set, which also clears busy for the next
        // request.
        if (!busy) {
            busy = true;
            finished = false;

            savedA = a;
            savedB = b;
            savedC = c;

            audioStats[0] = 1;
            audioStats[1] = 0;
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
            int a, int b, int c, boolean blocking, boolean doGc) {
        if (isPaused()) {
            audioStats[0] = 1;
            audioStats[1] = 0;

            return false;
        }

        long now;
        now = GameScene.currentTime();

        if (!flagA) {
            startTime = now;
            int pending;

            flagZ = (pending = addFlagBits(a)) == 0;

            if (!flagZ) {
                audioStats[0] = pending;
                audioStats[1] = 0;
            }

            flagA = true;
        }

        int ctmr, img, snd;

        // A request matching the current mask, combo and cursor continues loading. Any change, or
        // a pending requestReload, falls through and recounts the work.
        if (!dirtyFlag && a == flagMask && b == combo && c == cursorIndex) {
            if (!countsReady || !imagesReady || !flagY || !flagZ) {
                int frameCount = fps;

                // Keep loading for up to one frame's time budget
                while (performNextStep() && blocking
                        && (GameScene.currentTime() - now < frameCount)) {
                }

                return false;
            } else {
                // Show the finished state for at least one second
                if (now - startTime < 1000) {
                    return false;
                }

                // Re-arms the first-pass setup, so the next request records a new start time and
                // flag count.
                flagA = false;

                return true;
            }
        }

        dirtyFlag = false;

        flagMask = a;
        combo = b;
        cursorIndex = c;

        if (flagZ) {
            audioStats[0] = 0;
            audioStats[1] = 0;
        }

        imagesReady = (img = countMissingImages()) == 0;

        flagY = (snd = countAudioSlots()) == 0;
        countsReady = (ctmr = countMissing()) == 0;

        // audioStats[0] is the total work and audioStats[1] the work done; readStrings advances
        // the second.
        audioStats[0] += img + snd + ctmr;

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
        } else if (!flagY) {
            openAudioStream();

            flagY = loadNextClip();

            return true;
        } else if (!countsReady) {
            openResource();
            countsReady = readStrings();

            return true;
        } else if (!flagZ) {
            flagZ = midlet.processFlags();

            return true;
        }

        return false;
    }

    public static final void drawOutfit(Graphics g, int id, int x, int y) {
        drawOutfit(g, id, x, y, 0);
    }

    public static final void drawOutfit(Graphics g, int id, int x, int y, int anchor) {
        drawOutfitData(g, id, headerTable[id], x, y, anchor);
    }

    public static final boolean hasRecord(int index) {
        if (headerTable[index] != null) {
            return true;
        }

        return false;
    }

    /**
     * Header bytes 6 and 7 are read as unsigned values 0 to 255.
     */
    public static final int getRecordFlagA(int index) {
        return (headerTable[index][6] & 0xFF);
    }

    public static final int getRecordFlagB(int index) {
        return (headerTable[index][7] & 0xFF);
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

            dirtyFlags = fs.readUnsignedShort();

            frameData = new byte[dirtyFlags][];
            imageFlags = new byte[dirtyFlags];
            images = new Image[dirtyFlags];

            byte[] head;

            for (int i = 0; i < dirtyFlags; i++) {
                head = new byte[6];

                // Each frame entry is 6 bytes. Bytes 2 to 4 come from the file here; bytes 0, 1
                // and 5 are filled from the owning record's header below.
                readFullyInto(fs, head, 2, 3);
                frameData[i] = head;
            }

            int recordCount = fs.readUnsignedShort();

            byte[] bytes1, bytes2;
            int num;

            for (int i = 0; i < recordCount; i++) {
                bytes = new byte[9];
                readFullyInto(fs, bytes, 0, 9);
                num = fs.readByte();
                bytes1 = new byte[num * 4];

                readFullyInto(fs, bytes1, 0, num * 4);

                size = fs.readUnsignedShort();
                bytes2 = new byte[size * 2];
                readFullyInto(fs, bytes2, 0, size * 2);

                // Record layout: 9 header bytes, count, count * 4 bytes,
                // 2-byte size, size * 2 bytes
                head = new byte[10 + num * 4 + 2 + size * 2];
                headerTable[i] = head;

                System.arraycopy(bytes, 0, head, 0, 9);

                head[9] = (byte) num;

                System.arraycopy(bytes1, 0, head, 10, num * 4);

                // The size is stored high byte first after the count block. With num 2 and size 3,
                // the record is 10 + 8 + 2 + 6 = 26 bytes.
                head[10 + (num * 4)] = (byte) (size >> 8);
                head[10 + (num * 4) + 1] = (byte) size;

                System.arraycopy(bytes2, 0, head, 10 + (num * 4) + 2, size * 2);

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
            extraRecords = new byte[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                // Each extra record is a count of 3-byte entries.
                size = fs.readUnsignedShort() * 3;
                bytes = new byte[size];
                readFullyInto(fs, bytes, 0, size);

                extraRecords[i] = bytes;
            }

            fs.close();
        } catch (Exception e) {
        }
    }

    public static final int countMissingImages() {
        // Mark needed image ids
        int missingImages;
        missingImages = 0;

        for (int i = 0; i < dirtyFlags; i++) {
            // Flags are rebuilt from scratch, and images that no visible row uses are released.
            imageFlags[i] = 0;
        }

        for (int row = 0; row < 33; row++) {
            if (isVisibleTile(row)) {
                int groupSize = readFirstOffset(row);

                for (int column = 0; column < groupSize; column++) {
                    imageFlags[readOffset(row, column)] = 1;
                }
            }
        }

        for (int i = 0; i < dirtyFlags; i++) {
            if (imageFlags[i] == 0) {
                images[i] = null;
            } else if (images[i] == null) {
                missingImages++;
            }
        }

        // gridRows is a cursor shared with the string loader. The image pass starts from 0 here
        // and openResource resets it to -1 for strings, so the phases must run one at a time, as
        // performNextStep does.
        gridRows = 0;
        headerRead = true;

        return missingImages;
    }

    public static final boolean finishLoading() {
        boolean hasImg;
        hasImg = false;

        while (gridRows < dirtyFlags && !hasImg) {
            hasImg = loadNextImage();
        }

        if (gridRows == dirtyFlags) {
            try {
                // audioStream is nulled so the next phase opens its own stream.
                audioStream.close();
            } catch (Exception e) {
            }
            audioStream = null;
            return true;
        }

        return false;
    }
}
