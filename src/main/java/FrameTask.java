import java.util.TimerTask;

/** Drives one frame per run: ticks the UI clock and the frame counter, then repaints. */
public final class FrameTask extends TimerTask
{
	public final void run()
	{
		AppTHQsnoc.resetClock();
		AppTHQsnoc.incrementTicks();
		AppTHQsnoc.canvas2.refresh();
	}
}
