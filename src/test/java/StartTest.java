/*
 * Starts the game, picks a language, and checks on the main menu that DOWN moves the highlight
 * kept in screenSelections while the unused key '1' leaves both the screen and the highlight as
 * they were.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void reachesTheMainMenuAndIgnoresAnUnusedKey() throws Exception
	{
		Game game = Game.start();
		assertTrue("language choice", game.waitFor(3, 20000));
		game.key(Game.DOWN);
		game.key(Game.FIRE);
		assertTrue("main menu", game.waitFor(4, 20000));
		assertFalse("soft keys", game.commands().isEmpty());
		int[] selections = (int[]) game.get("screenSelections");
		int first = selections[4];
		game.key(Game.DOWN);
		assertEquals("the highlight moves", first + 1, selections[4]);
		game.key('1');
		assertEquals(4, game.screen());
		assertEquals("an unused key changes nothing", first + 1, selections[4]);
		game.stop();
	}
}
