/*
 * Creates threads named as NamedThreadsFactory does and then sets each new thread to the priority
 * given at construction.
 */
package com.galroto.gerrit.workers;

/**
 * Allows to create thread with custom priority.
 */
public class PrioritizedNamedThreadsFactory extends NamedThreadsFactory {

	private final int priority;
	
	public PrioritizedNamedThreadsFactory(String threadName, int priority) {
		super(threadName);
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable r) {
		final Thread t = super.newThread(r);
		// Thread.setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
		// MAX_PRIORITY.
		t.setPriority(priority);

		return t;
	}
}
