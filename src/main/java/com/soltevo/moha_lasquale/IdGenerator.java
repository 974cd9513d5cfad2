package com.soltevo.moha_lasquale;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
