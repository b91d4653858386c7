package com.mivorio.dev130378.app175220;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on every call, so that two
 * PendingIntents that differ only in their extras do not replace one another.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// The first call returns 1. The increment is atomic, so concurrent callers never get the
		// same code until the counter wraps past Integer.MAX_VALUE.
		return lastCode.incrementAndGet();
	}
}
