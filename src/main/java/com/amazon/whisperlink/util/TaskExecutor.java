package com.amazon.whisperlink.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of named worker threads. initialize starts the pool, shutDown ends it, and initialize may
 * be called again afterwards.
 */
public class TaskExecutor {
	private static final String TAG = "TaskExecutor";
	private final String name;
	private final AtomicInteger threadCount = new AtomicInteger();
	private ThreadPoolExecutor executor;

	/**
	 * A unit of work for a TaskExecutor.
	 */
	public static abstract class Task implements Runnable {
		@Override
		public void run() {
			doRun();
		}

		protected abstract void doRun();
	}

	public TaskExecutor(String name) {
		this.name = name;
	}

	public synchronized void initialize(int threads) {
		if (executor != null && !executor.isShutdown()) {
			return;
		}
		executor = new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), runnable -> {
					Thread thread = new Thread(runnable, name + "-" + threadCount.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				});
	}

	public synchronized void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * Drops the tasks still waiting, then queues this one.
	 */
	public synchronized void clearQueueAndExecute(Runnable task) {
		executor.getQueue().clear();
		executor.execute(task);
	}

	/**
	 * Lets running and queued tasks finish for msBeforeForce, then interrupts them and waits up
	 * to msTotal in all.
	 */
	public void shutDown(long msBeforeForce, long msTotal) {
		ThreadPoolExecutor pool;
		synchronized (this) {
			pool = executor;
		}
		if (pool == null) {
			return;
		}
		pool.shutdown();
		try {
			if (!pool.awaitTermination(msBeforeForce, TimeUnit.MILLISECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(Math.max(0, msTotal - msBeforeForce), TimeUnit.MILLISECONDS)) {
					Log.warning(TAG, name + " did not stop in " + msTotal + " ms");
				}
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
