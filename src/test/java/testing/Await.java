package testing;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Waits for work of other threads, running what they post to the main looper meanwhile; the
 * looper clock moves on with the real one, so delayed messages come due.
 */
public final class Await {

    /**
     * Polls for up to 30 seconds, then fails with an AssertionError naming what was awaited.
     */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Moves the looper clock 20 ms and runs what came due; the sleep keeps it in step with
            // real time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) throws Exception {
        // Never fails; it only lets time pass, to show that something does not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
