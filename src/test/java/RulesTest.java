import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a round rests on, run on one started game. The rules are called under the game's
 * lock while the game waits in its pause menu (no frame updates there); the loss runs in frames.
 * Pixel positions: column c is at x = 10 + 6c, row r at y = 17 + 12r; the bottom line is y 107.
 */
public class RulesTest
{
	static final int EMPTY = RoundTest.EMPTY;
	static Game game;

	@BeforeClass
	public static void pauseARound() throws Exception
	{
		game = RoundTest.startRound();
		game.command("Menu");
		assertTrue("pause menu", game.waitFor(19, 5000));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		game.stop();
	}

	static int fixed(int pixels)
	{
		return pixels << 12;
	}

	static int intField(String name) throws Exception
	{
		return ((Integer) game.get(name)).intValue();
	}

	/** Where snapToNearestCell puts a shot (or its traced path) that stops at pixel (x, y). */
	static String snap(int x, int y) throws Exception
	{
		game.set("cursorX", fixed(x));
		game.set("cursorY", fixed(y));
		game.call("snapToNearestCell");
		return (intField("cursorX") >> 12) + "," + (intField("cursorY") >> 12);
	}

	@Test
	public void theCountdownBubbleIsASpecialOnlyInCountdownAndQuest() throws Exception
	{
		for (int mode = 0; mode < 7; mode++)
			assertEquals("mode " + mode, mode == 4 || mode == 6, game.call("isValidColor", mode, 11));
		assertFalse("Calm keeps only 9 and 10", (Boolean) game.call("isValidColor", 5, 8));
		assertTrue((Boolean) game.call("isValidColor", 5, 9));
	}

	@Test
	public void aShotSnapsToTheNearestFreeCellThatHangsFromTheBoard() throws Exception
	{
		synchronized (game.lock())
		{
			RoundTest.layOut(game, 0, 8, 1, 0, 10, 1, 1, 9, 2);
			assertEquals("under (1,9): (2,8), the first of the two nearest", "58,41", snap(64, 36));
			assertEquals("(2,6) is nearer but touches nothing: (1,7)", "52,29", snap(40, 41));
			assertEquals("row 0 hangs from the ceiling", "22,17", snap(28, 17));
			// after a row shift (mode 1) the cells sit on the other columns
			RoundTest.layOut(game, 0, 9, 1);
			game.set("evenRowParity", false);
			assertEquals("(1,8), not the nearer (2,9) that touches nothing", "58,29", snap(64, 36));
			game.set("evenRowParity", true);
			// a shot in flight with no cell to take ends the round
			game.set("shotInFlight", true);
			snap(64, 95);
			assertTrue("round over", (Boolean) game.get("roundOver"));
			game.set("shotInFlight", false);
			game.set("roundOver", false);
		}
	}

	@Test
	public void theFloodFillFollowsAllSixNeighboursOfOneColourOnly() throws Exception
	{
		synchronized (game.lock())
		{
			// colour 3 from (1,9): right, down-right, down-left, left, left, up-left, up-left,
			// up-right to (0,6), each step the only way on; colour 5 from (0,14) down to (4,12)
			// touches it, and (5,11), colour 3 again, hangs from (4,12) only
			RoundTest.layOut(game, 1, 9, 3, 1, 11, 3, 2, 12, 3, 3, 11, 3, 3, 9, 3, 3, 7, 3, 2, 6, 3,
					1, 5, 3, 0, 6, 3, 0, 14, 5, 1, 13, 5, 2, 14, 5, 3, 13, 5, 4, 12, 5, 5, 11, 3);
			byte[][] board = (byte[][]) game.get("board");
			byte[][] before = copy(board);
			assertEquals(9, ((Integer) game.call("countConnectedCells", 1, 9, 3)).intValue());
			game.call("clearVisitedMarks");
			assertArrayEquals("the count's marks come off", before, board);
			assertEquals(1, ((Integer) game.call("countConnectedCells", 5, 11, 3)).intValue());
			game.call("clearVisitedMarks");
			assertEquals(0, ((Integer) game.call("countConnectedCells", 1, 9, 5)).intValue());
			// popping the group takes exactly its 9 cells
			game.call("clearConnectedCells", 1, 9, 3);
			assertEquals(6, intField("bubbleCount"));
			assertEquals(EMPTY, board[0][6]);
			assertEquals(3, board[5][11]);
			assertEquals(5, board[3][13]);
		}
	}

	@Test
	public void bubblesWithNoWayUpToRow0Drop() throws Exception
	{
		synchronized (game.lock())
		{
			// A hangs from (0,8) down to (4,12); B from (0,16) to (3,13), which touches A at the bottom
			RoundTest.layOut(game, 0, 8, 1, 1, 9, 2, 2, 10, 3, 3, 11, 4, 4, 12, 5,
					0, 16, 6, 1, 15, 6, 2, 14, 6, 3, 13, 0);
			byte[][] board = (byte[][]) game.get("board");
			game.set("droppedCount", 0);
			remove(board, 1, 9);
			game.call("dropUnanchoredNeighbors", 1, 9);
			assertEquals("still held up the long way round, through B", 3, board[2][10]);
			assertEquals(8, intField("bubbleCount"));
			remove(board, 2, 14);
			game.call("dropUnanchoredNeighbors", 2, 14);
			assertEquals("(3,13) and all of A under (1,9) dropped", 3, intField("bubbleCount"));
			assertEquals(EMPTY, board[3][13]);
			assertEquals(EMPTY, board[2][10]);
			assertEquals(EMPTY, board[4][12]);
			assertEquals(6, board[1][15]);
			assertEquals(1, board[0][8]);
			assertEquals("drops count for the score", 4, intField("droppedCount"));
		}
	}

	@Test
	public void aShotBouncesOffTheSideWallsItMovesTowards() throws Exception
	{
		synchronized (game.lock())
		{
			// the direction in degrees: 270 straight up, less up-left, more up-right
			game.set("shotAngle", 200);
			assertTrue((Boolean) game.call("bounceOffWall", fixed(9)));
			assertEquals("mirrored to up-right", 340, intField("shotAngle"));
			assertEquals("from the left wall", 6, intField("cursorX") >> 12);
			assertFalse("moving away from it", (Boolean) game.call("bounceOffWall", fixed(9)));
			assertTrue((Boolean) game.call("bounceOffWall", fixed(119)));
			assertEquals("mirrored to up-left", 200, intField("shotAngle"));
			assertEquals("from the right wall", 122, intField("cursorX") >> 12);
			assertFalse("no wall", (Boolean) game.call("bounceOffWall", fixed(64)));
			assertEquals(200, intField("shotAngle"));
			game.set("shotAngle", -1);
		}
	}

	@Test
	public void aBubblePastTheBottomLineLosesTheRound() throws Exception
	{
		// a chain from row 0 down to row 7, whose bubble reaches the bottom line, not past it
		RoundTest.layOut(game, 0, 8, 1, 1, 9, 2, 2, 8, 3, 3, 9, 4, 4, 8, 5, 5, 9, 6, 6, 8, 0, 7, 9, 1);
		game.command("Back");
		assertTrue(game.waitFor(41, 5000));
		Thread.sleep(500);
		assertFalse("on the line the round goes on", (Boolean) game.get("roundOver"));
		synchronized (game.lock())
		{
			((byte[][]) game.get("board"))[8][8] = 2;
			game.set("bubbleCount", 9);
		}
		assertTrue("result screen", game.waitFor(9, 10000));
		byte[][] board = (byte[][]) game.get("board");
		assertEquals("every bubble turned to a block", 12, board[0][8]);
		assertEquals(12, board[8][8]);
		assertEquals(12, board[4][8]);
		assertEquals(9, intField("bubbleCount"));
	}

	static void remove(byte[][] board, int row, int col) throws Exception
	{
		board[row][col] = EMPTY;
		game.set("bubbleCount", intField("bubbleCount") - 1);
	}

	static byte[][] copy(byte[][] board)
	{
		byte[][] copy = new byte[board.length][];
		for (int i = 0; i < board.length; i++)
			copy[i] = board[i].clone();
		return copy;
	}
}
