import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Bubble board logic: flood fill and removal of connected cells, neighbour marking,
// path checks to the ceiling, pixel and cell conversion, effect handling, cheat keys
// and the paint pass.
public class AppTHQsnoc extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static boolean cheatsEnabled;
    public static int desiredFps = 60;
    public static Display display;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int drawState;
    private static int[] levelScores2 = new int[72];
    private static final byte[] audioFlags = new byte[6];
    private static boolean firstRun = true;
    private static int gameSuspended = -1;
    private static int gameState = 1;
    private static int vibrateBits = 1;
    private static int lastTickTime = 1;
    private static int exploreStep = 2;
    private static int aimDirection = 3;
    public static final byte[] packedData;
    public static int flagMask;
    public static int gridRows;
    public static int combo;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int savedSoundMode;
    private static int dirtyFlags;
    private static int imageWidth;
    private static int imageHeight;
    private static int keyBuffer;
    private static int lastKey;
    private static int autoFlags;
    private static int tickCount;
    public static int lastEvent;
    private static Image[] digitImages;
    public static int animFrame;
    public static volatile int currentKey;
    public static int cellWidth;
    public static int boardCols;
    public static int boardRows;
    public static int gridTop;
    public static int bottomLine;
    public static int bubbleSize;
    public static final int frameDelay;
    public static final byte[] neighborOffsets;
    public static int gridStartX;
    public static GameScene randomSource;
    public static boolean allowAutoReveal;
    public static byte[][] board;
    public static int aimAngle;
    public static int currentDropSpeed;
    public static int lastActionTime;
    public static int currentBubbleColor;
    public static int hoverCell;
    public static int previewColor;
    public static int levelNumber;
    public static boolean shotInFlight;
    public static int hitCol;
    public static int pendingUpdates;
    public static int appliedUpdates;
    public static int fireCount;
    public static int ceilingRows;
    public static int bubbleCount;
    public static int clearedCount;
    public static int popCount;
    public static int score;
    public static int gameMode;
    public static boolean[][] visited;
    public static int displayLevel;
    public static int animationSequence;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int[] levelScores;
    public static byte forcedColor;
    public static int lifecycleState;
    public static final int[] delayTable;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    private static int redrawFlags;
    public static int marginX;
    public static int gapAfter;
    public static int layoutOffset;
    public static int menuIndex;
    public static int menuIndex2;
    public static int dialogCursor;
    public static int buttonLeft;
    public static int buttonTop;
    public static int hudTop;
    public static int animationFrame;
    public static int bannerY;
    private static Image advertisement;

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
        // Rows are 12 pixels tall. ceilingRows is used here as a pixel y offset.
        return (pixelY - ceilingRows) / 12;
    }

    public static final int rowToPixelY(int row) {
        int pixelY;
        return pixelY = ceilingRows + row * 12;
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
            // isCoveredCell rejects cells already marked (50 or more), so a cell is never entered
            // twice.
            if (isCoveredCell(nr, nc)) {
                count += countConnectedCells(nr, nc, color);
            }
        }
        return count;
    }

    /**
     * Removes the whole group. spawnCellEffect sets each cell to -1 before its neighbours are
     * visited, so a revisit finds -1 rather than the colour.
     */
    public static final void clearConnectedCells(int row, int col, int color) {
        if (!matchesCell(row, col, color)) {
            return;
        }
        spawnCellEffect(row, col, false, false);
        for (int n = 5; n >= 0; n--) {
            clearConnectedCells(row + neighborOffsets[n * 2], col + neighborOffsets[n * 2 + 1], color);
        }
        // This runs as each recursive call unwinds, after the neighbours have been removed, so the
        // ceiling check below sees the board with the group gone.
        markNeighbors(row, col);
    }

    /**
     * The || short-circuits, so once one neighbour reveals, the remaining neighbours are not
     * tried.
     */
    public static final boolean revealNeighbors(int row, int col, int color) {
        boolean revealed = false;
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            revealed = revealed || revealCell(nr, nc, color);
        }
        return revealed;
    }

    public static final boolean revealCell(int row, int col, int color) {
        if (inBounds(row, col) && visited[row][col] && matchesCell(row, col, color)) {
            // Clearing the flag first stops the recursion from coming back to this cell.
            visited[row][col] = false;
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

    public static final boolean isCoveredCell(int row, int col) {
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
     * Any neighbour with no covered path to row 0 is removed as a burst, and spreadReveal then
     * removes everything touching it.
     */
    public static final void markNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1) && !checkPathToOrigin(nr, nc)) {
                spawnCellEffect(nr, nc, true, false);
                spreadReveal(nr, nc, true);
            }
        }
    }

    public static final void spreadReveal(int row, int col, boolean burst) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1)) {
                spawnCellEffect(nr, nc, burst, false);
                spreadReveal(nr, nc, burst);
            }
        }
    }

    public static final void collectNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (matchesCell(nr, nc, -1)) {
                byte cell;
                // A cell from 13 to 20 adds to clearedCount here and again in spawnCellEffect.
                // placeBubble runs while the cell still holds its value, before spawnCellEffect
                // empties it.
                if ((cell = board[nr][nc]) >= 13 && cell <= 20) {
                    clearedCount++;
                    placeBubble(nr, nc);
                }
                spawnCellEffect(nr, nc, false, true);
                markNeighbors(nr, nc);
            }
        }
    }

    /**
     * Empty cells return at once, so the counters change at most once per cell. A burst adds to
     * popCount and takes one from fireCount; any other removal adds to clearedCount.
     */
    private static void spawnCellEffect(int row, int col, boolean burst, boolean falling) {
        byte color;
        if ((color = board[row][col]) == -1) {
            return;
        }
        if (burst) {
            popCount++;
        } else {
            clearedCount++;
        }
        board[row][col] = -1;
        bubbleCount--;
        drawHighlight(screenGraphics, columnToPixelX(col), rowToPixelY(row));
        if (burst) {
            fireCount--;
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
            EffectManager.spawn(73, x, y, col, row, time, 1500);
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
            if (levelNumber == 10) {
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
            slotDelay = min(delayBase, delayStep + animationSequence * 100);
        }
        EffectManager.spawn(slotType, slotA, slotB, slotC, slotD, slotTime, slotDelay);
        // This runs for every spawned effect, bursts and falls included.
        animationSequence++;
    }

    /**
     * searchPath leaves marks on every cell it entered, including when it stops early on success.
     * Clearing them here restores the board values before they are read again.
     */
    public static final boolean checkPathToOrigin(int row, int col) {
        boolean reachable = searchPath(row, col);
        clearVisitedMarks();
        return reachable;
    }

    private static final boolean searchPath(int row, int col) {
        // Row 0 counts as reached without being marked, even when the search starts there.
        if (row == 0) {
            return true;
        }
        markVisited(row, col);
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (isCoveredCell(nr, nc) && searchPath(nr, nc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when type is found anywhere, or when no colour cell exists at all. It returns
     * false only when type is absent but other colour cells remain.
     */
    public static final boolean noRemainingType(int type) {
        int hasOther = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                byte cell;
                if ((cell = board[row][col]) == type) {
                    return true;
                }
                if (isColorCell(cell)) {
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
    public static final int lowestFilledY() {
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
    public static final void unmarkNeighbors(int row, int col) {
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            if (inBounds(nr, nc)) {
                visited[nr][nc] = false;
                requestRedraw(4);
            }
        }
    }

    /**
     * The delays are 300 + (count - flagged) * 100. With count 3, the neighbours start at 600, 500
     * and 400, and the centre at 700. The centre effect is always spawned, at 400 when count is 0.
     */
    public static final int flagNeighbors(int row, int col) {
        int count = countNeighborsMatching(row, col, -2);
        int time = getFrameTime();
        byte flagged = 0;
        for (int n = 5; n >= 0; n--) {
            int nr = row + neighborOffsets[n * 2];
            int nc = col + neighborOffsets[n * 2 + 1];
            byte cell;
            if (inBounds(nr, nc) && isColorCell(cell = board[nr][nc])) {
                int newColor = pickNextBubbleColor(false);
                board[nr][nc] = (byte) newColor;
                EffectManager.spawn(21, nc, nr, 0, 0, time, 300 + (count - flagged) * 300 / 3);
                requestRedraw(4);
                flagged++;
            }
        }
        EffectManager.spawn(21, col, row, 0, 0, time, 300 + (count + 1) * 300 / 3);
        return count;
    }

    /**
     * The count covers every cell from 13 to 20, including (row, col), and reads each value before
     * it is lowered. Cell 14 only gets effect 26. Cells 15 to 20 drop by one, and 13 is left as
     * is.
     */
    public static final void updateCells(int row, int col) {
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
                    EffectManager.spawn(effType, effA, effB, effC, effD, effTime, effDelay);
                }
            }
        }
        // When auto reveal is off and every remaining bubble is in the 13 to 20 range, each of
        // them is passed to placeBubble.
        if (!allowAutoReveal && count == bubbleCount) {
            for (int cellRow = boardRows - 1; cellRow >= 0; cellRow--) {
                for (int cellCol = boardCols - 1; cellCol >= 0; cellCol--) {
                    byte cell;
                    if ((cell = board[cellRow][cellCol]) >= 13 && cell <= 20) {
                        placeBubble(cellRow, cellCol);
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
    public static final void removeExpiredEffects() {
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
    public static void handleKey2(int key) {
        if (cheatsEnabled) {
            int screen;
            if ((screen = getCurrentScreen()) != 41) {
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
                    addScore(score + 25000);
                    break;
                case 21862:
                    addScore(score + 400);
                    break;
                case 21879:
                    addScore(score + 50);
                    break;
                case 34945:
                    for (int col = boardCols - 1; col >= 0; col--) {
                        for (int row = boardRows - 1; row >= 0; row--) {
                            visited[row][col] = !visited[row][col];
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
        return randomSource.frameTime;
    }

    public static void updateState() {
        gameMode = getCurrentValue();
    }

    public static void startGame() {
        EffectManager.reset();
        lifecycleState = 1;
    }

    /**
     * startGame runs only when lifecycleState is below 1. finishGame runs every time.
     */
    public final void resumeOrStart() {
        if (lifecycleState < 1) {
            startGame();
        }
        finishGame();
        lifecycleState = 2;
    }

    public static void showMenu() {
        updateGame();
    }

    public static void pauseGame() {
        endLevel(true);
        lifecycleState = 3;
    }

    public static void stopGame2() {
        renderCurrentScreen();
        lifecycleState = 1;
    }

    /**
     * stopGame2 runs only when lifecycleState is 2 or more.
     */
    public final void destroyGame() {
        if (lifecycleState >= 2) {
            stopGame2();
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

    public static final void clearRedrawFlags() {
        redrawFlags = 0;
    }

    public static final void requestRedraw(int flag) {
        redrawFlags |= flag;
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
        menuIndex2 = Metrics.width / 2 - 7;
        dialogCursor = 126;
        buttonLeft = menuIndex2 + 7;
        buttonTop = dialogCursor + 7;
        hudTop = 119;
        animationFrame = 127;
        bannerY = 130;
        bottomLine = 113;
        // This evaluates to 6.
        gridTop = max(6, max(4, 6));
        int remainder;
        // With the 128 x 144 layout: remainder = 107 % 12 = 11, half = 5, rest = 6. That gives
        // gridStartX 11 and bottomLine 107.
        int half = (remainder = (bottomLine - gridTop) % 12) / 2;
        int rest = remainder - half;
        gridStartX = gridTop + half;
        bottomLine -= rest;
        // Width 128 gives 128 % 12 / 2 = 4. Then boardCols = (128 - 8) / 6 - 1 = 19 and boardRows
        // = 101 / 12 + 1 = 9.
        bubbleSize = Metrics.width % 12 / 2;
        cellWidth = 6;
        boardCols = (Metrics.width - 2 * bubbleSize) / cellWidth - 1;
        boardRows = (bottomLine - gridTop) / 12 + 1;
        // board and visited must be allocated before buildInitialGrid fills them.
        board = new byte[boardRows][boardCols];
        visited = new boolean[boardRows][boardCols];
        buildInitialGrid(initialRowCount());
        // Drops the old back buffer so the next frame is built from the new layout.
        releaseBackBuffer();
        marginX = 5;
        layoutOffset = 6 + gapAfter;
    }

    public static final void showSplash() {
        drawRect(8388752L);
        drawStringAt(0, getString(65), screenWidth / 2, screenHeight / 2, 3);
        popTransform();
    }

    public static final void paintFrame(boolean drawTitleBar) {
        Graphics screen = AppTHQsnoc.graphics;
        if (backBuffer == null) {
            createBackBuffer();
            paintScreen(screenGraphics, false);
        } else if (redrawFlags != 0) {
            paintScreen(screenGraphics, false);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        screen.drawImage(backBuffer, 0, 0, 20);
        int time = getFrameTime();
        // This reduces to: no current bubble, effects active, gameMode not 2, and more than 200 ms
        // since the last action.
        if (currentBubbleColor == -1 && EffectManager.isActive() && (gameMode == 2 || time - lastActionTime > 200) && gameMode != 2) {
            drawPath(screen);
        }
        if (shotInFlight) {
            drawCursor(screen);
        }
        drawEffects(time);
        drawHighlightRing(screen, menuIndex2, dialogCursor, currentDropSpeed, aimAngle, true);
        if (hoverCell != -1) {
            drawSelector(screen, hoverCell);
        }
        drawTile(screen, 89, hudTop, displayLevel, previewColor, 86, animationFrame);
        if (drawTitleBar) {
            drawTitle(AppTHQsnoc.graphics);
        }
        if (appliedUpdates != pendingUpdates) {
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
                    // Types 0 to 20 index delayTable directly.
                    drawGlowBlob(columnToPixelX(col), rowToPixelY(row), idx, time, delayTable[type - 0], 18);
                } else if (type == 21) {
                    int screenX = columnToPixelX(col);
                    int screenY = rowToPixelY(row);
                    int elapsed = time - startTime;
                    if (screenY < bottomLine) {
                        drawHighlight(graphics, screenX, screenY);
                    }
                    // The lift rises and falls over the first 100 ms only.
                    int lift = elapsed < 100 ? sinScaled(180 * elapsed / 100, 2) : 0;
                    drawPieceAt(graphics, screenX, screenY - lift, 8, false);
                } else if (type == 22) {
                    int screenX = columnToPixelX(col);
                    int screenY = rowToPixelY(row);
                    drawHighlight(graphics, screenX, screenY);
                    drawPieceAt(graphics, screenX + cosScaled(time + screenX + screenY, 2), screenY, (int) (byte) EffectManager.getParam(idx), false);
                } else if (type != 23 && type != 24) {
                    if (type == 25) {
                        int screenX = columnToPixelX(col);
                        int screenY = rowToPixelY(row);
                        drawHighlight(graphics, screenX, screenY);
                        drawPieceAt(graphics, screenX, screenY, (int) (byte) EffectManager.getParam(idx), true);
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
                        int spare = 0;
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
                        drawGlowBlob(time, idx, col, row, EffectManager.iconFor(EffectManager.getExtra(idx)), 0);
                    } else if (type == 71) {
                        int spare1 = idx;
                        int spare2 = Metrics.width / 2;
                        int spare3 = Metrics.height / 2;
                        String text = getString(75 + EffectManager.getCol(idx));
                        if (animFrame / 4 % 2 == 0) {
                        }
                        drawEffectText(time, spare1, spare2, spare3, text, 0);
                    } else if (type == 72) {
                        int spare1 = idx;
                        int spare2 = Metrics.width / 2;
                        int spare3 = Metrics.height / 2;
                        String text = getString(71 + EffectManager.getCol(idx));
                        if (animFrame / 4 % 2 == 0) {
                        }
                        drawEffectText(time, spare1, spare2, spare3, text, 0);
                    } else if (type == 73) {
                        int spare1 = 0;
                        int spare2 = 0;
                        int spare3 = 0;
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
                        // At least 3 icons are drawn, even when popCount is lower.
                        for (int k = (count = max(3, popCount)) - 1; k >= 0; k--) {
                            int hue = (extra * boardCols + effectParam + startTime + k * 5) % 360;
                            int share = k * 100 / count;
                            drawOrbitIcon(col, row - 6, elapsed + share, 1500 - share, 800 - share, spread, count, k, hue);
                        }
                    } else {
                        int time2;
                        int idxCopy;
                        int iconId;
                        if (type == 74) {
                            time2 = time;
                            idxCopy = idx;
                            iconId = 112;
                        } else if (type == 75) {
                            time2 = time;
                            idxCopy = idx;
                            iconId = 113;
                        } else {
                            if (type != 76) {
                                continue;
                            }
                            time2 = time;
                            idxCopy = idx;
                            iconId = 114;
                        }
                        drawLabelCentered(time2, idxCopy, iconId, 0);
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
                        drawPieceAt(graphics, screenX, screenY, (int) (byte) EffectManager.getParam(idx), false);
                    }
                    int extra = EffectManager.getExtra(idx);
                    screenX -= 6;
                    screenY -= 6;
                    int fadeCopy = fade;
                    // The sprite is drawn while fade is 800 or less, so scale runs from 0 to 12.
                    // For example, fade 400 gives scale 6.
                    int scale = fade * 12 / 800;
                    if (fadeCopy <= 800) {
                        drawRecordAt(graphics, 25, screenX + screenX % 6, screenY - (extra + screenY) % 3, scale);
                    }
                }
            }
        }
    }
}
