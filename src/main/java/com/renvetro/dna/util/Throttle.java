package com.renvetro.dna.util;

/**
 * This utility class allows for controlling frequency of specific operations.
 * <p/>
 * It can be used, for instance, to limit frequency of sending alerts or reconnect attempts.
 */
public class Throttle {
    /**
     * Defaults: 3 attempts, released 5 s after the last one.
     */
    private final static long DEFAULT_THROTTLE_INTERVAL = 5 * 1000;
    private final static int DEFAULT_MAX_ATTEMPTS = 3;

    private long throttleInterval;   // ms
    private long lastAttempt = 0;
    private int maxAttempts;
    private int attemptsLeft;


    /**
     * Creates throttle using default values for throttleInterval and maxAttempts
     */
    public Throttle() {
        this(DEFAULT_THROTTLE_INTERVAL, DEFAULT_MAX_ATTEMPTS);
    }

    public Throttle(long throttleInterval, int maxAttempts) {
        // At least one attempt must be allowed.
        if (maxAttempts <= 0)
            throw new IllegalArgumentException(
                    "Must allow at least 1 attempt to resolve the throttle! " +
                            "maxAttempts (" + maxAttempts + ") mast be greater then 0");

        this.throttleInterval = throttleInterval;
        this.maxAttempts = maxAttempts;

        resetAttempts();
    }


    /**
     * Returns throttled state. The operation is allowed while attempts are left. Once no attempts
     * are left, it is rejected until throttleInterval has passed since the last attempt, after
     * which the attempts are reset.
     *
     * @return true if the operation is throttled
     */
    public boolean isThrottled() {
        // With the defaults, three failed attempts within 5 s make this return true until 5 s
        // after the third. The next call then restores 3 attempts.
        if (attemptsLeft > 0) return false;

        if (System.currentTimeMillis() - lastAttempt < throttleInterval)
            // No more attempts left and not yet time to release
            return true;

        // Too long since an attempt on heavily throttled operation
        // Reset state and allow an attempt
        resetAttempts();
        return false;
    }

    /**
     * Registers that an attempt on throttled operation has been made.
     *
     * @param success Whether or not the attempt was successful.
     */
    public void registerAttempt(boolean success) {
        // Success restores the full count, and failures never drop below 0. Every call, whether it
        // succeeds or fails, restarts the interval.
        if (success)
            resetAttempts();
        else if (attemptsLeft > 0)
            attemptsLeft--;

        lastAttempt = System.currentTimeMillis();
    }

    /**
     * Resets the number of attempts left to maxAttempts
     */
    public void resetAttempts() {
        attemptsLeft = maxAttempts;
    }

    /**
     * Returns number of attempts left to execute throttled operation.
     *
     * @return Number of attempts or 0 if throttled.
     */
    public int getAttemptsLeft() {
        return attemptsLeft;
    }
}
