import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {
   public static int status;
   private static int[] recordValues = new int[72];
   private static int frameCount;
   private static final byte[] soundFlags = new byte[6];
   private static int pendingEvent = -1;
   private static int volumeLevel = 1;
   public static int lowestFilledY;
   public static int flagMask;
   public static int loadedCount;
   private static boolean suspended;
   private static boolean flagZ;
   private static Image[] images;
   private static byte[] imageFlags;
   public static int loadProgress;
   private static long newlyPressed;
   private static Image[] digitImages;
   public static volatile int pendingKey;
   public static int maxHeight;
   public static int boardCols;
   public static int boardRows;
   public static int gridTop;
   public static int bottomLine;
   public static int bubbleSize;
   public static final int frameDelay;
   public static final byte[] neighborOffsets;
   public static final byte[] accuracyByColor;
   public static final byte[] missChance;
   public static int gridStartX;
   public static GameScene randomSource;
   public static int animPhase;
   public static boolean allowAutoReveal;
   public static boolean bonusAwarded;
   public static int elapsedTime;
   public static byte[][] board;
   public static long randomSeed;
   public static Random random;
   public static int randomCalls;
   public static int lastDropRow;
   public static int aimAngle;
   public static int currentDropSpeed;
   public static int baseDropSpeed;
   public static int targetDropSpeed;
   public static int aimOffset;
   public static int lastActionTime;
   public static boolean redrawNeeded;
   public static int currentBubbleColor;
   public static int hoverCell;
   public static int previewColor;
   public static int shotCount;
   public static int lastShotMillis;
   public static int shotColor;
   public static int shotRow;
   public static int shotTimer;
   public static boolean shotInFlight;
   public static int[] levelOffsets;
   public static int[] stageCounters;
   public static int cursorX;
   public static int cursorY;
   public static int hitCol;
   public static int hitRow;
   public static int landedY;
   public static boolean hasMenu;
   public static int fireCount;
   public static int ceilingRows;
   public static int bubbleCount;
   public static int shotsSinceCeilingDrop;
   public static int shotsSinceLineClear;
   public static int ceilingRowsMax;
   public static int score;
   public static int collisionRadiusX;
   public static int collisionRadiusY;
   public static int gameMode;
   public static boolean menuVisible;
   public static int lastHintTick;
   public static int hintDelay;
   public static int aimStep;
   public static int levelIndex;
   public static boolean[][] visited;
   public static int lastTicks;
   public static int animationSequence;
   public static int lastActionTick;
   public static boolean menuOpen;
   public static int lastHitCount;
   public static int lastBombTick;
   public static byte colorIndex;
   public static byte forcedColor;
   public static boolean levelComplete;
   public static final int[] delayTable;
   public static Image backBuffer;
   public static Graphics screenGraphics;
   public static int gridOffsetX;
   public static int gridOffsetY;
   public static int boardPadding;
   public static int menuIndex2;
   public static int dialogCursor;
   public static int buttonLeft;
   public static int buttonTop;
   public static int swapCounter;
   public static int swapPending;
   public static int hudTop;
   private static Image advertisement;
   public static int bannerY;

   public static final void resetScene() {
      randomSource.reset();
   }

   public static final void updateGame() {
      randomSource.update();
      ++animPhase;
      int now = getFrameTime();
      elapsedTime = lowestBubbleY();
      int activeEffects = EffectManager.countActive(getFrameTime(), -1, -1);
      if (!allowAutoReveal) {
         updateAimAngle();
      }

      stepAnimations();
      if (readKey() == 49) {
         if (canOpenMenu() && !allowAutoReveal) {
            changeState(61);
         } else if (allowAutoReveal) {
            changeState(62);
         }
      }

      if (!allowAutoReveal) {
         updateDropSpeed();
         // Refreshes the aim preview every frame in mode 2; in other modes only after 200 ms
         // without an aim change.
         if (!shotInFlight && redrawNeeded && (gameMode == 2 || now - lastActionTime > 200)) {
            fireShot(false);
            redrawNeeded = false;
         }
      }

      // levelOffsets[0] is -1 while no shot is being resolved. snapToNearestCell starts the stages
      // through setTimerSlot, and finishShot sets -1 again.
      if (levelOffsets[0] != -1) {
         updateShotStages();
         return;
      }

      // Play continues while bubbles remain and the lowest bubble is not below bottomLine.
      if (!allowAutoReveal && bubbleCount > 0 && elapsedTime <= bottomLine) {
         if (readKey() != 49) {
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

         if (gameMode == 1 && levelOffsets[0] == -1 && now - lastHintTick > hintDelay && ceilingRows == ceilingRowsMax && now - lastShotMillis > 500) {
            setLevel(1);
         }

         return;
      }

      if (!allowAutoReveal) {
         onRoundEnd();
      }

      allowAutoReveal = true;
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

      if (!hasMenu) {
         finishShot();
      }

      EffectManager.updateAll();
      // Paces clearColorBlocks, which converts one row per call, to one row per 200 ms.
      if (bubbleCount > 0 && now - lastActionTick < 200) {
         return;
      }

      if (bubbleCount > 0 && clearColorBlocks((byte)12)) {
         finishRound(false);
         requestRedraw(-1);
         return;
      }

      if (activeEffects == 0 && (bubbleCount == 0 || now - EffectManager.lastAddTime > 500)) {
         finishRound(true);
         changeState(59);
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
            if (releaseTick > maxHeight) {
               maxHeight = keyTick = getLastKeyTick();
            } else {
               keyTick = maxHeight;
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
               // without resetting targetDropSpeed.
               if (lastDropRow == keyTick) {
                  return;
               }

               newStep = 1;
            }

            step = newStep;
            lastDropRow = keyTick;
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
               base = baseDropSpeed;
               extra = sinScaled(now / 2, baseDropSpeed / 8);
            } else {
               base = baseDropSpeed;
               // With base 20 and an offset of 9, the extra is 20*3/12 = 5, so the target is 25.
               extra = baseDropSpeed * min(abs(aimOffset), 3) / 12;
            }

            targetDropSpeed = base + extra;
            return;
         }
      }

      targetDropSpeed = baseDropSpeed;
   }

   public static final void handleFireInput() {
      if (hasPendingDrops()) {
         tryFireShot();
         clearHeld();
         clearPressed();
      }

   }

   private static void tryFireShot() {
      if (hoverCell != -1 && !shotInFlight && ceilingRows == ceilingRowsMax) {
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
      int length = min(20, currentDropSpeed);
      int x = EffectManager.offsetX(buttonLeft, angle, length);
      int y = EffectManager.offsetY(buttonTop, angle, length);
      setAimTarget(toFixed(x), toFixed(y), false);
      shotRow = angle;
   }

   /**
    * No new shot can start while stages resolve. The queued hoverCell becomes the shot color and
    * the queue empties.
    */
   private static void startShotFlight() {
      if (hoverCell != -1 && !shotInFlight && levelOffsets[0] == -1) {
         hasMenu = false;
         menuOpen = false;
         lastHitCount = 0;
         fireCount = 0;
         resetComboCounters();
         shotTimer = frameDelay;
         lastShotMillis = getFrameTime();
         shotInFlight = true;
         redrawNeeded = true;
         levelOffsets[0] = -1;
         // Number of cells a color 10 shot may pierce in checkCollision before it stops.
         lastTicks = 3;
         currentDropSpeed = 0;
         targetDropSpeed = baseDropSpeed;
         currentBubbleColor = hoverCell;
         hoverCell = -1;
         shotColor = currentBubbleColor;
         ++shotCount;
         animationSequence = 0;
      }

   }

   public static final void resetComboCounters() {
      shotsSinceCeilingDrop = 0;
      shotsSinceLineClear = 0;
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
      baseDropSpeed = 20;
      aimAngle = 270;
      currentDropSpeed = 20;
      targetDropSpeed = 20;
   }

   public static final void clearPendingShot(boolean clearAll) {
      if (clearAll) {
         previewColor = -1;
         currentBubbleColor = -1;
         hoverCell = -1;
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
         if (allowSpecial && (byte)nextRandom(100) <= 8) {
            color = (byte)(7 + nextRandom(5));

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
               if (!isColorUsable((byte)color) && !noRemainingType((byte)color)) {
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

      if (mode == 4 && mode == 6) {
         return true;
      }

      return color != 11;
   }

   public static final void buildInitialGrid(int fillLevel) {
      // totalRows 18 with fillLevel 3 fills 6 rows.
      int totalRows = (bottomLine - gridTop) / 12;
      int filledRows = totalRows * fillLevel / 9;
      bubbleCount = 0;

      for(int row = boardRows - 1; row >= 0; --row) {
         fillRow(filledRows, row, true);
      }

      menuVisible = true;
      // Firing is allowed only while ceilingRows equals this starting value.
      ceilingRows = gridStartX + 6;
      ceilingRowsMax = ceilingRows;
   }

   private static final void fillRow(int filledRows, int row, boolean evenParity) {
      int typeLimit = getCellTypeLimit();

      for(int col = boardCols - 1; col >= 0; --col) {
         if (row < filledRows && (!evenParity || row % 2 == col % 2) && (evenParity || row % 2 != col % 2)) {
            // Table value v gives v+1 chances in 100. Row 0 and mode 5 never get blocks.
            boolean block = gameMode != 5 && row != 0 && nextRandom(100) <= (gameMode == 4 ? accuracyByColor : missChance)[colorIndex];
            setCell(row, col, block ? (byte)12 : (byte)nextRandom(typeLimit));
            visited[row][col] = gameMode == 5;
         } else {
            board[row][col] = -1;
            visited[row][col] = false;
         }
      }

   }

   /**
    * Any change to slot 0 restarts the slot 1 sub-step counter.
    */
   public static final void setTimerSlot(int slot, int value) {
      stageCounters[slot] = value;
      levelOffsets[slot] = getFrameTime();
      if (slot == 0) {
         stageCounters[1] = 0;
      }

   }

   public static final void advanceStage(int slot) {
      ++stageCounters[slot];
      levelOffsets[slot] = getFrameTime();
      if (slot == 0) {
         stageCounters[1] = 0;
      }

   }

   public static final void advanceIfElapsed(int slot, int delay) {
      int now;
      if ((now = getFrameTime()) - levelOffsets[slot] > delay) {
         ++stageCounters[slot];
         levelOffsets[slot] = now;
      }

   }

   public static final void moveFlyingBubble() {
      if (shotRow != -1 && shotTimer != -1) {
         // Mode 2 traces the preview with steps three times longer while idle.
         int stepLength = !shotInFlight && gameMode == 2 ? 12288 : 4096;

         for(int remaining = shotTimer; remaining > 0; remaining -= stepLength) {
            int x = EffectManager.offsetX(cursorX, shotRow, stepLength);
            int y;
            // Reaching the ceiling pins y to it and snaps immediately.
            if ((y = EffectManager.offsetY(cursorY, shotRow, stepLength)) < toFixed(ceilingRows)) {
               cursorY = toFixed(ceilingRows);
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
            menuOpen = revealNeighbors(hitRow, hitCol, currentBubbleColor);
            unmarkNeighbors(hitRow, hitCol);
         }

         advanceStage(0);
      }

      if (stageCounters[0] == 1) {
         if (shotColor == 10) {
            advanceStage(0);
         } else {
            advanceIfElapsed(0, menuOpen ? 400 : 50);
         }
      }

      if (stageCounters[0] == 2) {
         if (shotColor != 8) {
            if (shotColor == 9) {
               currentBubbleColor = -1;
               placeBubble(hitRow, hitCol);
            }

            advanceStage(0);
         } else if (stageCounters[1] == 0) {
            currentBubbleColor = pickNextBubbleColor(false);
            lastHitCount = flagNeighbors(hitRow, hitCol);
            advanceStage(1);
         } else if (stageCounters[1] == 1) {
            // Only color 8 reaches this line. With 6 flagged cells the wait is 300 + 6*300/3 = 900
            // ms.
            advanceIfElapsed(1, shotColor == 8 ? 300 + lastHitCount * 300 / 3 : 200);
         } else if (stageCounters[1] == 2) {
            // Measured from levelOffsets[0], which advanceStage(1) leaves unchanged. The 400 ms
            // therefore count from entering stage 2, not from reaching this sub-step.
            advanceIfElapsed(0, 400);
         }
      }

      if (stageCounters[0] == 3) {
         finishShot();
      }

   }

   public static void placeBubble(int row, int col) {
      spawnCellEffect(row, col, false, true);
      collectNeighbors(row, col);
      markNeighbors(row, col);
      EffectManager.add(23, col, row, 9, randomBelow(12), getFrameTime(), 1500);
      redrawNeeded = true;
   }

   private static void finishShot() {
      // hasMenu makes this run once per shot; startShotFlight clears it.
      if (!hasMenu) {
         // Colors 9 and 10 leave no bubble of their own.
         if (currentBubbleColor != -1 && currentBubbleColor != 9 && currentBubbleColor != 10) {
            landBubble(fromFixed(cursorX), fromFixed(cursorY));
         }

         if (gameMode == 4 || gameMode == 6) {
            updateCells(hitRow, hitCol);
         }

         // Must run before showScorePopup, which adds 2 to shotsSinceCeilingDrop for color 9
         // shots.
         showComboText();
         showScorePopup(fromFixed(cursorX), max(24, fromFixed(cursorY)));
         clearPendingShot(false);
         ++fireCount;
         setLevel(fireCount);
         shotInFlight = false;
         levelOffsets[0] = -1;
         hasMenu = true;
      }
   }

   public static final void showComboText() {
      // The pop bonus needs at least 4 and the drop bonus at least 2; both are capped at 3. With 7
      // drops the drop bonus is (7-2)/2 = 2. The pop bonus wins only when strictly greater and the
      // shot is not color 9.
      int popBonus = min(3, shotsSinceCeilingDrop - 4);
      int dropBonus = shotsSinceLineClear < 2 ? -1 : min(3, (shotsSinceLineClear - 2) / 2);
      if (popBonus >= 0 && popBonus > dropBonus && shotColor != 9) {
         EffectManager.add(72, popBonus, 0, 36, -1, getFrameTime() + 900, 1700);
      } else if (dropBonus >= 0) {
         EffectManager.add(71, dropBonus, 0, 36, -1, getFrameTime() + 900, 1700);
      }

      if (shotsSinceCeilingDrop == 0 && shotColor == 10) {
         EffectManager.add(27, hitCol, hitRow, 0, 0, getFrameTime(), 600);
      }

   }

   public static void showScorePopup(int x, int y) {
      int points = 0;
      if (shotsSinceCeilingDrop > 0) {
         if (shotColor == 9) {
            shotsSinceCeilingDrop += 2;
         }

         if (shotColor == 10) {
            points = shotsSinceCeilingDrop * 10;
         } else if (shotsSinceCeilingDrop >= 3) {
            int extra = 0;

            // extra is 1+2+…+(n-3). For n = 5, extra = 3 and points = 10 + 30 - 5 + 3 = 38; n = 3
            // gives 10.
            for(int count = shotsSinceCeilingDrop - 3; count > 0; --count) {
               extra += count;
            }

            points = 10 + extra * 10 - shotsSinceCeilingDrop + 3;
         }
      }

      int total;
      // Adds 10 times the square of shotsSinceLineClear; 2 adds 40.
      if ((total = points + shotsSinceLineClear * shotsSinceLineClear * 10) > 0) {
         setScore(score + total);
         EffectManager.add(70, x, y, 36, total, getFrameTime() + 500, 1000);
      }

   }

   private static final boolean clearColorBlocks(byte color) {
      if (color != -1) {
         currentBubbleColor = color;
      }

      if (color != -1) {
         previewColor = color;
      }

      if (color != -1) {
         hoverCell = color;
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

               visited[row][col] = false;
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
         visited[row][col] = false;
      }

      drawCellAt(screenGraphics, row, col, (byte)currentBubbleColor, false);
      int connected = countConnectedCells(row, col, currentBubbleColor);
      clearVisitedMarks();
      // Needs 3 or more connected cells including the new one. Values 13 and up never clear here.
      if (connected >= 3 && currentBubbleColor < 13) {
         clearConnectedCells(row, col, currentBubbleColor);
      } else if (gameMode == 3) {
         // One random recolor per 6 wildcard cells; 13 gives 2.
         int changes = countBubbles((byte)-2) / 6;

         while(changes > 0 && dropRandomBubble()) {
            --changes;
         }

         requestRedraw(4);
      }

      shotRow = -1;
   }

   /**
    * Tries each of the 7 colors once, starting at a random one. Only colors with 2 or more cells
    * qualify. The replacement is random and may equal the old color. Returns false if no color
    * qualifies.
    */
   private static final boolean dropRandomBubble() {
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
            if (type == -2 && isWildcard(cell) || cell == type) {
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
               if (shotInFlight && currentBubbleColor == 10 && lastTicks > 0) {
                  // piercing shot destroys a limited number of cells before stopping
                  --lastTicks;
                  spawnCellEffect(row, col, false, false);
                  markNeighbors(row, col);
                  if (lastTicks == 0) {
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
      boolean hitLeft = x < toFixed(6 + bubbleSize) && shotRow < 270;
      boolean hitRight = !hitLeft && x > toFixed(Metrics.width - 6 - bubbleSize) && shotRow > 270;
      if (!hitLeft && !hitRight) {
         return false;
      } else {
         // mirror the direction around the vertical
         shotRow += 2 * (270 - shotRow);
         setAimTarget(toFixed(hitLeft ? 6 : Metrics.width - 6), cursorY, false);
         return true;
      }
   }

   public static final void snapToNearestCell() {
      int fixedX = cursorX;
      int fixedY = cursorY;
      int pixelX = fromFixed(fixedX);
      int pixelY = fromFixed(fixedY);
      int centerCol = pixelToColumn(pixelX);
      int centerRow = pixelToRow(pixelY);
      long bestDistance = Long.MAX_VALUE;
      int bestX = -1;
      int bestY = -1;
      int bestCol = -1;
      int bestRow = -1;

      for(int col = centerCol - 2; col <= centerCol + 2; ++col) {
         for(int row = centerRow - 1; row <= centerRow + 1; ++row) {
            // Candidates are empty cells of the active parity (menuVisible picks row%2 == col%2,
            // as buildInitialGrid fills). A candidate must also be in row 0 or touch an occupied
            // cell.
            if (col >= 0 && col < boardCols && row >= 0 && row < boardRows && (menuVisible && row % 2 == col % 2 || !menuVisible && row % 2 != col % 2) && board[row][col] == -1) {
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

      // No legal cell near the landing point. During a flight this sets allowAutoReveal, which
      // sends updateGame into its round-end branch.
      if (bestDistance < Long.MAX_VALUE) {
         shotTimer = 0;
         setAimTarget(toFixed(bestX), toFixed(bestY), true);
         if (shotInFlight) {
            setTimerSlot(0, 0);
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
               if (!noRemainingType(currentBubbleColor)) {
                  // The reroll draws more values from the shared random sequence.
                  while(!noRemainingType(currentBubbleColor)) {
                     currentBubbleColor = nextRandom(7);
                  }
               }
            }
         }
      } else if (shotInFlight) {
         allowAutoReveal = true;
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
      return !inBounds(row, col) ? false : (board[row][col] == -1 ? false : type == -2 && isWildcard(board[row][col]) || type == -1 || type == board[row][col]);
   }

   public static final void updateDropSpeed() {
      if (!shotInFlight) {
         int distance;
         // Near the bottom means within 12 px of bottomLine and within 36 px of the centre. Under
         // 6 px gives speed 10, otherwise 15, and 20 elsewhere.
         boolean nearBottom = (distance = bottomLine - fromFixed(cursorY)) < 12 && abs(fromFixed(cursorX) - Metrics.width / 2) < 36;
         int previous = baseDropSpeed;
         baseDropSpeed = nearBottom ? (distance < 6 ? 10 : 15) : 20;
         // Retargets only when the base changes, so an aim-driven target set this frame is not
         // overwritten.
         if (previous != baseDropSpeed) {
            targetDropSpeed = baseDropSpeed;
         }
      }

      if (currentDropSpeed != targetDropSpeed) {
         // Moves halfway per call with integer division; 20 toward 10 goes 15, 12, 11, 10.
         currentDropSpeed = (currentDropSpeed + targetDropSpeed) / 2;
      }

   }
}
