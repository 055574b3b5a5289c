/*
 * Makes daemon threads named from a prefix and a counter that starts at 1, e.g. prefix "hook"
 * gives hook-1, hook-2 and so on.
 */
package com.galroto.gerrit.workers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads "<threadName>-<n>", so that they can be told apart in thread dumps.
 */
public class NamedThreadsFactory implements ThreadFactory {

	private final String threadName;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadsFactory(String threadName) {
		this.threadName = threadName;
	}

	@Override
	public Thread newThread(Runnable r) {
		final Thread t = new Thread(r, threadName + "-" + count.incrementAndGet());
		// Daemon threads do not keep the JVM alive at shutdown.
		t.setDaemon(true);
		return t;
	}
}
