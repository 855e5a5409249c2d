/*
 * Checks that OrderedThreadPoolExecutor keeps tasks of one key apart. Twenty tasks share a key on
 * a four-thread pool, and each records its number and flags any overlap. The test expects the
 * numbers 0 to 19 in order and no overlap.
 */
package com.jalrevex.core.threadPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.threadPool.task.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

public class OrderedThreadPoolExecutorTest
{
	@Test
	void tasksOfOneKeyRunInSubmissionOrderWithoutOverlap() throws InterruptedException
	{
		// Four threads, so only the key keeps the tasks apart.
		OrderedThreadPoolExecutor executor = new OrderedThreadPoolExecutor(4, 4, 1, TimeUnit.MINUTES, "Test.Executor");
		List<Integer> order = new CopyOnWriteArrayList<>();
		AtomicInteger running = new AtomicInteger();
		AtomicBoolean overlapped = new AtomicBoolean();
		for (int i = 0; i < 20; i++)
		{
			int number = i;
			executor.execute(new Task()
			{
				@Override
				public Object getKey()
				{
					return "Test.Key";
				}
				
				@Override
				public void run()
				{
					// running counts the tasks inside run at one moment; a second task entering
					// while another parks would push it above 1.
					if (running.incrementAndGet() > 1)
						overlapped.set(true);
					LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
					order.add(number);
					running.decrementAndGet();
					// A task that throws must not stall the ones behind it.
					if (number == 5)
						throw new IllegalStateException("task 5 fails");
				}
			});
		}
		// runQueue keeps its worker busy until the key's queue is empty, so termination waits for
		// all twenty tasks. That includes those after task 5, whose exception runQueue logs and
		// passes over.
		executor.shutdown();
		
		assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
		assertEquals(IntStream.range(0, 20).boxed().collect(Collectors.toList()), order);
		assertFalse(overlapped.get());
	}
}
