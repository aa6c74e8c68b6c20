import java.util.Random;

/**
 * Elapsed time is kept in public elapsedMillis and only changes when updateElapsed runs, directly
 * or through resume or pause.
 */
public final class Stopwatch {

    public int elapsedMillis;

    /**
     * State represents an idle timer, which will not tick
     */
    public static final int STATE_IDLE = 0;

    /**
     * State represents an active timer, which is ticking
     */
    public static final int STATE_RUNNING = 1;

    /**
     * State represents a paused timer, which is not ticking but was started in
     * the past.
     */
    public static final int STATE_PAUSED = 2;

    /**
     * Number of milliseconds at time of starting
     */
    private long startMillis;

    /**
     * Number of milliseconds at time of pause
     */
    private long pauseStartMillis;

    /**
     * Number of milliseconds that we've been paused for
     */
    private long pausedMillis;

    /**
     * State of the clock.
     */
    private int state = STATE_IDLE;

    // -------------------------------
    // parent clock
    // -------------------------------

    /**
     * If not null, this stopwatch reads its time from this other stopwatch
     * instead because it is a "child" of it.
     */
    private Stopwatch parentClock;

    // -------------------------------
    // static random
    // -------------------------------

    public static Random random = new Random();

    /** Creates a new stopwatch, optionally with a parent clock. */
    public Stopwatch(Stopwatch parentClock) {
	super();
	this.parentClock = parentClock;
    }

    /**
     * @return current system time millis
     */
    public static final long systemTimeMillis() {
	return System.currentTimeMillis();
    }

    /**
     * @return a random int
     */
    public static final int nextRandomInt() {
	return random.nextInt();
    }

    // -------------------------------
    // public api
    // -------------------------------

    /**
     * Starts or resumes the clock, letting it tick
     */
    public final void resume() {
	long curMillis = readClock();

	switch (state) {
	case STATE_IDLE:
	    startMillis = curMillis;
	    break;

	case STATE_PAUSED:
	    // Adds the length of the pause just ended. Started at 1000, paused at 1500 and resumed at
	    // 1800 gives 300, so at 2000 elapsed is 2000 - 1000 - 300 = 700.
	    pausedMillis += curMillis - pauseStartMillis;
	    break;

	case STATE_RUNNING://nothing to do
	default:// nothing to do
	}

	state = STATE_RUNNING;
	updateElapsed();
    }

    /**
     * Pauses the clock, stopping it from ticking
     */
    public final void pause() {
	// Elapsed is brought up to the pause moment before the state stops ticking.
	updateElapsed();
	// A second pause keeps the start of the first, so resume leaves out the whole pause.
	if (state != STATE_PAUSED)
	    pauseStartMillis = readClock();
	state = STATE_PAUSED;
    }

    /**
     * Resets the clock.
     */
    public final void reset() {
	elapsedMillis = 0;
	pauseStartMillis = 0;
	startMillis = 0;
	pausedMillis = 0;
	state = STATE_IDLE;
    }

    // --------------------------------------------
    // implementation helpers
    // --------------------------------------------

    /**
     * If we have begun running the clock, then {@link #elapsedMillis} will be
     * updated based on the current clock reading minus the start time, and
     * minus the paused time.
     */
    public final void updateElapsed() {

	if (state == STATE_RUNNING) {// only tick if we're running
	    long curMillis = readClock();
	    // The cast keeps the low 32 bits, so spans over Integer.MAX_VALUE ms, about 24.8 days,
	    // wrap.
	    elapsedMillis = (int) (curMillis - startMillis - pausedMillis);
	}
    }

    private final long readClock() {
	if (parentClock == null)
	    return systemTimeMillis();
	else
	    return parentClock.elapsedMillis;
    }

}
