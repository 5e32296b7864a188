package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
	/**
	 * One worker thread, so tasks run in the order they were handed in.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "WhisperLinkWorker");
		thread.setDaemon(true);
		return thread;
	});

	private ThreadUtils() {
	}

	public static void runInWorker(Runnable task) {
		worker.execute(task);
	}
}
