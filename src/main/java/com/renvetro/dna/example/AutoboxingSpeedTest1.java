package com.renvetro.dna.example;

/**
 * 
 * A test to measure the delay overhead of throwing exceptions
 * 
 * All throwing exceptions and catching them are wrapped. This is to ensure that
 * in the case when throwing exception is faster, that it's caused by the fact that exceptions
 * are cached and not by the fact that the methods not throwing exceptions are
 * inlined (we don't have -XX:-Inline in this case).
 */
public class AutoboxingSpeedTest1 {
	
	/**
	 * Created once at class load, so the fast path rethrows one instance and never builds a new
	 * stack trace. The null check below matters only if this field is cleared.
	 */
	private static Exception cachedException = new Exception();
	
	public static int noExceptionThrower() {
		return -1;
	}
	
	public static void slowExceptionThrower() throws Exception {
		throw new Exception();
	}
	
	public static void fastExceptionThrower() throws Exception {
		if (null == cachedException) {
			cachedException = new Exception("Static message");
		}
		throw cachedException;
	}
	
	public static int noExceptionThrowerWrap() {
		return noExceptionThrower();
	}
	
	public static void slowExceptionThrowerWrap() throws Exception {
		slowExceptionThrower();
	}
	
	public static void fastExceptionThrowerWrap() throws Exception {
		fastExceptionThrower();
	}
	
	public static void main(String[] args) {
		
		int N = 1000000;
		int totalCaught = 0;
		// Each figure is the wall-clock total for N = 1,000,000 calls, so 1000 ms means about 1
		// microsecond per call.
		long start = System.currentTimeMillis();
		for (int i = 0; i < N; i++) {
			try {
				slowExceptionThrowerWrap();
			} catch (Exception e) {
				totalCaught++;
			}
		}
		long end = System.currentTimeMillis();
		System.out.println("Slow exception total time: " + (end-start) + "ms");
		
		start = System.currentTimeMillis();
		for (int i = 0; i < N; i++) {
			try {
				fastExceptionThrowerWrap();
			} catch (Exception e) {
				totalCaught++;
			} 
		}
		end = System.currentTimeMillis();
		System.out.println("Fast exception total time: " + (end-start) + "ms");
		
		start = System.currentTimeMillis();
		for (int i = 0; i < N; i++) {
			// noExceptionThrower always returns -1, so this branch runs on every iteration, like
			// the catch blocks of the other loops.
			if (noExceptionThrowerWrap() < 0) {
				totalCaught++;
			} 
		}
		end = System.currentTimeMillis();
		System.out.println("No exception total time:   " + (end-start) + "ms");

	}
}
