import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. Paints through AppTHQsnoc.paintAll and passes raw key codes to
 * AppTHQsnoc.onKeyPressed / onKeyReleased, which map them themselves (keyToAction).
 */
public final class Renderer extends Canvas
{
	protected final void paint(Graphics g)
	{
		AppTHQsnoc.paintAll(g, getWidth(), getHeight());
	}

	protected final void keyPressed(int keyCode)
	{
		AppTHQsnoc.onKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		AppTHQsnoc.onKeyReleased(keyCode);
	}

	/**
	 * Requests a repaint. It does not wait for it (no serviceRepaints), because callers hold
	 * AppTHQsnoc.lock, which paintAll takes too.
	 */
	public final void refresh()
	{
		repaint();
	}
}
