import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A round played through the menus, the keys and the frame loop. The board is laid out by the
 * test once the round runs (cells written under the game's lock); the shot is the game's own.
 */
public class RoundTest
{
	/**
	 * An empty cell. Filled cells sit where row and column are both even or both odd; column 9 is
	 * straight above the launcher.
	 */
	static final int EMPTY = -1;

	/** From the start through Play and the mode list to a round of mode 0 that can shoot. */
	static Game startRound() throws Exception
	{
		Game game = Game.start();
		long end = System.currentTimeMillis() + 30000;
		int screen;
		while ((screen = game.screen()) != 41 && System.currentTimeMillis() < end)
		{
			// 3 language, 28 title, 4 main menu (Play is first), 5 modes (Classic is first),
			// 35 the mode's intro, 40 mode and best; 30: a saved game would be lost
			if (screen == 3 || screen == 28 || screen == 4 || screen == 5 || screen == 35 || screen == 40)
				game.key(Game.FIRE);
			else if (screen == 30)
				game.command("Yes");
			else
				Thread.sleep(50);
		}
		assertEquals("play screen", 41, game.screen());
		assertEquals(0, ((Integer) game.get("gameMode")).intValue());
		// a plain colour loaded (a special one, about one in ten, is shot away first)
		while (true)
		{
			waitUntilReady(game);
			if (loaded(game) <= 6)
				return game;
			game.key(Game.FIRE);
		}
	}

	static int loaded(Game game) throws Exception
	{
		return ((Integer) game.get("loadedColor")).intValue();
	}

	static void waitUntilReady(Game game) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!(Boolean) game.call("isReadyToShoot"))
		{
			assertTrue("a bubble is loaded", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** An empty board with the given cells (row, column, value triples) and its bubble count. */
	static void layOut(Game game, int... cells) throws Exception
	{
		synchronized (game.lock())
		{
			byte[][] board = (byte[][]) game.get("board");
			for (byte[] row : board)
				java.util.Arrays.fill(row, (byte) EMPTY);
			for (int i = 0; i < cells.length; i += 3)
				board[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
			game.set("bubbleCount", cells.length / 3);
		}
	}

	static int cell(Game game, int row, int col) throws Exception
	{
		return ((byte[][]) game.get("board"))[row][col];
	}

	static int score(Game game) throws Exception
	{
		return ((Integer) game.get("score")).intValue();
	}

	@Test
	public void aShotPopsThreeOfItsColourDropsWhatHungFromThemAndScores() throws Exception
	{
		Game game = startRound();
		int c = loaded(game);
		int other = (c + 1) % 7;
		int preview = ((Integer) game.get("previewColor")).intValue();
		// two of the loaded colour hang from another colour in row 0; a third colour hangs from them
		layOut(game, 0, 10, other, 1, 9, c, 1, 11, c, 2, 12, other);
		int before = score(game);
		assertEquals("aim straight up", 270, ((Integer) game.get("aimAngle")).intValue());
		game.key(Game.FIRE);
		waitUntilReady(game);
		assertEquals("the two of its colour popped", EMPTY, cell(game, 1, 9));
		assertEquals(EMPTY, cell(game, 1, 11));
		assertEquals("the one hanging from them dropped", EMPTY, cell(game, 2, 12));
		assertEquals("the one in row 0 stays", other, cell(game, 0, 10));
		assertEquals(1, ((Integer) game.get("bubbleCount")).intValue());
		// three popped: 10; one dropped: 1 * 1 * 10
		assertEquals(before + 20, score(game));
		assertEquals("the next bubble came from the preview", preview, loaded(game));
		game.stop();
	}

	@Test
	public void aClearedBoardEndsTheRoundWithItsBonusAndKeepsTheNewBest() throws Exception
	{
		Game game = startRound();
		int c = loaded(game);
		// the test's own setup: no best yet for this mode
		((int[]) game.get("levelScores"))[0] = 0;
		layOut(game, 0, 8, c, 0, 10, c);
		int before = score(game);
		game.key(Game.FIRE);
		assertTrue("result screen", game.waitFor(9, 10000));
		// 3 popped: 10; cleared: 300; 30 for each of the 60 shots allowed not used
		int shots = ((Integer) game.get("shotCount")).intValue();
		assertEquals(before + 10 + 300 + (60 - shots) * 30, score(game));
		// a key skips the result
		game.key(Game.FIRE);
		assertTrue("new best score", game.waitFor(42, 5000));
		game.key(Game.FIRE);
		assertTrue("after the round", game.waitFor(45, 10000));
		int[] best = (int[]) game.get("levelScores");
		assertEquals("kept as the mode's best", score(game), best[0]);
		best[0] = 0;
		game.call("loadRecord", "snocgd");
		assertEquals("and saved", score(game), best[0]);
		// Play again: a new round of the same mode, from no score
		game.key(Game.FIRE);
		assertTrue("mode and best", game.waitFor(40, 10000));
		game.key(Game.FIRE);
		assertTrue("play", game.waitFor(41, 5000));
		assertEquals(0, score(game));
		assertTrue(((Integer) game.get("bubbleCount")).intValue() > 0);
		waitUntilReady(game);
		game.stop();
	}
}
