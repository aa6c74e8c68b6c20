import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {
   public static AppTHQsnoc midlet;
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int drawState;
   private static int[] levelScores2 = new int[72];
   private static final byte[] audioFlags = new byte[6];
   private static boolean firstRun = true;
   private static int RESULT_FAIL = 1;
   public static int[] audioStats;
   public static final byte[] packedData;
   public static DataInputStream audioStream;
   public static int flagMask;
   public static int gridRows;
   public static int cursorIndex;
   private static boolean flagY;
   private static boolean flagZ;
   private static boolean flagA;
   private static byte[][] frameData;
   private static int imageHeight;
   private static long cacheStamp;
   private static int lastKey;
   private static int overlayTop;
   public static int[] memoryStats;
   private GameCanvas canvas;
   private static int languageCount;
   private static int pendingBo;
   private static int maxLineWidth;
   private static int pendingBq;
   private static int pendingBr;
   private static int bitState;
   private static int pendingBt;
   private static int pendingBu;
   private static long frameStart;
   public static int animFrame;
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
   public static int bottomLine;
   public static final int frameDelay;
   public static int hoverCell;
   public static int lastShotMillis;
   public static int bubbleCount;
   public static int score;
   public static int gameMode;
   public static int levelIndex;
   public static int lastTicks;
   public static int gameState;
   public static boolean menuOpen;
   private static int pendingBE;
   private static int pendingBF;
   private static int pendingBG;
   private static int pendingBH;
   public static int[] levelScores;
   public static boolean soundFlagL;
   public static boolean soundFlagM;
   public static boolean levelComplete;
   public static final int[] delayTable;
   private static int redrawFlags;
   private static int firstVisible;
   private static int lastSelected;
   private static int pendingBL;
   private static int pendingBM;
   public static String fallbackName;
   public static boolean gameLinkEnabled;
   private static Image advertisement;
   private static int pendingFlags;
   public static int maxCombo;
   public static boolean memoryHeld;
   private static short[] shortTable;
   private static final Animation[] animations;
   public static int lastEvent;

   public static final void drawBar(Graphics g, int top) {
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
         int font = zeroValue();
         g.setColor(3355528);
         fillRectangle(g, 0, 31, Screen.width, 21);
         drawBox(14, 45, 100, 3);
         // Adds 3 px of padding on each side of the title text before centring it.
         int titleWidth = textWidth(font, text) + 6;
         graphics.setColor(1131520);
         int titleLeft = (screenWidth - titleWidth) / 2;
         fillRectangle(graphics, titleLeft, 0, titleWidth, screenHeight);
         graphics.setColor(10087936);
         drawHorizontalLine(graphics, titleLeft, 1, titleLeft + titleWidth - 1);
         popTransform();
         drawStringAt(font, text, 64, 37, 3);
      }
   }

   public static final void drawProgress(String text) {
      if(text != null) {
         drawRect(240526557195L);
         drawText(0, text, 3);
         popTransform();
      }

      int barLeft = (Screen.width - 84) / 2;
      drawRectAt(6192745845882900L, barLeft - 22, 0);
      // audioStats[1] counts finished steps and audioStats[0] the total. With a total of 0 no dots
      // are drawn, which also keeps the division below from running.
      int done = audioStats[1];
      int total = audioStats[0];
      // Centres the row of 12 px dots. A 128 wide screen gives 10 dots and 128 % 12 / 2 = 4 px of
      // left margin.
      int left = screenWidth % 12 / 2;
      if(total != 0) {
         int dots = screenWidth / 12;
         int filled = done * dots / total;

         for(int dot = dots - 1; dot >= 0; --dot) {
            // Dots with an index up to and including filled get state 1, the rest get state 0.
            int state = dot > filled?0:1;
            if(!tryDrawDot(left, dot, (byte)state)) {
               int base = delayTable[state];
               graphics.setColor(Util.shadeColor(base, state == 0?4:5, 10));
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
         drawPieceAt(graphics, x + 6 + step * 12, screenHeight / 2, (int)state, false);
         drawn = true;
      } catch (Exception ex) {
         drawn = false;
      }

      return drawn;
   }

   public static final void showBackPanel() {
      if(hasPendingInput()) {
         paintFrame(false);
         layoutList(7, 0, 114, 133, 2);
      }

      updateList(true);
   }

   public static final void showStatusMessage(String text) {
      if(hasPendingInput()) {
         setDrawColor(51);
      }

      // getElapsedTicks is read twice. Redraws are requested only while under 1000 ms, long enough
      // for the longest 700 ms opening animation.
      drawPanel(text, -1, getElapsedTicks(), 2);
      boolean animating = getElapsedTicks() < 1000;
      markDirty(animating);
   }

   public static final void showMessage(String text, boolean full, byte direction) {
      if(hasPendingInput()) {
         paintFrame(full);
      }

      drawPanel(text, -1, getElapsedTicks(), (int)direction);
      boolean animating = getElapsedTicks() < 1000;
      markDirty(animating);
   }

   public static final void showDialog(String text, int height, boolean animated) {
      drawDialogBox(text, height, animated);
      layoutList(7, 45, 114, Screen.height - 5 - 45, 2);
      updateList(false);
   }

   public static final void drawDialogBox(String text, int height, boolean animated) {
      clearScreen(graphics);
      drawTitle(text);
   }

   public static final void clearBackground() {
      clearScreen(graphics);
   }

   public static void drawHighlightRing(Graphics g, int x, int y, int radius, int speed, boolean drawAura) {
      if(drawAura) {
         drawDotRing(g, x, y, radius, speed);
      }

      drawRecord(g, 27, x, y);
      int centerX = x + 7;
      int centerY = y + 7;
      if(gameState == 2 && lastShotMillis != -1 && hoverCell == -1) {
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
      drawRingTick(g, speed, centerX, centerY, 180);
      drawRingTick(g, speed, centerX, centerY, 90);
      drawRingTick(g, speed, centerX, centerY, -90);
   }

   /**
    * Adding 360 before the modulo keeps the angle in 0..359 for negative offsets: base 0 with
    * offset -90 gives 270. This holds while baseAngle + offset >= -360.
    */
   private static void drawRingTick(Graphics g, int baseAngle, int cx, int cy, int offset) {
      int angle = (360 + baseAngle + offset) % 360;
      drawRecord(g, 29, Util.offsetX(cx, angle, 11), Util.offsetY(cy, angle, 11));
   }

   public static final void drawDotRing(Graphics g, int cx, int cy, int radius, int phase) {
      int edgeX = Util.offsetX(cx, phase, radius);
      int edgeY = Util.offsetY(cy, phase, radius);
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

   public static final void resetScreen() {
      clearBackground();
      drawEndScreen(false, 0, 0);
   }

   public static final void showInfoA() {
      drawInfo(getString(1));
   }

   public static final void showInfoB() {
      drawInfo(getString(2));
   }

   public static final void drawInfo(String text) {
      clearScreen(graphics);
      drawProgress(text);
   }

   public static final void readGameLinkProperty() {
      String value;
      // Only the exact, case-sensitive value "TRUE" turns the link on. If the language-specific
      // name property is missing, fallbackName keeps its earlier value, and it is not cleared when
      // the link is off.
      if((value = ((MIDlet)midlet).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(value)) {
         gameLinkEnabled = true;
         String language = getCurrentLanguage();
         String name;
         if((name = ((MIDlet)midlet).getAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString())) != null) {
            fallbackName = unescapeUnicode(name);
         }

      } else {
         gameLinkEnabled = false;
      }
   }

   /**
    * Bit 64 of gameFlags asks for the advert image. Returns 16777216 (load) only when it is wanted
    * and missing, 33554432 (clear) only when it is unwanted and held, and 0 when nothing changes.
    */
   public static final int memoryFlagFor(int gameFlags) {
      if((gameFlags & 64) != 0) {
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

   public static void redrawScreen() {
      stopAllSoundAgain();
   }

   public static void showHint() {
      drawInfo(getString(1));
   }

   public static boolean isGameLinkEnabled() {
      return gameLinkEnabled;
   }

   public static void drawAdvertisement() {
      drawRect(8388752L);
      setDrawColor(1118481);
      graphics.drawImage(advertisement, screenWidth / 2, screenHeight / 2, 3);
      popTransform();
   }

   public static void startAdLoad() {
      setMemoryMode(65 | getMask(), 0);
   }

   public static void showLoading() {
      drawFooter();
   }

   public static void showInfoC() {
      showInfoA();
   }

   public static void showEmptyInfo() {
      drawInfo((String)null);
   }

   public static void showInfoD() {
      showInfoA();
   }

   public static void showTitleE() {
      showStatusMessage(getString(85));
   }

   public static void showInfoF() {
      showInfoA();
   }

   public static void showInfoG() {
      showInfoA();
   }

   public static void showInfoH() {
      showInfoA();
   }

   public static void showInfoI() {
      showInfoA();
   }

   public static void showInfoJ() {
      showInfoA();
   }

   public static void showInfoK() {
      showInfoA();
   }

   public static void showInfoL() {
      showInfoA();
   }

   public static void showInfoM() {
      showInfoA();
   }

   public static void showTimedPrompt() {
      showDialog((String)null, getElapsedTicks(), true);
   }

   public static void showTimedEmpty() {
      showDialog((String)null, 2000, true);
   }

   public static void showTimedTitle() {
      showDialog(getString(51), 2000, true);
   }

   public static void showTitleQ() {
      showStatusMessage(getString(8));
   }

   public static void showInfoR() {
      drawInfo(getString(1));
   }

   public static void clearScreenS() {
      clearScreen(graphics);
   }

   public static void resetScreenT() {
      resetScreen();
   }

   public static void showTitleU() {
      showStatusMessage(getString(6));
   }

   public static void resetScreenV() {
      resetScreen();
   }

   public static void clearScreenW() {
      clearScreen(graphics);
   }

   public static void resetScreenX() {
      resetScreen();
   }

   public static void showTimedInfoY() {
      showDialog(getString(55), 2000, true);
   }

   public static void clearScreenZ() {
      clearScreen(graphics);
   }

   public static void resetScreenCa() {
      resetScreen();
   }

   public static void showTitleCb() {
      showStatusMessage(getString(9));
   }

   public static void showTimedEmptyCc() {
      showDialog((String)null, 2000, true);
   }

   public static void showLevelText() {
      showMessage(getString(86 + gameMode), false, (byte)2);
   }

   public static String levelText() {
      return getString(86 + gameMode);
   }

   public static void showLevelScore() {
      String text;
      // Mode 6 shows the level as a 1-based number with the score and that mode's best. Other
      // modes show the mode name with its best score only.
      showMessage(text = gameMode == 6?Util.formatNumbers(95, levelIndex + 1, score, levelScores[gameMode], -1, -1, -1, -1, -1, -1, -1):Util.formatText(94, getString(104 + gameMode), Util.numberText(levelScores[gameMode]), (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null), false, (byte)2);
   }

   /**
    * wrapLines gives the text height, capped at 99. At the cap the box is fixed at 121 high and
    * drawEndScreen is drawn in place of the text.
    */
   public static final void drawPanel(String text, int preferredTop, int elapsed, int motion) {
      int bodyHeight = wrapLines(92, 99, text, 0, 0);
      boolean iconOnly = bodyHeight >= 99;
      if(iconOnly) {
         bodyHeight = 99;
      }

      int boxHeight = iconOnly?121:max(getFontDescent(0) * 4, bodyHeight + 22);
      // With no preferred top, the box sits slightly above centre: a 144 high screen and a 60 high
      // box give (144 - 60) * 7 / 16 = 36.
      int boxTop = preferredTop != -1?preferredTop:(Screen.height - boxHeight) * 7 / 16;
      // Motion 1 lasts 700 ms, motion 3 lasts 300 ms, every other motion 500 ms. Elapsed time is
      // clamped to the duration, so late frames draw the final layout.
      int duration = motion == 1?700:(motion == 3?300:500);
      // Motions 1 and 2 grow the box from at least 10 px to full size. For motion 2 at 250 ms with
      // a 60 high box this gives 30 high and 55 wide, so boxX = 9 + (110 - 55) / 2 = 36.
      int animH = motion != 0 && motion != 3?max(10, min(duration, elapsed) * boxHeight / duration):boxHeight;
      int animW = motion != 0 && motion != 3?max(10, min(duration, elapsed) * 110 / duration):110;
      // Motion 3 slides in from the right: the offset falls from Screen.width at 0 ms to 0 at 300
      // ms, with the box at full size.
      int slideX = motion == 3?(duration - min(duration, elapsed)) * Screen.width / duration:0;
      int slideY = motion == 1?sinScaled(270 + 270 * min(duration, elapsed) / duration, Screen.height / 5):0;
      int boxX = slideX + 9 + (110 - animW) / 2;
      int boxY = slideY + boxTop + (boxHeight - animH) / 2;
      drawBox(boxX, boxY, animW, animH);
      drawBorder();
      popTransform();
      // The text is drawn only once the box has stopped moving, so it never shows inside a
      // half-grown box.
      if(motion == 0 || elapsed >= duration) {
         if(iconOnly) {
            drawEndScreen(true, slideX, (boxHeight - bodyHeight) / 2 - (22 - boxY));
         } else {
            drawBox(slideX + 18, boxTop + (boxHeight - bodyHeight) / 2, 92, 99);
            drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 17);
            popTransform();
         }

      }
   }

   public static void showRecordFlag() {
      paintFrame(true);
   }

   public static void showDifficultyText() {
      showMessage(getString(bubbleCount == 0?(levelComplete?68:-1):(levelComplete?69:70)), true, (byte)1);
   }

   public static void showScoreLine() {
      Util.buffer.setLength(0);
      Util.buffer.append(getString(64));
      Util.buffer.append(" ");
      Util.buffer.append(score);
      Util.buffer.append("|");
      Util.buffer.append(getString(115));
      showMessage(Util.buffer.toString(), true, (byte)1);
   }

   public static void showScoreOnly() {
      Util.buffer.setLength(0);
      Util.buffer.append(getString(64));
      Util.buffer.append(" ");
      Util.buffer.append(score);
      showMessage(Util.buffer.toString(), true, (byte)1);
   }

   public static String scoreLabel() {
      return getString(84);
   }

   public static void showInfoB2() {
      showInfoB();
   }

   public static void showInfoA2() {
      showInfoA();
   }

   public static void showBackPanel2() {
      showBackPanel();
   }

   public static void showBackPanel3() {
      showBackPanel();
   }

   public static void showMenuAndLoad() {
      paintFrame(true);
      showSplash();
   }

   public static void showBackPanel4() {
      showBackPanel();
   }

   public static void hideMenu() {
      paintFrame(false);
   }

   public static void showPausedMenu() {
      paintFrame(false);
      drawRect(2533326337212537L);
      drawBorder();
      popTransform();
      drawEndScreen(true, 0, 0);
   }

   public static void showTextR() {
      showMessage(getString(7), false, (byte)2);
   }

   public static void showTextS() {
      showMessage(getString(11), false, (byte)2);
   }

   public static void showBackPanel5() {
      showBackPanel();
   }

   public static void showTextU() {
      showMessage(getString(6), false, (byte)2);
   }

   public static void showTextV() {
      showMessage(getString(10), false, (byte)2);
   }

   public static void showInfoW() {
      drawInfo(getString(1));
   }

   public static void showInfoX() {
      drawInfo(getString(1));
   }

   public static void showTimedTextY() {
      showDialog(getString(57), 2000, false);
   }

   /**
    * Each settings change is saved to its own record and to "snocgd" as well. Case 1 resets and
    * applies the settings before saving, so all four records get the reset values.
    */
   public final void applyFlags(int flag) {
      switch(flag) {
      case 1:
         resetSoundState();
         Util.resetSettings();
         Util.applySettings();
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
         soundFlagM = false;
         Util.applySettings();
         saveRecord("snocc");
         saveRecord("snocgd");
         break;
      case 16:
         soundFlagL = false;
         Util.applySettings();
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
         soundFlagL = true;
         saveRecord("snocb");
         saveRecord("snocgd");
         break;
      case 256:
         soundFlagM = true;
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
         setLanguageIndex(lastEvent);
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
    * while pending. Each consumed flag adds one to audioStats[1], which drawProgress draws as done
    * steps.
    */
   public static boolean consumeFlag(int flag) {
      boolean wasSet;
      if(wasSet = (pendingFlags & flag) != 0) {
         pendingFlags &= ~flag;
         audioStats[1]++;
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
    * total. Only the low 24 bits of maxCombo are tasks; bits 24 and 25 come from memoryFlagFor
    * alone.
    */
   public static int addFlagBits(int gameFlags) {
      int added = 0;
      int bits;
      if((bits = maxCombo & 16777215) != 0) {
         pendingFlags |= bits;
         added = 0 + bitCount(bits);
      }

      if((bits = memoryFlagFor(gameFlags)) != 0) {
         pendingFlags |= bits;
         added += bitCount(bits);
      }

      return added;
   }

   public static void requestMemoryLow() {
      setMemoryMode(5, 8200);
   }

   public static void requestMemoryMid() {
      setMemoryMode(5, 12288);
   }

   public static void requestMemoryHigh() {
      setMemoryMode(5, 8192);
   }

   public static void requestMemoryC() {
      setMemoryMode(1, 512);
   }

   public static void requestMemoryD() {
      setMemoryMode(5, 32);
   }

   public static void requestMemoryE() {
      setMemoryMode(3, 0);
   }

   public static void requestMemoryF() {
      setMemoryMode(3, 8);
   }

   public static void requestMemoryG() {
      setMemoryMode(3, 8);
   }

   public static void requestMemoryH() {
      setMemoryMode(3, 256);
   }

   public static void requestMemoryI() {
      setMemoryMode(16, 32800);
   }

   /**
    * A held state is released first: the back buffer is kept only when bit 4 is set, and sound is
    * stopped in every case. maxCombo gets infoKey every time but is reset to 0 when isFlagSet
    * accepts the flags.
    */
   public static final void setMemoryMode(int memoryFlags, int infoKey) {
      if(memoryHeld) {
         if((memoryFlags & 4) == 0) {
            releaseBackBuffer();
         }

         stopAllSound();
         memoryHeld = false;
      }

      maxCombo = infoKey;
      if(isFlagSet(memoryFlags)) {
         maxCombo = 0;
         memoryHeld = true;
         System.gc();
         clearHeld();
         clearPressed();
         setPendingKey(58);
      }

   }

   public static final int zeroFlag(boolean flag) {
      return 0;
   }

   public static final int zeroValue() {
      return 0;
   }
}
