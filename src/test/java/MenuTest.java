/*
 * One game started before the tests goes from the language choice (screen 3) through the title
 * (28) to the main menu (4). The lettered tests run in name order on that shared game. The helpers
 * find a list row by its command code, move the highlight with DOWN keys and select with FIRE.
 * Saved options are checked by opening the record stores directly, and vibrations are captured by
 * swapping MicroEmulator's device for a recording proxy. The hidden-items test starts a second
 * game from its own JAD.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The menu jobs from the main menu, tried as a new user would. One started game visits the
 * submenus in the order of the names (exit last); each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	// command codes of the list items (README: Commands)
	static final int BEST = 20, OPTIONS = 39, DIFFICULTY = 40, VIBRATION = 41, SOUND = 42, HELP = 43, ABOUT = 44,
			LANGUAGE = 45, GAMELINK = 48, EXIT = 50;

	/**
	 * Shared by every lettered test; g_ destroys it.
	 */
	static Game game;

	@BeforeClass
	public static void startInEnglish() throws Exception
	{
		game = Game.start();
		assertTrue("language choice", game.waitFor(3, 20000));
		game.key(Game.FIRE);
		assertTrue("title", game.waitFor(28, 20000));
		game.key(Game.FIRE);
		assertTrue("main menu", game.waitFor(4, 20000));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// g_ may already have ended the MIDlet; stop is only called if it is still current.
		if (MIDletBridge.getCurrentMIDlet() == game.midlet)
			game.stop();
	}

	@Test
	public void a_optionsStepDifficultyToggleVibrationAndSound() throws Exception
	{
		open(OPTIONS);
		assertEquals(10, game.screen());
		// False while the options list matches its items.
		assertEquals("the items as listed: nothing to rebuild", Boolean.FALSE, game.call("hasPending"));
		int difficulty = row(DIFFICULTY), vibration = row(VIBRATION), sound = row(SOUND);

		// The low digit follows the bars shown: 2, then 3, then wrapping to 1.
		assertEquals("a new user plays on the middle value: 2 of 3 bars", 0x20003002, flags(difficulty));
		highlight(difficulty);
		game.key(Game.RIGHT);
		// Difficulty runs 0..2 with bars = difficulty + 1: 1, RIGHT gives 2, RIGHT wraps to 0,
		// LEFT wraps back to 2.
		assertEquals(2, ((Byte) game.get("difficulty")).intValue());
		assertEquals("3 of 3 bars", 0x20003003, flags(difficulty));
		game.key(Game.RIGHT);
		assertEquals("stepping past the last value wraps to the first", 0x20003001, flags(difficulty));
		game.key(Game.LEFT);
		assertEquals("and back", 2, ((Byte) game.get("difficulty")).intValue());

		// The finally block puts the real device back even when an assertion fails, so later tests
		// vibrate the real device.
		List<Integer> vibrations = recordVibrations();
		try
		{
			highlight(vibration);
			assertEquals("on", 0x10000001, flags(vibration));
			game.key(Game.FIRE);
			assertEquals("off", 0x10000000, flags(vibration));
			// The 0 comes from setEnabled(false), which calls flush and so vibrate(0).
			assertEquals("turning off stops the vibrator", Arrays.asList(0), vibrations);
			game.callIn("EffectManager", "onRowShift");
			// Mode bit 0 is set, but vibrate skips the call while vibration is disabled.
			assertEquals("no vibration while off", 1, vibrations.size());
			game.key(Game.RIGHT);
			assertEquals("on again", 0x10000001, flags(vibration));
			game.callIn("EffectManager", "onRowShift");
			// 400 ms is onRowShift's duration.
			assertEquals("a row shift vibrates", Arrays.asList(0, 400), vibrations);
		}
		finally
		{
			stopRecordingVibrations();
		}

		highlight(sound);
		assertEquals("on", 0x10000001, flags(sound));
		Object music = game.get("currentPlayer");
		assertNotNull("the menu music plays", music);
		game.key(Game.LEFT);
		assertEquals("off", 0x10000000, flags(sound));
		assertNull("the music stops", game.get("currentPlayer"));
		game.key(Game.RIGHT);
		assertEquals("on again", 0x10000001, flags(sound));
		assertNotNull("the music plays again", game.get("currentPlayer"));
		// Switching sound on creates a new player rather than reusing the stopped one.
		assertNotSame("in a new player", music, game.get("currentPlayer"));
		assertEquals("the menu music", 0, ((Integer) game.get("currentSoundId")).intValue());
		game.key(Game.LEFT);
		game.call("playSound", 5);
		// playSound with sound off creates no player.
		assertNull("with sound off a round-end clip stays silent too", game.get("currentPlayer"));
		// Sound is switched back on so the saved record holds 1.
		game.key(Game.RIGHT);

		game.command("Back");
		assertTrue("options saved, main menu", game.waitFor(4, 5000));
		// Back writes the options record; record reads record id 1 of the store.
		assertEquals("kept: sound, vibration, difficulty", Arrays.asList(1, 1, 2), Arrays.asList(record("snocgd", 0), record("snocgd", 1), record("snocgd", 2)));
	}

	@Test
	public void b_languageFromOptionsReloadsTheStringsAndIsKept() throws Exception
	{
		open(OPTIONS);
		open(LANGUAGE);
		assertEquals(11, game.screen());
		game.command("Back");
		assertEquals("back to the options", 10, game.screen());
		open(LANGUAGE);
		assertEquals("starts on the current language", 0, value());
		game.key(Game.DOWN);
		game.key(Game.DOWN);
		// Two DOWN presses from 0 landing back on 0 means the list holds two languages; the next
		// DOWN picks index 1.
		assertEquals("stepping past the last language wraps", 0, value());
		game.key(Game.DOWN);
		game.key(Game.FIRE);
		assertTrue("strings reloaded, options", game.waitFor(10, 10000));
		// String id 51 is the options title; after reloading it reads in German.
		assertEquals("Optionen", game.call("getString", 51));
		assertEquals("Schwierigkeit", game.call("getTextAt", row(DIFFICULTY)));
		assertTrue(game.commands().contains("Zur\u00fcck"));
		// Byte 0 of snocla holds the chosen language index.
		assertEquals("kept", 1, record("snocla", 0));

		open(LANGUAGE);
		// UP steps back from 1 to 0, English.
		game.key(Game.UP);
		game.key(Game.FIRE);
		assertTrue(game.waitFor(10, 10000));
		assertEquals("Difficulty", game.call("getTextAt", row(DIFFICULTY)));
		assertEquals(0, record("snocla", 0));
		game.command("Back");
		assertTrue(game.waitFor(4, 5000));
		// The field after the last separator is returned even when it is one character long.
		assertEquals("a one-letter last field", "b", game.call("splitField", "en,b", 1, ','));
	}

	@Test
	public void c_helpTopicsOpenTheirPagedTexts() throws Exception
	{
		open(HELP);
		assertEquals(20, game.screen());
		// The help list has four topics.
		assertEquals(4, ((Integer) game.call("getCurrentCount")).intValue());
		// Key code 49 is '1'; the help list ignores it, so the highlight stays on row 0.
		game.key('1');
		assertEquals("an unused key changes nothing", 0, value());
		for (int topic = 0; topic < 4; topic++)
		{
			// Topic names are strings 97..100, and their texts are strings 80..83.
			assertEquals(game.call("getString", 97 + topic), game.call("getTextAt", topic));
			highlight(topic);
			game.key(Game.FIRE);
			assertEquals(22, game.screen());
			assertEquals(game.call("getString", 80 + topic), game.get("PagedTextView", "text"));
			// The last topic stays open so its pages can be tested.
			if (topic < 3)
			{
				game.command("Back");
				assertEquals("back to the topics", 20, game.screen());
			}
		}
		// the last topic (modes) takes three pages
		assertEquals(0, firstLine());
		game.key(Game.UP);
		// Paging stops at both ends; UP on page one and DOWN on the last page keep firstLine.
		assertEquals("up on the first page stays", 0, firstLine());
		game.key(Game.DOWN);
		int second = firstLine();
		assertTrue("down shows the next page", second > 0);
		game.key(Game.UP);
		assertEquals("up the page before", 0, firstLine());
		// More moves to the same line as DOWN did.
		game.command("More");
		assertEquals("More turns the page", second, firstLine());
		game.command("More");
		assertTrue(firstLine() > second);
		assertFalse("no More on the last page", game.commands().contains("More"));
		int last = firstLine();
		game.key(Game.DOWN);
		assertEquals("down on the last page stays", last, firstLine());
		game.command("Back");
		assertEquals(20, game.screen());
		game.command("Back");
		assertEquals(4, game.screen());

		// a line that breaks at two spaces: the next line starts with the next word, whole
		int width = (Integer) game.call("textWidth", 0, "four ");
		// In "four  words", 'w' is at index 6, so the break follows both spaces and the next line
		// starts with the whole word.
		assertEquals(6, game.call("measureLineBreak", 0, width, "four  words", 0));
	}

	@Test
	public void d_aboutShowsTheVersionFromTheJad() throws Exception
	{
		open(ABOUT);
		assertEquals(15, game.screen());
		String text = (String) game.get("PagedTextView", "text");
		// The about text ends with the JAD's MIDlet-Version.
		assertTrue(text, text.endsWith("Version " + game.midlet.getAppProperty("MIDlet-Version")));
		game.key(Game.DOWN);
		assertEquals("one page: down stays", 0, firstLine());
		game.command("Back");
		assertEquals(4, game.screen());
	}

	@Test
	public void e_bestScoresShowTheBestOfEachMode() throws Exception
	{
		// The scores array is changed in place before the screen opens, so the text is built from
		// these values; it is zeroed again at the end.
		int[] best = (int[]) game.get("levelScores");
		for (int mode = 0; mode < 7; mode++)
			best[mode] = 100 * (mode + 1);
		open(BEST);
		assertEquals(54, game.screen());
		// Lines are joined with '|'; the modes run from 0 to 6 in array order.
		assertEquals("Best scores|Classic: 100|Pressure: 200|Sweep: 300|Arcade: 400|Countdown: 500|Calm: 600|Quest: 700",
				game.get("PagedTextView", "text"));
		game.key(Game.FIRE);
		assertEquals("fire changes nothing", 54, game.screen());
		game.command("Back");
		assertEquals(4, game.screen());
		Arrays.fill(best, 0);
	}

	@Test
	public void f_gameLinkOpensTheAdvert() throws Exception
	{
		int link = row(GAMELINK);
		// The default JAD sets GameLinkEnabled to TRUE, so the item is listed.
		assertTrue("GameLinkEnabled TRUE shows the item", link >= 0);
		assertEquals("the item drawn with the JAD's name", game.call("getString", 60), game.call("getTextAt", link));
		assertEquals(game.midlet.getAppProperty("GameLinkName-en"), game.get("fallbackName"));
		assertEquals("a name's only escape first", "\u00dcber uns", game.call("unescapeUnicode", "\\u00dcber uns"));
		assertEquals("an escape above 7FFF", "Mehr\uff01", game.call("unescapeUnicode", "Mehr\\uff01"));
		open(GAMELINK);
		// Screen 33 shows the loaded advertisement image.
		assertTrue("advert loaded", game.waitFor(33, 5000));
		Image advert = (Image) game.get("advertisement");
		assertEquals("/advertisement.png", 96, advert.getWidth());
		assertEquals(64, advert.getHeight());
		game.key(Game.FIRE);
		assertEquals("fire changes nothing", 33, game.screen());
		game.command("Back");
		assertTrue(game.waitFor(4, 5000));
		// Leaving the screen drops the image.
		assertNull("advert dropped", game.get("advertisement"));
	}

	@Test
	public void g_exitAsksFirstAndEndsTheMidlet() throws Exception
	{
		open(EXIT);
		// Screen 6 is the exit confirmation.
		assertEquals(6, game.screen());
		game.key(Game.DOWN);
		assertEquals("an unused key changes nothing", 6, game.screen());
		game.command("No");
		assertEquals(4, game.screen());
		open(EXIT);
		game.command("Yes");
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s until the bridge no longer reports this MIDlet as current.
		while (MIDletBridge.getCurrentMIDlet() == game.midlet && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertNotSame("notifyDestroyed", game.midlet, MIDletBridge.getCurrentMIDlet());
		Field frames = game.type.getDeclaredField("frameTask");
		frames.setAccessible(true);
		// frameTask is an instance field, so it is read from the MIDlet object.
		assertNull("destroyApp stopped the frames", frames.get(game.midlet));
	}

	/** With one language and GameLinkEnabled not TRUE, neither item is offered. */
	@Test
	public void hiddenItemsWhenTheJadDoesNotOfferThem() throws Exception
	{
		Game other = Game.start("src/test/resources/nolink.jad");
		try
		{
			// With one language the choice is skipped and the game opens on the title screen (28).
			assertTrue("no language choice, main menu", other.waitFor(28, 20000));
			other.key(Game.FIRE);
			assertTrue(other.waitFor(4, 5000));
			// Without 45 (language) and 48 (game link).
			assertEquals(Arrays.asList(10, 20, 23, 39, 43, 44, 50), codes(other));
			int[] selections = (int[]) other.get("screenSelections");
			// screenSelections[4] holds the main menu's highlighted row; DOWN moves it until that
			// row's code is OPTIONS.
			while (((Integer) other.call("getItemCode", selections[4])).intValue() != OPTIONS)
				other.key(Game.DOWN);
			other.key(Game.FIRE);
			assertEquals(10, other.screen());
			// The options list drops language 45 as well.
			assertEquals(Arrays.asList(40, 41, 42, 46), codes(other));
		}
		finally
		{
			other.stop();
		}
	}

	// ---- helpers

	static List<Integer> codes(Game g) throws Exception
	{
		List<Integer> codes = new Vector<Integer>();
		// getItemCount and getItemCode read the list currently shown.
		for (int i = 0; i < ((Integer) g.call("getItemCount")).intValue(); i++)
			codes.add((Integer) g.call("getItemCode", i));
		return codes;
	}

	/** The row of the item with that command on the current list, -1 when not listed. */
	static int row(int command) throws Exception
	{
		// indexOf gives -1 when the code is absent, which highlight rejects.
		return codes(game).indexOf(command);
	}

	static int value() throws Exception
	{
		return ((Integer) game.call("getCurrentValue")).intValue();
	}

	static int flags(int row) throws Exception
	{
		return ((Integer) game.call("getItemFlags", row)).intValue();
	}

	static int firstLine() throws Exception
	{
		return ((Integer) game.get("PagedTextView", "firstLine")).intValue();
	}

	/** Moves the highlight down to the row, as a user does. */
	static void highlight(int row) throws Exception
	{
		assertTrue("listed", row >= 0);
		// At most 16 DOWN presses; a target above the highlight is reached because the list wraps.
		for (int i = 0; i < 16 && value() != row; i++)
			game.key(Game.DOWN);
		assertEquals(row, value());
	}

	/** Highlights the item with that command and selects it with fire. */
	static void open(int command) throws Exception
	{
		highlight(row(command));
		game.key(Game.FIRE);
	}

	/** A byte of the game's record in that store. */
	static int record(String name, int index) throws Exception
	{
		// Opened with createIfNecessary false, so a missing store throws instead of being created.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record[index];
	}

	private static Device device;

	/** Display.vibrate goes to the device: a stand-in records each duration. */
	static List<Integer> recordVibrations()
	{
		final List<Integer> durations = new Vector<Integer>();
		// The real device is kept in the static field so stopRecordingVibrations can put it back.
		final Device real = device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						durations.add((Integer) args[0]);
					// Each call is forwarded to the real device, so the game keeps working while
					// vibrate durations are recorded.
					return method.invoke(real, args);
				}));
		return durations;
	}

	static void stopRecordingVibrations()
	{
		DeviceFactory.setDevice(device);
	}
}
