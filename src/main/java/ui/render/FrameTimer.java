package ui.render;

import java.util.Random;

/**
 * Timing utilities using random numbers and frame counters.
 *
 * Each counter is kept in a static field shared by all callers.
 */
public final class FrameTimer {

    // === Random ===
    public static Random random = new Random();

    // === Frame counter state ===
    static int tickCount = 0;
    static int frameCount = 0;

    /**
     * Return a random int in [0, interval).
     * Uses Math.abs to guard against negative modulo results.
     *
     * @param interval Exclusive upper bound
     * @return A random value between 0 (inclusive) and interval (exclusive)
     */
    public static int randomBelow(int interval) {
        // The remainder lies strictly between -interval and interval, so its absolute value falls
        // in [0, interval); for example, -7 % 5 = -2 gives 2. An interval of zero throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % interval);
    }

    /**
     * Increment the internal tick counter and return true every N-th call.
     *
     * @param interval How many ticks between true results
     * @return true on every interval-th call
     */
    public static boolean everyNthTick(int interval) {
        tickCount++;
        // Every caller shares this count, so callers using different intervals advance and reset
        // the same counter. Intervals of 1 or less return true every time.
        if (tickCount >= interval) {
            tickCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Increment the internal frame counter and return true every N-th call.
     * Identical to everyNthTick() but kept as a separate counter
     * so that timing is independent between the two.
     *
     * @param interval How many frames between true results
     * @return true on every interval-th call
     */
    public static boolean everyNthFrame(int interval) {
        frameCount++;
        if (frameCount >= interval) {
            frameCount = 0;
            return true;
        }
        return false;
    }
}
