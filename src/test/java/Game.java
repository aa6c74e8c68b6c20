import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet started headless in MicroEmulator from the built classes and the JAD's properties.
 * MicroEmulator loads it in a class loader of its own, so its state is read by reflection.
 */
final class Game
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	final MIDlet midlet;
	final Class<?> type;

	private Game(MIDlet midlet)
	{
		this.midlet = midlet;
		this.type = midlet.getClass();
	}

	/** Starts the MIDlet with the JAD's properties, or with the given JAD. */
	static Game start(String jad) throws Exception
	{
		Headless.main(new String[] { "--propertiesjad", jad, "AppTHQsnoc" });
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	static Game start() throws Exception
	{
		return start("src/main/jad/AppTHQsnoc.jad");
	}

	Object get(String field) throws Exception
	{
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	int screen() throws Exception
	{
		return ((Integer) get("currentScreen")).intValue();
	}

	Object call(String method, Object... args) throws Exception
	{
		for (Method m : type.getDeclaredMethods())
		{
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : midlet, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Waits until the game shows the screen; false after ms. */
	boolean waitFor(int screen, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (screen() != screen)
		{
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** A key pressed and released on the game's canvas, a few frames apart. */
	void key(int code) throws Exception
	{
		Object canvas = get("canvas");
		invokeCanvas(canvas, "keyPressed", code);
		Thread.sleep(120);
		invokeCanvas(canvas, "keyReleased", code);
		Thread.sleep(120);
	}

	private static void invokeCanvas(Object canvas, String name, int code) throws Exception
	{
		Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(canvas, code);
	}

	/** The labels of the soft-key commands on the canvas. */
	Vector<String> commands() throws Exception
	{
		Vector<String> labels = new Vector<String>();
		for (Object c : commandList())
			labels.add(((Command) c).getLabel());
		return labels;
	}

	/** Fires the soft-key command with that label, as the phone's soft key does. */
	void command(String label) throws Exception
	{
		Displayable canvas = (Displayable) get("canvas");
		for (Object c : commandList())
		{
			if (((Command) c).getLabel().equals(label))
			{
				Method l = Displayable.class.getDeclaredMethod("getCommandListener");
				l.setAccessible(true);
				((CommandListener) l.invoke(canvas)).commandAction((Command) c, canvas);
				Thread.sleep(240);
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + commands());
	}

	private Vector<?> commandList() throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(get("canvas"));
	}

	void stop() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}
	/** A static field of another class of the game (PagedTextView, EffectManager...). */
	Object get(String cls, String field) throws Exception
	{
		Field f = type.getClassLoader().loadClass(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Calls a static method of another class of the game. */
	Object callIn(String cls, String method, Object... args) throws Exception
	{
		for (Method m : type.getClassLoader().loadClass(cls).getDeclaredMethods())
		{
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Started with the JAD, the first language chosen, at the main menu. */
	static Game menu(String jad) throws Exception
	{
		Game game = start(jad);
		if (!game.waitFor(3, 20000))
			throw new AssertionError("no language choice");
		game.key(FIRE);
		if (!game.waitFor(4, 20000))
			throw new AssertionError("no main menu");
		return game;
	}

	/** Started, the first mode chosen and its round running (screen 41). */
	static Game play(String jad) throws Exception
	{
		Game game = menu(jad);
		game.key(FIRE);
		game.key(FIRE);
		for (long end = System.currentTimeMillis() + 20000; game.screen() != 41; Thread.sleep(100))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no play screen, at " + game.screen());
			if (game.screen() == 35 || game.screen() == 40)
				game.key(FIRE);
		}
		return game;
	}

	/** Keys typed one after another, as raw key codes ('*' 42, '#' 35, digits 48-57). */
	void type(String keys) throws Exception
	{
		for (char c : keys.toCharArray())
			key(c);
	}

	int score() throws Exception
	{
		return ((Integer) get("score")).intValue();
	}

	/** The round's clock (the game clock); fields only, as repeated calls trip the class loader. */
	int roundTime() throws Exception
	{
		Object clock = get("gameClock");
		return clock.getClass().getField("elapsedMillis").getInt(clock);
	}

	/** The colour (0xRRGGBB) at (x, y) when the game paints its canvas into an image. */
	int pixel(int x, int y) throws Exception
	{
		javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) get("canvas");
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
		Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Starts the MIDlet with the JAD on record stores kept in files under user.home, as a phone keeps them. */
	static Game startKept(String jad) throws Exception
	{
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad, "AppTHQsnoc" });
		return new Game(MIDletBridge.getCurrentMIDlet());
	}

	/** Ends this MIDlet and starts a fresh one (a new class loader) on the same kept record stores. */
	Game restart(String jad) throws Exception
	{
		stop();
		return startKept(jad);
	}

	/** Deletes the kept record stores. */
	static void clearKept()
	{
		File[] suites = org.microemu.app.Config.getConfigPath().listFiles();
		for (int i = 0; suites != null && i < suites.length; i++)
			for (File store : suites[i].getName().startsWith("suite-") ? suites[i].listFiles() : new File[0])
				store.delete();
	}

	/** Sets a static field (a test's own setup). */
	void set(String field, Object value) throws Exception
	{
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The game's lock: a frame's update and paint and the key handlers run holding it. */
	Object lock() throws Exception
	{
		return get("lock");
	}
}
