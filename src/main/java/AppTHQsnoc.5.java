import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable  {
  public static MainCanvas canvas;
  public static Display display;
  public static AppTHQsnoc midlet;
  public static final Object lock = new Object();
  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  private static int[] stateTable = new int[72];
  private static final byte[] audioFlags = new byte[6];
  private static boolean audioReady;
  private static boolean vibrationOn;
  private static int savedSoundMode = 1;
  private static int volumeLevel = 3;
  private static final int[] cacheSlots = new int[117];
  public static int gridRows;
  private static boolean countsReady;
  private static boolean finished;
  private static boolean loadingDone;
  private static boolean resourcesLoaded;
  private static int savedValue;
  private static boolean dirtyFlag;
  public static int drawState;
  private Timer timer;
  private Command exitCommand;
  private Command startCommand;
  private Command menuCommand;
  private static char textAlign;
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
  private static long frameStart;
  public static int animFrame;
  public static volatile int currentKey;
  private static boolean loading;
  private static int[] screenSelections;
  private static final GameScene clock;
  private static int currentScreen;
  private static int pendingKey;
  private static int[] slotValues;
  private static int[] touchCodes;
  private static int itemCount;
  private static int ticksStart;
  private static int ticksEnd;
  private static boolean flushed;
  private static boolean fullRedraw;
  private static boolean forceRedraw;
  private static PagedTextView currentSlot;
  private static int listLength;
  private static int listIndex;
  private static boolean inTransition;
  private static int[] parentLinks;
  public static int resultValue;
  public static boolean initialised;
  public static final byte[] stringTable;
  public static final byte[] labelTable;
  public static GameScene secondaryClock;
  public static int levelIndex;
  public static boolean levelComplete;
  public static int levelScore;
  public static byte[][] levelData;
  public static long levelStartTime;
  public static int score;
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
  public static int frameCounter;
  public static int animTimer;
  public static int spawnTimer;
  public static int comboCount;
  public static int multiplier;
  public static int targetCount;
  public static int cursorX;
  public static int cursorY;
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
  public static final int[] scoreTable;
  public static final int[] rewardTable;
  public static boolean newRecord;
  public static int statTotal;
  public static int statBest;
  public static int statPlays;
  public static int statWins;
  public static int statLosses;
  public static int statStreak;
  public static int statTime;

  // finds the alignment tag ({l}, {c} or {i}) before the given position; a '|' ends the search
  private static final void detectAlignment(String text, int position) {
    // Scans backwards from position inclusive, so position must be a valid index. A '|' or
    // reaching the start clears textAlign. The i > 1 test keeps charAt(i - 2) in range.
    for (int i = position; i >= 0; i--) {
      char c;
      if ((c = text.charAt(i)) == '|') {
        textAlign = '\0';
        return;
      }
      char tag;
      if (c == '}' && i > 1 && text.charAt(i - 2) == '{'
          && ((tag = text.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        textAlign = tag;
        return;
      }
    }
    textAlign = '\0';
  }

  public static PagedTextView wrapState() {
    PagedTextView view;
    (view = new PagedTextView(0)).autoWrap = true;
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
    storeSlot(wrapState(), 0, 5066614011330673L, 0, 0, 11);
    storeSlot(wrapState(), 1, 5066644076101731L, 0, 0, 11);
    storeSlot(wrapState(), 2, 1970677031764016L, 0, 0, 11);
  }

  public final String getScreenText() {
    int screen;
    switch (screen = getCurrentScreen()) {
      case 15:
        return textOnScreen15();
      case 22:
        return textOnScreen22();
      case 25:
        return textOnScreen25();
      case 29:
        return textOnScreen29();
      case 35:
        return textOnScreen35();
      case 54:
        return textOnScreen54();
      case 55:
        return textOnScreen55();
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

  public static final int getValueCount() {
    switch (getCurrentScreen()) {
      case 5:
        return countOnScreen5();
      case 11:
        return countOnScreen11();
      case 20:
        return countOnScreen20();
      case 23:
        return countOnScreen20();
      default:
        return getItemCount();
    }
  }

  public static final int getValue(int index) {
    return lookupValue(index);
  }

  public static final String getValueLabel(int index) {
    switch (getCurrentScreen()) {
      case 5:
        return labelOnScreen5(index);
      case 11:
        return labelOnScreen11(index);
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
        backgroundTask();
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
    startThreadWithPriority(index, 1);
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
    startGame2();
  }

  public static void tickAll() {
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
    for (int wait = 6000 - getElapsedTicks(); wait >= 100; wait = 6000 - getElapsedTicks()) {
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
    onSplashLoaded();
  }

  private static final void drawSplash() {
    int now = getElapsedTicks();
    int index = splashIndex;
    // Moves to the second splash after 3000 ticks; index never exceeds 1.
    if (now - splashShownAt > 3000 && index < 1) {
      index++;
    }
    if (hasPendingInput() || index != splashIndex) {
      clearScreen();
      // Anchor 3 centres the image on the 128x144 screen.
      graphics.drawImage(splashImages[index], 64, 72, 3);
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
    setClip(graphics, 0, 0, 128, 144);
    graphics.setColor(16777215);
    fillRectangle(graphics, 0, 0, 128, 144);
  }

  public void pauseApp() {
    synchronized (lock) {
      // Pausing goes through resumeState, which moves a running game to paused.
      resumeState();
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
      if (frameStart != 0L && time - frameStart > 3000L && canIdle()) {
        resumeGameSafe();
        frameStart = 0L;
      }
      frameStart = time;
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
      resumeState();
    }
  }

  public static final void refreshGame() {
    showGame();
  }

  public static final void paintAll(Graphics g, int w, int h) {
    // Painting holds lock so changes made under lock never show half done. The footer is drawn
    // only while paused.
    synchronized (lock) {
      paintFrame(g, w, h);
      if (isPaused2()) {
        paintFooter(g);
      }
      drawHud(g, w, h);
      drawCheckResult(g, w, h);
    }
  }

  private static final void paintFooter(Graphics g) {
    int boxHeight = scaledHeight(44, 48);
    g.setColor(1118481);
    fillRectangle(g, 0, 144 - boxHeight, 128, boxHeight);
    g.setColor(13421772);
    drawLineSegment(g, 1, 144 - boxHeight + 2, 126, 144 - boxHeight + 2);
    g.setFont(getDefaultFont());
    g.drawString(getPausedLabel(), 64, 144 - boxHeight + 6, 17);
  }

  public static final boolean isPaused2() {
    if (currentKey == 2) {
      return true;
    }
    return false;
  }

  public static final void showGame() {
    clearHeld();
    clearPressed();
    // Only a paused game (2) becomes running (1). Held and pressed keys are cleared in either
    // case.
    if (currentKey == 2) {
      currentKey = 1;
      clockStart();
      midlet.startTimerTask();
      resumeSound();
      markDirty(true);
      canvas.refresh();
    }
  }

  public static final void resumeState() {
    // currentKey is 0 before start, 1 while running and 2 while paused. This moves running to
    // paused and does nothing while loading.
    if (loading) {
      return;
    }
    if (currentKey == 1) {
      currentKey = 2;
      clearHeld();
      clearPressed();
      suspendSound();
      markDirty(true);
      clockResume();
      midlet.stopTimerTask();
      midlet.updateCommands();
      canvas.refresh();
    }
  }

  public static void resumeGameSafe() {
    synchronized (lock) {
      resumeState();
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

  public final void startGame2() {
    synchronized (lock) {
      // Only the first call initialises, because the shown code never sets currentKey back to 0.
      // The state passes through 2 so that showGame below switches it to running.
      if (currentKey == 0) {
        currentKey = 2;
        attachMidlet(this);
        initTimer();
        loadPackedData();
        setupCommands();
        showGame();
        display.setCurrent(canvas);
        loadSplash();
      }
    }
  }

  public static final int getClockValue() {
    return clock.time;
  }

  public static final int getElapsedTicks() {
    // Elapsed time is capped at ticksEnd - ticksStart.
    return min(getClockValue() - ticksStart, ticksEnd - ticksStart);
  }

  public static final int getCurrentScreen() {
    return currentScreen;
  }

  public static final GameScene getClock() {
    return clock;
  }

  // -128 marks an empty softkey slot
  public static final String getFirstLabel() {
    int i;
    // The first softkey label falls back to slot 5; the second falls back to slot 3.
    if ((i = slotValues[0]) == -128) {
      i = slotValues[5];
    }
    if (i == -128) {
      return null;
    }
    return getLabel(i);
  }

  public static final String getSecondLabel() {
    int i;
    if ((i = slotValues[1]) == -128) {
      i = slotValues[3];
    }
    if (i == -128) {
      return null;
    }
    return getLabel(i);
  }

  public static final boolean activateSlot(int which) {
    int slot;
    if ((slot = slotValues[which]) == -128) {
      return false;
    }
    dispatchAction(slot);
    return true;
  }

  public static final int getItemCount() {
    return itemCount;
  }

  public static final int getCurrentSelection() {
    return screenSelections[currentScreen];
  }

  public static final void setCurrentSelection(int selection) {
    screenSelections[currentScreen] = selection;
    markDirty(false);
  }

  public static final String getItemLabel(int index) {
    return getLabel(touchCodes[index]);
  }

  public static final int getItemCode(int index) {
    if (itemCount <= index) {
      // An index at or past itemCount gives the empty marker -128.
      return -128;
    }
    return touchCodes[index];
  }

  public static final void markDirty(boolean redraw) {
    flushed = true;
    // fullRedraw is sticky: a later call with false does not clear it.
    fullRedraw = fullRedraw || redraw;
  }

  private static final boolean needsRedraw() {
    int j = (getLevelCell(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
    // A redraw is needed when marked, when the screen's level-cell flag is set, or while paused.
    if (!flushed && j == 0 && !isPaused2()) {
      return false;
    }
    return true;
  }

  public static final boolean hasPendingInput() {
    if (!forceRedraw && !isPaused2()) {
      return false;
    }
    return true;
  }

  public static final void clockStart() {
    clock.start();
  }

  public static final void clockResume() {
    clock.pause();
  }

  public static final void clockStop() {
    clock.stop();
  }

  private static final void switchScreen(int next, boolean toParent) {
    int current = currentScreen;
    // parentLinks forms a back-chain, and 0 means no parent, so a link to screen 0 cannot be told
    // from no link. If next already has a link it is on the chain. The walk then clears links from
    // the current screen back to it, stopping at 0.
    if (!toParent) {
      if (parentLinks[next] != 0) {
        // going back: unlink the screens passed on the way
        for (int num = current; num != next && num != 0; ) {
          int parent = parentLinks[num];
          parentLinks[num] = 0;
          num = parent;
        }
      } else {
        parentLinks[next] = current;
      }
    } else {
      parentLinks[current] = 0;
    }
    inTransition = true;
    // saveState runs on the old screen and restoreState on the new one, with inTransition true in
    // between.
    saveState();
    currentScreen = next;
    restoreState();
    inTransition = false;
    midlet.updateCommands();
    // A full redraw is requested only when the screen actually changed.
    markDirty(current != next);
  }

  private static final boolean tryActivate(int slot) {
    if (slotValues[slot] != -128) {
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
    if (listLength > 0) {
      int previous = listIndex;
      // While a list is active, every dispatch steps listIndex once and stores it as the current
      // value.
      listIndex = stepIndex(listIndex, listLength, true);
      if (listIndex != previous) {
        markDirty(false);
        setCurrentValue(listIndex);
      }
    }
    // A key equal to the paged view's padding only advances the view and is consumed.
    if (currentSlot != null && currentSlot.getPadding() == key) {
      currentSlot.advance();
      applySelection();
      return true;
    }
    int screen = currentScreen;
    int slot;
    // The slot word holds the condition in bits 0-7 and the action in bits 8-15, with navigation
    // above. Navigation is read with a signed shift so negative codes survive.
    if (!testCondition((slot = getSlotValue(key)) & 0xff)) {
      return false;
    }
    runAction(slot >> 8 & 0xff);
    // Navigation is skipped when the action has already changed the screen.
    if (screen == currentScreen) {
      return handleResult(slot >> 16);
    }
    return false;
  }

  private static final void runAction(int effectId) {
    switch (effectId) {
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
        selectOption(); return;
      case 7:
        midlet.showDetails(); return;
      case 8:
        openSubmenu(); return;
      case 9:
        closeSubmenu(); return;
      case 10:
        resetProgress(); return;
      case 11:
        requestMemoryC(); return;
      case 12:
        return;
      case 13:
        midlet.initGame(); return;
      case 14:
        stopSound(); return;
      case 15:
        requestMemoryE(); return;
      case 16:
        requestMemoryI(); return;
      case 17:
        startAdLoad(); return;
      case 18:
        redrawScreen(); return;
      case 19:
        return;
      case 20:
        incrementCounter(); return;
      case 21:
        nextPage(); return;
      case 22:
        previousPage(); return;
      case 23:
        toggleFlag(); return;
      case 24:
        flushSound(); return;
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
        openSettings(); return;
      case 42:
        return;
      case 43:
        playMusic(); return;
      case 44:
        midlet.handleKeyRepeat(); return;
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

  private static final void reapplyCurrent() {
    int selection = screenSelections[currentScreen];
    dispatchAction(touchCodes[selection]);
  }

  private static final boolean handleResult(int navi) {
    // Navigation codes: 0 unhandled, -3 handled with no move, -2 re-dispatch the current
    // selection, -1 exit, -4 back to the parent, 57 and up a deferred list, anything else the
    // screen to open.
    if (navi == 0) {
      return false;
    }
    if (navi == -3) {
      return true;
    }
    if (navi == -2) {
      reapplyCurrent();
    } else if (navi == -1) {
      exitGame();
    } else {
      int next;
      boolean toParent;
      if (navi == -4) {
        next = parentLinks[currentScreen];
        toParent = true;
      } else {
        if (navi >= 57) {
          runDeferred(navi);
          return true;
        }
        next = navi;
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
    int row = getLevelCell(2, code - 57, 0);
    while (true) {
      int conditions;
      if (testCondition((conditions = getLevelCell(3, row, 0)) & 0xff)) {
        runAction(conditions >> 8 & 0xff);
        handleResult(conditions >>> 16);
        return;
      }
      row++;
    }
  }
}
