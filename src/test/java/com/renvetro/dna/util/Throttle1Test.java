package com.renvetro.dna.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** registerAttempt is true (throttled) once the attempts of an interval are used up. */
class Throttle1Test {

	@Test
	void attemptsAreAllowedUntilUsedUpThenUntilTheIntervalEnds() throws Exception {
		Throttle1 t = new Throttle1(60000, 2);
		assertFalse(t.registerAttempt());
		assertFalse(t.registerAttempt());
		assertTrue(t.registerAttempt());
		assertTrue(t.registerAttempt());
		Throttle1 quick = new Throttle1(100, 1);
		Thread.sleep(150);
		assertFalse(quick.registerAttempt());
		assertTrue(quick.registerAttempt());
		Thread.sleep(150);
		assertFalse(quick.registerAttempt());
	}
}
