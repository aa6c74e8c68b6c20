import javax.microedition.lcdui.Graphics;

/**
 * Displays text inside a rectangle in one of three modes:
 * <ul>
 *   <li><b>0</b> — pages through the text line by line on key input.</li>
 *   <li><b>1</b> — scrolls the text by pixels, on key input or automatically while holding.</li>
 *   <li><b>2</b> — reveals the text character by character over time.</li>
 * </ul>
 *
 * <p>After {@link #load} and {@link #setText}, {@link #update} is called each
 * frame and {@link #paint} draws the current state.
 *
 * <p>Text and layout state are static, so only one view is active at a time.
 */
public final class PagedTextView
{
  /** Display mode (0, 1 or 2). */
  private final int mode;

  /** While true, mode 1 scrolls automatically. */
  private boolean holding = false;

  /** Centres the lines when drawing (else they are left-aligned). */
  public boolean centered = false;

  /** When true, {@link #setText} starts an automatic scroll from below the view. */
  public boolean scrollsIn = false;

  /** Ends a page after a line that contains a {@code 'p'} marker. */
  public boolean pageBreaks = false;

  /** Width of the text rectangle, the width lines are broken to. */
  private int boxWidth;

  /** Height available for text lines. */
  private int limit;

  /** Body font passed to line breaking and drawing. */
  private int bodyFont;

  /** Heading font passed to line breaking and drawing. */
  private int headingFont;

  /** The command that pages on (More), returned by {@link #getMoreCommand} while there is more to show, -128 otherwise. */
  private int moreCommand;

  /** Handle of the text rectangle. */
  public long textId;

  // Static state — one active view at a time.

  /** Text being displayed. */
  private static String text;

  /** {@code text.length()}. */
  private static int textLength;

  /** Index of the first line shown. */
  public static int firstLine;

  /** Number of lines laid out on the current page. */
  public static int lineCount;

  /** Character index of the first line shown. */
  private static int pageStart;

  /** Cached character count of each line, -1 while not yet measured. */
  private static short[] lineLengths = new short[100];

  /** Clock value of the last step. */
  private static int lastTick;

  /** Vertical pixel offset of the first line (mode 1). */
  private static int subOffset;

  /** Extra offset that is scrolled away before the text itself moves. */
  private static int pendingShift;

  /** Added to {@code limit} for the starting offset of an automatic scroll. */
  private static int headerSize;

  /** Characters revealed in the current line (mode 2). */
  private static int charProgress;

  /** Line being revealed (mode 2). */
  private static int lineIndex;

  /** Character index where the revealed line starts (mode 2). */
  private static int revealStart;

  /** Y position of the revealed line (mode 2). */
  private static int revealY;

  /** True while more text follows the current page. */
  private static boolean active;

  /** Flag taken from {@code hasSoftHyphen} on the text and passed to drawing. */
  private static boolean softHyphens;

  /**
   * Creates a new paged text view.
   *
   * @param mode display mode: {@code 0}, {@code 1} or {@code 2}.
   */
  public PagedTextView(int mode)
  {
    this.mode = mode;
  }

  /** Sets the holding flag and restarts timing from the current clock. */
  private void setHolding(boolean holding)
  {
    this.holding = holding;
    lastTick = AppTHQsnoc.getClockValue();
  }

  /** Paints the view at offset {@code (0, 0)}. */
  public final void paint(Graphics g)
  {
    paintAt(g, 0, 0);
  }

  /** Paints the visible lines into the text rectangle at the given offset. */
  private void paintAt(Graphics g, int x, int y)
  {
    AppTHQsnoc.pushRectAt(textId, x, y);
    int anchor = centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
    if (mode == 2 && !isAtEnd())
    {
      // Mode 2 while revealing: the finished lines, then the line being revealed.
      if (AppTHQsnoc.isFullRedraw())
      {
        AppTHQsnoc.drawTextLines(g, 0, 0, text, pageStart, lineLengths, -1, firstLine, lineIndex - firstLine, headingFont, bodyFont, anchor, softHyphens);
      }
      AppTHQsnoc.drawTextLines(g, 0, revealY, text, revealStart, lineLengths, charProgress, lineIndex, 1, headingFont, bodyFont, anchor, softHyphens);
    }
    else
    {
      // subOffset rests at -1, so the +1 puts an unscrolled first line at y = 0.
      AppTHQsnoc.drawTextLines(g, 0, subOffset + pendingShift + 1, text, pageStart, lineLengths, -1, firstLine, lineCount, headingFont, bodyFont, anchor, softHyphens);
    }
    AppTHQsnoc.popTransform();
  }

  /**
   * Manual advance:
   * <ul>
   *   <li>Mode 2 while revealing: reveals the rest of the page at once.</li>
   *   <li>While holding with a remaining lead-in offset: drops that offset.</li>
   *   <li>Otherwise: moves to the next page and lays it out.</li>
   * </ul>
   * Always restarts timing and marks the view dirty.
   */
  public final void advance()
  {
    if (!isAtEnd())
    {
      // Mode 2 still revealing: reveal the rest of the page.
      for (int i = lineIndex; i < firstLine + lineCount - 1; i++)
      {
        revealStart += lineLengths[i];
      }
      lineIndex = firstLine + lineCount - 1;
      charProgress = lineLengths[lineIndex];
    }
    else
    {
      // Skip the remaining lead-in offset first.
      if (holding && pendingShift > 0)
      {
        pendingShift = 0;
      }
      else
      {
        firstLine += lineCount;
        if (mode == 2)
        {
          // Start revealing at the new first line.
          charProgress = 0;
          // lineIndex still points at the last line of the finished page, so its length is added
          // too, and revealStart becomes the start of the new first line.
          for (int i = lineIndex; i < firstLine; i++)
          {
            revealStart += lineLengths[i];
          }
          lineIndex = firstLine;
          revealY = 0;
        }
        if (mode == 1)
        {
          // Start at the last, partly shown line of the previous page.
          subOffset = -1;
          firstLine--;
        }
      }
      layoutPage();
    }
    lastTick = AppTHQsnoc.getClockValue();
    AppTHQsnoc.markDirty(true);
  }

  /**
   * In mode 2, true once the last line of the page is fully revealed.
   * Always true in the other modes.
   */
  private boolean isAtEnd()
  {
    if (mode == 2)
    {
      return lineIndex == firstLine + lineCount - 1 && charProgress >= lineLengths[lineIndex];
    }
    return true;
  }

  /** True while more text follows the current page. */
  public static boolean isActive()
  {
    return active;
  }

  /** True when there is text above the first visible position. */
  public static boolean canScroll()
  {
    return (firstLine > 0) || (subOffset < -1);
  }

  /**
   * Returns {@code -128} when the view has nothing more to show
   * ({@code !isActive() && isAtEnd()}) or is holding; otherwise the command
   * given to {@link #load}.
   */
  public final int getMoreCommand()
  {
    // -128 means the view has nothing more to show or is holding.
    return (((!isActive() && isAtEnd()) || holding) ? -128 : moreCommand);
  }

  /**
   * Binds the view to a text rectangle, reads its measurements, stores the
   * drawing parameters and resets the page position and line cache.
   */
  public final void load(long textId, int bodyFont, int headingFont, int moreCommand)
  {
    this.textId = textId;
    this.boxWidth = AppTHQsnoc.getRectWidth(textId);
    this.limit = AppTHQsnoc.getRectHeight(textId);
    this.bodyFont = bodyFont;
    this.headingFont = headingFont;
    this.firstLine = 0;
    this.pageStart = 0;
    PagedTextView.active = true;
    this.moreCommand = moreCommand;
    resetLineLengths();
  }

  /**
   * Sets the text to display, clears the line cache, resets the drawing
   * state and lays out the first page.
   *
   * @param str new display text.
   */
  public final void setText(String str)
  {
    PagedTextView.text = str;
    PagedTextView.textLength = str.length();
    softHyphens = AppTHQsnoc.hasSoftHyphen(str);
    resetLineLengths();
    // reset must come before layoutPage so that the page is laid out from line 0 with the new
    // offsets.
    reset();
    layoutPage();
  }

  /** Clears the active text. */
  public static void clearText()
  {
    PagedTextView.text = null;
  }

  /** Per-frame step for the current mode. */
  public final void update()
  {
    switch (mode)
    {
      case 1:
        updateScroll();
        break;
      case 2:
        updateReveal();
        break;
      default:
        updatePaging();
    }
  }

  /**
   * Lays out the page starting at line {@code firstLine}, measuring lines as
   * needed until the height {@code limit} is filled, sets
   * {@code lineCount} and updates the active state.
   *
   * <p>In mode 1 a line must end strictly inside the limit and a line that
   * does not fit is still counted; in the other modes a line may end exactly
   * at the limit.
   */
  private void layoutPage()
  {
    // subOffset rests at -1 and goes lower as the text scrolls up, so nextSub starts at how many
    // pixels of the first line are already hidden.
    int nextSub = subOffset + 1;
    lineCount = 0;
    recomputePageStart();
    int pos = pageStart;
    int font = -1;
    // The 100-line cap matches the size of lineLengths, so no line index past the cache is ever
    // read or written.
    while ((pos < textLength) && (nextSub < limit) && (firstLine + lineCount < 100))
    {
      font = AppTHQsnoc.lineFont(font, text, pos, headingFont, bodyFont);
      // Measure each line once and cache its length.
      if (lineLengths[firstLine + lineCount] < 0)
      {
        lineLengths[firstLine + lineCount] = (short) AppTHQsnoc.measureLineBreak(font, boxWidth, text, pos);
      }
      int lineHeight = AppTHQsnoc.getLineHeight(font);
      nextSub += lineHeight;
      boolean fits = (mode == 1) ? (nextSub < limit) : (nextSub <= limit);
      if (fits)
      {
        pos += lineLengths[firstLine + lineCount];
        if (mode != 1)
        {
          lineCount++;
        }
      }
      else if (mode != 1)
      {
        // Nothing more fits on this page.
        break;
      }
      // Mode 1 counts the line that does not fit, so a partly shown bottom line is still drawn,
      // but pos stays at its start.
      if (mode == 1)
      {
        lineCount++;
      }
      // With pageBreaks, stop after a line containing a 'p' marker.
      int lineStart = pos - lineLengths[firstLine + lineCount - 1];
      int idx;
      if (((idx = AppTHQsnoc.findTag(text, 'p', lineStart, pos)) >= lineStart) && (idx < pos) && pageBreaks)
      {
        break;
      }
    }
    // Active while text follows the page, or in mode 1 with scrollsIn while the page start is inside the text.
    boolean continuePaging = (pos < textLength && (firstLine + lineCount < 100))
        || (mode == 1 && scrollsIn && pageStart < textLength);
    setActive(continuePaging);
  }

  /** Recomputes {@code pageStart} as the sum of cached line lengths for all lines before {@code firstLine}. */
  private static void recomputePageStart()
  {
    pageStart = 0;
    for (int i = 0; i < firstLine; i++)
    {
      pageStart += lineLengths[i];
    }
  }

  /**
   * Mode 0 input, with a key repeat delay of 800: key 1 moves back, key 4
   * moves forward (a whole page with {@code pageBreaks}, else one line).
   */
  private void updatePaging()
  {
    int tick;
    // Does nothing this frame when the returned value is negative.
    if ((tick = AppTHQsnoc.keyRepeatValue(lastTick, 800)) < 0)
    {
      return;
    }
    int touches = AppTHQsnoc.getDirectionKeys();
    int before = firstLine;
    if (touches == 1)
    {
      if (pageBreaks)
      {
        skipBack();
      }
      else
      {
        firstLine = firstLine - 1;
      }
    }
    else if (touches == 4)
    {
      firstLine = pageBreaks ? (firstLine + lineCount) : (firstLine + 1);
    }
    if (firstLine < 0)
    {
      firstLine = 0;
    }
    else if (firstLine > before && !isActive())
    {
      firstLine = before;
    }
    if (firstLine != before)
    {
      layoutPage();
      AppTHQsnoc.markDirty(true);
      // The repeat delay restarts only after an actual move.
      lastTick = tick;
    }
  }

  /**
   * Moves {@code firstLine} back one line at a time while the lines fit into
   * {@code limit}, stopping before crossing a second line that contains a
   * {@code 'p'} marker.
   */
  private void skipBack()
  {
    int total = 0;
    int pos = pageStart;
    // The count starts with the height of the current first line. Each step back adds the height
    // of the line above.
    int font = AppTHQsnoc.lineFont(-1, text, pos, headingFont, bodyFont);
    total += AppTHQsnoc.getLineHeight(font);
    boolean skipped = false;
    while ((total <= limit) && (firstLine > 0))
    {
      int lineStart = pos - lineLengths[firstLine - 1];
      int idx;
      // The first marker above is the one that ended the previous page. The second one bounds that
      // page's start, so the walk stops just after it.
      if (((idx = AppTHQsnoc.findTag(text, 'p', lineStart, pos)) >= lineStart) && (idx < pos))
      {
        if (!skipped)
        {
          skipped = true;
        }
        else
        {
          return;
        }
      }
      firstLine--;
      pos = lineStart;
      font = AppTHQsnoc.lineFont(-1, text, pos, headingFont, bodyFont);
      total += AppTHQsnoc.getLineHeight(font);
    }
  }

  /**
   * Mode 1 per-frame step. While holding, scrolls forward by the elapsed
   * time; otherwise key 1 scrolls back and key 4 forward by 2 pixels. The
   * lead-in offset {@code pendingShift} is used up before the text moves.
   * When the offset passes a line height, the first line changes.
   */
  private void updateScroll()
  {
    if (holding)
    {
      // Holding: scroll automatically by the elapsed time.
      int tick = AppTHQsnoc.getClockValue();
      if (isActive())
      {
        // At least one pixel per frame; for example, 100 elapsed clock units at frameMillis 40 scroll 2
        // pixels.
        int steps = AppTHQsnoc.max((tick - lastTick) / AppTHQsnoc.frameMillis, 1);
        lastTick = tick;
        if (pendingShift > 0)
        {
          pendingShift -= steps;
        }
        else
        {
          subOffset -= steps;
          int lineHeight = AppTHQsnoc.getLineHeight(AppTHQsnoc.lineFont(-1, text, pageStart, headingFont, bodyFont));
          // The first line is fully scrolled out. For example, with lineHeight 20 and subOffset
          // -21, firstLine moves on and subOffset becomes -1.
          if (lineHeight + subOffset < 0)
          {
            firstLine++;
            subOffset += lineHeight;
          }
        }
        layoutPage();
        AppTHQsnoc.markDirty(true);
      }
      return;
    }
    int touches = AppTHQsnoc.getDirectionKeys();
    int prevSub = subOffset;
    int prevShift = pendingShift;
    // This is the height of the current first line, measured before firstLine changes below.
    int lineHeight = AppTHQsnoc.getLineHeight(AppTHQsnoc.lineFont(-1, text, pageStart, headingFont, bodyFont));
    if (pendingShift > 0)
    {
      if ((touches == 1) && canScroll())
      {
        pendingShift += 2;
      }
      else if ((touches == 4) && isActive())
      {
        pendingShift -= 2;
      }
    }
    else if ((touches == 1) && canScroll())
    {
      subOffset += 2;
    }
    else if ((touches == 4) && isActive())
    {
      subOffset -= 2;
    }
    // Move to the next or previous line once the offset passes a line height.
    if (subOffset != prevSub)
    {
      if (subOffset < prevSub)
      {
        if (isActive())
        {
          if (lineHeight + subOffset < 0)
          {
            firstLine++;
            subOffset += lineHeight;
          }
        }
        else
        {
          // Forward scrolling on the last page is undone, not clamped.
          subOffset = prevSub;
        }
      }
      else if (subOffset >= 0)
      {
        if (firstLine > 0)
        {
          firstLine--;
          recomputePageStart();
          subOffset = -AppTHQsnoc.getLineHeight(AppTHQsnoc.lineFont(-1, text, pageStart, headingFont, bodyFont)) + subOffset;
        }
        else
        {
          // Back at the top, -1 is the resting offset.
          subOffset = -1;
        }
      }
    }
    if ((subOffset != prevSub) || (pendingShift != prevShift))
    {
      layoutPage();
      AppTHQsnoc.markDirty(true);
    }
  }

  /**
   * Mode 2 per-frame step: reveals one character per 30 clock units in the
   * current line and moves to the next line once it is complete.
   */
  private void updateReveal()
  {
    // Only while the page is not fully revealed.
    if (!isAtEnd())
    {
      // Moving to the next line uses up a frame of its own and reveals nothing.
      if (charProgress >= lineLengths[lineIndex])
      {
        charProgress = 0;
        int font = AppTHQsnoc.lineFont(-1, text, revealStart, headingFont, bodyFont);
        int lineHeight = AppTHQsnoc.getLineHeight(font);
        revealY += lineHeight;
        revealStart += lineLengths[lineIndex];
        lineIndex++;
      }
      else
      {
        int tick = AppTHQsnoc.getClockValue();
        int steps = (tick - lastTick) / 30;
        charProgress = AppTHQsnoc.min(charProgress + steps, lineLengths[lineIndex]);
        // lastTick only moves when a whole character was revealed, so shorter intervals add up.
        // The remainder is dropped: 95 units reveal 3 characters and lose 5.
        if (steps > 0)
        {
          lastTick = tick;
        }
      }
      boolean finished;
      if (isAtEnd())
      {
        AppTHQsnoc.commitChanges();
        finished = true;
      }
      else
      {
        finished = false;
      }
      AppTHQsnoc.markDirty(finished);
    }
  }

  /** Updates the active state; on a change commits and marks the view dirty. */
  private static void setActive(boolean active)
  {
    // Commits and marks dirty only when the state changes, not on every layout.
    if (active != PagedTextView.active)
    {
      PagedTextView.active = active;
      AppTHQsnoc.commitChanges();
      AppTHQsnoc.markDirty(true);
    }
  }

  /** Resets the per-line length cache. */
  private static void resetLineLengths()
  {
    for (int i = 0; i < 100; i++)
    {
      lineLengths[i] = -1;
    }
  }

  /**
   * Resets the drawing state to the start of the text. With {@code scrollsIn},
   * the text starts below the view and holding is switched on so that it
   * scrolls in.
   */
  private void reset()
  {
    firstLine = 0;
    pageStart = 0;
    active = true;
    subOffset = -1;
    if (scrollsIn)
    {
      // Start the text below the view and scroll it in.
      pendingShift = limit + headerSize;
      setHolding(true);
    }
    else
    {
      pendingShift = 0;
    }
    charProgress = 0;
    lineIndex = 0;
    revealStart = 0;
    revealY = 0;
    lastTick = AppTHQsnoc.getClockValue();
  }
}
