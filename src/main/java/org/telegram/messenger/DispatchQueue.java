/*
 * Runs posted tasks one at a time, in posting order, on one background thread.
 */
package org.telegram.messenger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DispatchQueue {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	void postRunnable(Runnable runnable) { executor.execute(runnable); }
}
