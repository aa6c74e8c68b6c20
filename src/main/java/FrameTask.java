import java.util.TimerTask;

/** Drives one frame per run: ticks the frame counter, then repaints (the frame ticks the UI clock). */
public final class FrameTask extends TimerTask
{
	public final void run()
	{
		AppTHQsnoc.incrementTicks();
		AppTHQsnoc.canvas.refresh();
	}
}
