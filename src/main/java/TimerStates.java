/**
 * Holds four shared, mutable static status integers, each starting at zero until assigned.
 */
public final class TimerStates {

	public static int statusIdle;

	public static int statusRunning;
	public static int statusPaused;
	public static int statusStopped;

}
