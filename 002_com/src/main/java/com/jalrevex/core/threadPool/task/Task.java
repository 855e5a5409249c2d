package com.jalrevex.core.threadPool.task;

/**
 * A task for OrderedThreadPoolExecutor. Tasks with equal keys run one at a time, in the order
 * they were submitted.
 */
public abstract class Task implements Runnable
{
	public abstract Object getKey();
}
