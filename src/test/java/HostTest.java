/*
 * Five tests each start their own game, drive it with keys, soft-key commands or host calls, and
 * check its state by reflection and its pixels by painting into an image. They cover a host pause
 * and resume, pause accounting in Stopwatch, the cheat codes enabled only by the cheats JAD, the
 * text-fit check and the font charset display. Each test stops its game before starting another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class HostTest
{
	private static final String JAD = "src/main/jad/AppTHQsnoc.jad";
	/**
	 * Same value as the play field background in EffectManager; a pixel of it in the footer area
	 * means the paused footer is drawn.
	 */
	private static final int FOOTER = 0x111111;

	@Test
	public void hostPauseStopsTheRoundAndResumeContinuesIt() throws Exception
	{
		Game game = Game.play(JAD);
		MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
		host.pauseApp();
		assertEquals("only Resume", Arrays.asList("Resume"), game.commands());
		assertEquals("Paused footer", FOOTER, game.pixel(64, 140));
		assertEquals("sound suspended", Boolean.TRUE, game.get("soundSuspended"));
		// Read before the wait and the FIRE key; an equal value afterwards shows neither time nor
		// a key moved the round clock.
		int stopped = game.roundTime();
		Thread.sleep(1000);
		game.key(Game.FIRE);
		assertEquals("the clock stands", stopped, game.roundTime());
		// A host start alone must not unpause; only the Resume command does.
		host.startApp();
		assertEquals("still paused after the host's start", Arrays.asList("Resume"), game.commands());
		game.command("Resume");
		assertEquals(Arrays.asList("Menu"), game.commands());
		assertEquals("sound back", Boolean.FALSE, game.get("soundSuspended"));
		Thread.sleep(500);
		int resumed = game.roundTime();
		// Example: stopped 3000 gives about 3500 after the 500 ms wait; anything from 4500 up
		// would mean the 1000 ms pause was counted.
		assertTrue("the round's time goes on from " + stopped + ": " + resumed, resumed > stopped && resumed < stopped + 1500);
		assertTrue("no footer", game.pixel(64, 140) != FOOTER);

		// the device slept: the poll thread is held up for over three seconds
		synchronized (game.get("threads"))
		{
			// Holding the monitor of the threads object blocks any game thread that synchronizes
			// on it.
			Thread.sleep(3500);
		}
		// Gives the released thread time to notice the gap and pause the round.
		Thread.sleep(300);
		assertEquals("paused after the sleep", Arrays.asList("Resume"), game.commands());
		assertEquals(41, game.screen());
		game.stop();
	}

	@Test
	public void aSecondPauseKeepsTheWholePauseOutOfTheTime()
	{
		// The round clock reads the ui clock, so the test sets ui times by hand.
		Stopwatch ui = new Stopwatch(null), round = new Stopwatch(ui);
		ui.elapsedMillis = 1000;
		round.resume();
		ui.elapsedMillis = 1500;
		round.pause();
		ui.elapsedMillis = 1800;
		round.pause();
		ui.elapsedMillis = 2000;
		round.resume();
		// 1500 - 1000 = 500; the time from 1500 to 2000 is left out even though pause is called
		// again at 1800.
		assertEquals("500 before the pause, none of the 500 in it", 500, round.elapsedMillis);
	}

	@Test
	public void cheatCodesWorkOnlyWithEnableCheats() throws Exception
	{
		Game game = Game.play("src/test/resources/cheats.jad");
		game.type("*5555"); // '5' is also fire: the shots land first
		Thread.sleep(2000);
		// Read after the shots have scored, so only the cheat's bonus is measured.
		int score = game.score();
		game.type("#");
		assertEquals("25000 more", score + 25000, game.score());
		game.type("*33305#");
		// "*333" followed by two digits picks the forced colour: 05 sets 5, and the rejected 12
		// leaves it at 5.
		assertEquals("next colour", (byte) 5, game.get("forcedColor"));
		game.type("*33312#");
		assertEquals("12 is no colour", (byte) 5, game.get("forcedColor"));
		game.type("*1111#");
		// Screen 9 follows the round end.
		assertTrue("the round ends", game.waitFor(9, 3000));
		game.stop();

		// The same codes with the shipped JAD must neither add score nor end the round.
		game = Game.play(JAD);
		game.type("*5555#");
		game.type("*1111#");
		assertTrue("no cheats in the shipped JAD", game.score() < 25000);
		assertEquals(41, game.screen());
		game.stop();
	}

	@Test
	public void textCheckShowsGreenOrTheFailingIdsAndClears() throws Exception
	{
		Game game = Game.menu(JAD);
		game.type("*787#");
		// An empty string means no id failed; null means no result is shown.
		assertEquals("every string fits", "", game.get("checkResult"));
		assertEquals("green", 0x00FF00, game.pixel(64, 10));
		game.type("*787#");
		assertNull("cleared", game.get("checkResult"));
		assertTrue("no green", game.pixel(64, 10) != 0x00FF00);

		byte[] font = ((byte[][]) game.get("fontData"))[0];
		font[1] += 10; // every glyph 10 px wider: many strings overflow their boxes
		game.type("*787#");
		// Restored right after the check, so later painting uses the real width.
		font[1] -= 10;
		String failed = (String) game.get("checkResult");
		// The failing entries take the form id:digit, joined by ", ", with at least two entries.
		assertTrue(failed, failed.matches("\\d+:\\d(, \\d+:\\d)+"));
		assertEquals("red", 0xFF0000, game.pixel(127, 70));
		game.stop();
	}

	@Test
	public void fontCharsetShowsAndHides() throws Exception
	{
		Game game = Game.menu(JAD);
		game.type("*368#");
		String chars = (String) game.get("statusText");
		// 339 - 33 + 1 = 307 characters.
		assertEquals("the font has 33..339", 307, chars.length());
		assertEquals("shown", 0x666666, game.pixel(127, 143));
		game.type("*368#");
		assertNull("hidden", game.get("statusText"));
		assertTrue("gone", game.pixel(127, 143) != 0x666666);
		// Toggling a third time rebuilds an equal string.
		game.type("*368#");
		assertEquals("shown again", chars, game.get("statusText"));
		game.stop();
	}
}
