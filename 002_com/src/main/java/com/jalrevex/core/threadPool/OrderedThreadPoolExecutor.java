package com.jalrevex.core.threadPool;

import com.jalrevex.core.threadPool.task.Task;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pool that runs the tasks of one key one at a time, in the order they were submitted,
 * while tasks of different keys may run side by side.
 */
public class OrderedThreadPoolExecutor extends ThreadPoolExecutor
{
	private static final Logger logger = LoggerFactory.getLogger(OrderedThreadPoolExecutor.class);
	
	// Tasks waiting per key; the head of each queue is the one running.
	private Map<Object, Queue<Task>> keyQueues = new HashMap<>();
	
	public OrderedThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, String name)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<>());
		AtomicInteger threadCount = new AtomicInteger();
		setThreadFactory(runnable -> new Thread(runnable, name + "-" + threadCount.incrementAndGet()));
	}
	
	public void execute(Task task)
	{
		Object key = task.getKey();
		synchronized (keyQueues)
		{
			Queue<Task> queue = keyQueues.computeIfAbsent(key, k -> new ArrayDeque<>());
			queue.add(task);
			// A key with a task already running picks this one up when that ends.
			if (queue.size() > 1)
				return;
		}
		super.execute(() -> runQueue(key));
	}
	
	private void runQueue(Object key)
	{
		Task task;
		synchronized (keyQueues)
		{
			task = keyQueues.get(key).peek();
		}
		while (task != null)
		{
			try
			{
				task.run();
			}
			catch (RuntimeException e)
			{
				logger.error("OrderedThreadPoolExecutor task of key {} exception ", key, e);
			}
			synchronized (keyQueues)
			{
				Queue<Task> queue = keyQueues.get(key);
				queue.poll();
				task = queue.peek();
				if (task == null)
					keyQueues.remove(key);
			}
		}
	}
}
