/*
 * Limits how many attempts may be made within a time window. registerAttempt spends one of
 * maxAttempts, and once throttleInterval milliseconds have passed since the last reset or the
 * attempts run out, the count and window start are reset and the call reports false. Separately,
 * schedule runs a task on a daemon Timer, first after one interval and then every interval.
 */
package com.renvetro.dna.util;

import java.util.Timer;
import java.util.TimerTask;

public class Throttle1 {
	
	private final long throttleInterval;
	private long lastReset = 0;
	private final int maxAttempts;
	private int attemptsLeft;
	private Timer timer;

	public Throttle1() {
		this(5000L, 3);
	}

	public Throttle1(long throttleInterval, int maxAttempts) {
		if (maxAttempts <= 0)
			throw new IllegalArgumentException("Must allow at least 1 attempt to resolve the throttle! " + 
					"maxAttempts (" + maxAttempts + ") mast be greater then 0");
		this.throttleInterval = throttleInterval;
		this.maxAttempts = maxAttempts;
		resetAttempts();
	}

	private boolean isExpired() {
		if ((System.currentTimeMillis() - lastReset < throttleInterval) && (attemptsLeft > 0))
			return false;
		else {
			resetAttempts();
			return true;
		}
	}

	public void schedule(Runnable runable) {
		if (timer == null)
			timer = new Timer(true);
		timer.schedule(new ThrottleTimerTask(runable), throttleInterval, throttleInterval);
	}

	/**
	 * With the defaults (3 attempts, 5000 ms), three quick calls return true, true, false, and the
	 * third also restarts the window with 3 attempts.
	 */
	public boolean registerAttempt() {
		if (attemptsLeft > 0)
			attemptsLeft--;
		return !isExpired();
	}

	private void resetAttempts() {
		attemptsLeft = maxAttempts;
		lastReset = System.currentTimeMillis();
	}

	public int getAttemptsLeft() {
		return attemptsLeft;
	}

	
	private class ThrottleTimerTask extends TimerTask {
		private final Runnable runable;

		public ThrottleTimerTask(Runnable runable) {
			this.runable = runable;
		}

		@Override
		public void run() {
			runable.run();
		}
	}

}
