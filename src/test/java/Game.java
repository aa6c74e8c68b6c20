import java.lang.invoke.MethodHandles;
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
				return invoke(m, java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : midlet, args);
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
		Object canvas = get("canvas2");
		invokeCanvas(canvas, "keyPressed", code);
		Thread.sleep(120);
		invokeCanvas(canvas, "keyReleased", code);
		Thread.sleep(120);
	}

	private static void invokeCanvas(Object canvas, String name, int code) throws Exception
	{
		Method m = canvas.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		invoke(m, canvas, code);
	}

	/**
	 * Calls through a method handle: after 15 calls Method.invoke switches to a generated accessor
	 * class, which the emulator's MIDlet class loader fails to load (IllegalAccessError).
	 */
	private static Object invoke(Method m, Object target, Object... args) throws Exception
	{
		try
		{
			java.lang.invoke.MethodHandle h = MethodHandles.lookup().unreflect(m);
			return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
		}
		catch (Exception | Error e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new Exception(t);
		}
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
		Displayable canvas = (Displayable) get("canvas2");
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
		return (Vector<?>) m.invoke(get("canvas2"));
	}

	void stop() throws Exception
	{
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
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
