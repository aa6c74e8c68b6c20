/*
 * Runs the game through its menus by keys, restarts it on the same kept record stores, and checks
 * what the restart brings back. Before each test the JAD is rebuilt with the cheat attribute and
 * the kept stores are cleared. Then toMainMenu answers the language choice, and choose picks list
 * items by their command number rather than by position. playRound and saveQuest chain these steps
 * through the mode list, a cheat-ended round and the result screens. After restart, the asserts
 * can only see what the stores held.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;

/**
 * Language, settings, best scores and the saved game kept in the record stores across a restart
 * of the MIDlet, and the reset that clears them.
 */
public class StoreTest
{
	// the JAD with Enable-Cheats, so a round can be ended or cleared at once
	static final String JAD = "target/cheats.jad";

	/**
	 * Runs before every test, so none of them sees a JAD or stores left by another.
	 */
	@Before
	public void freshStores() throws Exception
	{
		Writer out = new FileWriter(JAD);
		BufferedReader in = new BufferedReader(new FileReader("src/main/jad/AppTHQsnoc.jad"));
		for (String line; (line = in.readLine()) != null;)
			out.write(line + "\n");
		in.close();
		// Written after every line of the project's JAD, so the attribute is added rather than
		// taking the place of an existing one.
		out.write("Enable-Cheats: TRUE\n");
		out.close();
		Game.clearKept();
	}

	/**
	 * Pressing DOWN language times before FIRE picks that entry of the list: 0 keeps the first
	 * one, and 1 gives the "de" that theLanguageChosenAtTheFirstStartIsKept expects.
	 */
	private static Game toMainMenu(Game game, int language) throws Exception
	{
		assertTrue("language choice", game.waitFor(3, 20000));
		for (int i = 0; i < language; i++)
			game.key(Game.DOWN);
		game.key(Game.FIRE);
		assertTrue("main menu", game.waitFor(4, 20000));
		return game;
	}

	/** Highlights the list item with that command and picks it. */
	private static void choose(Game game, int command) throws Exception
	{
		// The array is read once and watched as the keys move the highlight, as StartTest shows.
		// extraCommands is looked up at the highlighted index of the current screen, at most 12
		// times. If the command is never found, FIRE still picks whatever is highlighted.
		int[] selections = (int[]) game.get("screenSelections");
		for (int i = 0; i < 12 && ((int[]) game.get("extraCommands"))[selections[game.screen()]] != command; i++)
			game.key(Game.DOWN);
		game.key(Game.FIRE);
	}

	private static boolean offers(Game game, int command) throws Exception
	{
		int[] items = (int[]) game.get("extraCommands");
		// Only the first extraCount entries count as offered; anything beyond them in the array is
		// ignored.
		for (int i = ((Integer) game.get("extraCount")).intValue() - 1; i >= 0; i--)
			if (items[i] == command)
				return true;
		return false;
	}

	private static void cheat(Game game, String code) throws Exception
	{
		// The code goes between * and #, key by key: "5555" becomes the six keys *5555#.
		for (char c : ("*" + code + "#").toCharArray())
			game.key(c);
	}

	private static File keptStore(String name)
	{
		// Each suite folder under the emulator's config path is searched, and the first store file
		// of that name is returned.
		for (File suite : org.microemu.app.Config.getConfigPath().listFiles())
			if (new File(suite, name + ".rs").exists())
				return new File(suite, name + ".rs");
		throw new AssertionError("no store " + name);
	}

	private static Object effects(Game game, String field) throws Exception
	{
		// The class is loaded through the game's own class loader, so the field read is the
		// running game's; get(null) works because the field is static.
		java.lang.reflect.Field f = game.type.getClassLoader().loadClass("EffectManager").getDeclaredField(field);
		return f.get(null);
	}

	/** From the main menu: plays a round of the mode, adds 25000 points and ends it (a clear board with clear). */
	private static void playRound(Game game, int mode, boolean clear) throws Exception
	{
		// The final FIRE is not waited on: callers wait for the screen that follows, 45 after a
		// round or 48 after a Quest level.
		choose(game, 10);
		assertTrue("modes", game.waitFor(5, 5000));
		for (int i = 0; i < mode; i++)
			game.key(Game.DOWN);
		game.key(Game.FIRE);
		assertTrue("mode intro", game.waitFor(35, 20000));
		game.key(Game.FIRE);
		assertTrue("level", game.waitFor(40, 5000));
		game.key(Game.FIRE);
		assertTrue("play", game.waitFor(41, 5000));
		cheat(game, "5555");
		cheat(game, clear ? "4444" : "1111");
		assertTrue("round result", game.waitFor(9, 20000));
		game.key(Game.FIRE);
		assertTrue("new best score", game.waitFor(42, 5000));
		game.key(Game.FIRE);
	}

	/** From the main menu: a Quest level cleared, then Save and quit, back to the main menu. */
	private static void saveQuest(Game game) throws Exception
	{
		// Mode 6 is Quest here; clearing it leads to screen 48 rather than 45.
		playRound(game, 6, true);
		assertTrue("after a Quest level", game.waitFor(48, 20000));
		choose(game, 31);
		assertTrue("save and quit?", game.waitFor(47, 5000));
		game.key(Game.FIRE);
		assertTrue("saved, main menu", game.waitFor(4, 20000));
	}

	@Test
	public void theLanguageChosenAtTheFirstStartIsKept() throws Exception
	{
		Game game = toMainMenu(Game.startKept(JAD), 1);
		assertEquals("de", game.call("getCurrentLanguage"));
		game = game.restart(JAD);
		assertTrue("no language choice: the main menu", game.waitFor(4, 30000));
		assertEquals("de", game.call("getCurrentLanguage"));
		game.stop();
	}

	@Test
	public void settingsBestScoresAndSeenIntrosAreKept() throws Exception
	{
		Game game = toMainMenu(Game.startKept(JAD), 0);
		assertEquals("default difficulty", (byte) 1, game.get("difficulty"));
		choose(game, 39);
		assertTrue("options", game.waitFor(10, 5000));
		choose(game, 40);
		choose(game, 41);
		choose(game, 42);
		// The command labelled by getLabel(9) leaves the options, and the test expects them saved
		// on the way to the main menu.
		game.command((String) game.call("getLabel", 9));
		assertTrue("options saved, main menu", game.waitFor(4, 20000));
		playRound(game, 2, false);
		assertTrue("after the round", game.waitFor(45, 20000));
		int best = ((int[]) game.get("levelScores"))[2];
		assertTrue(best >= 25000);

		game = game.restart(JAD);
		assertTrue("main menu", game.waitFor(4, 30000));
		assertEquals("difficulty", (byte) 2, game.get("difficulty"));
		assertEquals("vibration", Boolean.FALSE, effects(game, "enabled"));
		assertEquals("sound", 0, game.call("getSoundState"));
		// Only index 2 holds a best, since mode 2 was the only mode played.
		assertArrayEquals("best scores", new int[] { 0, 0, best, 0, 0, 0, 0 }, (int[]) game.get("levelScores"));
		// 4 is bit 2 alone, matching the one intro seen, that of mode 2.
		assertEquals("intro of mode 2 seen", (byte) 4, game.get("completedModes"));
		game.stop();
	}

	@Test
	public void theSavedQuestResumesAsItWasSaved() throws Exception
	{
		Game game = toMainMenu(Game.startKept(JAD), 0);
		saveQuest(game);
		String[] fields = { "gameMode", "levelIndex", "score", "randomSeed" };
		Object[] saved = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
			saved[i] = game.get(fields[i]);
		// Clearing the first Quest level saves the game at level index 1.
		assertEquals("the next level", 1, saved[1]);
		// Continued with the store hidden, the round comes from what the MIDlet holds: the reference.
		File store = keptStore("snocc"), aside = new File(store.getPath() + ".aside");
		assertTrue(store.renameTo(aside));
		choose(game, 19);
		assertTrue("continued", game.waitFor(40, 20000));
		Object calls = game.get("randomCalls");
		byte[][] board = (byte[][]) game.get("board");
		for (int row = 0; row < board.length; row++)
			board[row] = board[row].clone();
		assertTrue(aside.renameTo(store));

		game = game.restart(JAD);
		assertTrue("main menu", game.waitFor(4, 30000));
		// After the restart, Continue can only be offered because of the saved game in the store.
		assertTrue("continue offered", offers(game, 19));
		choose(game, 19);
		assertTrue("continued", game.waitFor(40, 20000));
		for (int i = 0; i < fields.length; i++)
			assertEquals(fields[i], saved[i], game.get(fields[i]));
		// Equal call counts mean the random sequence picks up at the same point it was saved at.
		assertEquals("random position", calls, game.get("randomCalls"));
		assertArrayEquals("the same board", board, (byte[][]) game.get("board"));
		game.key(Game.FIRE);
		assertTrue("playing", game.waitFor(41, 5000));
		game.stop();
	}

	@Test
	public void resetAllClearsTheStoresAfterItsConfirm() throws Exception
	{
		Game game = toMainMenu(Game.startKept(JAD), 0);
		saveQuest(game);
		choose(game, 39);
		assertTrue("options", game.waitFor(10, 5000));
		choose(game, 40);
		choose(game, 41);
		choose(game, 46);
		assertTrue("reset all?", game.waitFor(17, 5000));
		// getLabel(3) answers no: the options stay unchanged, shown by difficulty still being 2.
		// The FIRE after the second ask confirms the reset.
		game.command((String) game.call("getLabel", 3));
		assertTrue("no: options", game.waitFor(10, 5000));
		assertEquals("kept on no", (byte) 2, game.get("difficulty"));
		choose(game, 46);
		assertTrue("reset all?", game.waitFor(17, 5000));
		game.key(Game.FIRE);
		assertTrue("reset, options", game.waitFor(10, 20000));
		assertEquals("default difficulty back", (byte) 1, game.get("difficulty"));

		game = game.restart(JAD);
		assertTrue("main menu", game.waitFor(4, 30000));
		assertFalse("no saved game to continue", offers(game, 19));
		assertEquals("difficulty", (byte) 1, game.get("difficulty"));
		assertEquals("vibration", Boolean.TRUE, effects(game, "enabled"));
		// All seven bests are back to 0, and the saved Quest is gone, so Continue is no longer
		// offered.
		assertArrayEquals("best scores", new int[7], (int[]) game.get("levelScores"));
		assertEquals("intros", (byte) 0, game.get("completedModes"));
		game.stop();
	}
}
