package org.telegram.messenger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DispatchQueue {
	private final ExecutorService thread = Executors.newSingleThreadExecutor();

	void postRunnable(Runnable runnable) { thread.execute(runnable); }
}
