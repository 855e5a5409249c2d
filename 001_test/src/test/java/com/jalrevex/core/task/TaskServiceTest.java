/*
 * Checks TaskService on the shared timer thread and logical clock. Each task records the timer
 * value it is called with, and each test polls until the expected runs appear or 20 seconds pass.
 * A once task must run once, and a schedule task must stop after its handler is cancelled.
 * Cancelling one task while another runs must leave a third task, due at the same time, in place.
 */
package com.jalrevex.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.task.timeEvent.TaskTimeInfo;
import com.jalrevex.core.timer.TimeUtils;
import com.jalrevex.core.timer.TimerMgr;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs this module's own copy of TaskService, the one test.TaskTest runs.
 */
public class TaskServiceTest
{
	/**
	 * Written by the tasks as they run and read by the polling test thread, hence a copy-on-write
	 * list.
	 */
	private final List<Long> times = new CopyOnWriteArrayList<>();
	private final Task task = (timer, status) -> times.add(timer);
	
	@BeforeAll
	static void startTimer()
	{
		// Starts the shared timer thread only if no earlier test class did, since a thread can be
		// started only once.
		if(TimerMgr.getTimerMgr().getState() == Thread.State.NEW)
			TimerMgr.getTimerMgr().start();
	}
	
	static long now()
	{
		return TimeUtils.getInstance().GetLogicalMillis();
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The 20-second limit ends a stuck wait, so the assertion after it reports the failure
		// instead of the test hanging.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}
	
	@Test
	void onceTaskRuns() throws InterruptedException
	{
		assertNotNull(TaskService.getInstance().registerOnceTimeTask(task, now() + 500));
		waitFor(() -> !times.isEmpty());
		assertEquals(1, times.size());
	}
	
	@Test
	void scheduleTaskRunsUntilItsHandlerIsCancelled() throws InterruptedException
	{
		long first = now() + 1000;
		TaskCallbackHandler handler = TaskService.getInstance().registerScheduleTask(task,
				new TaskTimeInfo(0, 0, TimeUtils.Second, 1, List.of(new TimerPair(first, 1))));
		try
		{
			waitFor(() -> !times.isEmpty());
			// Cancelled half a period after the first run, when its next timer is registered.
			waitFor(() -> now() > first + 500);
			handler.cancel();
			// Three periods past the first run give any run the cancel missed time to show up as a
			// second entry.
			waitFor(() -> now() > first + 3500);
			assertEquals(List.of(first), times);
		}
		finally
		{
			TaskService.getInstance().cancelTask(task);
		}
	}
	
	@Test
	void cancelTaskWhileATaskRunsKeepsTheOtherTasks() throws InterruptedException
	{
		CountDownLatch running = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		Task later = (timer, status) -> {};
		long at = now() + 500;
		// Due a minute later, so it is still registered when cancelTask removes it while the
		// blocking task runs.
		TaskService.getInstance().registerOnceTimeTask(later, at + 60000);
		TaskService.getInstance().registerOnceTimeTask((timer, status) -> {
			running.countDown();
			try
			{
				cancelled.await(1, TimeUnit.SECONDS);
			}
			catch(InterruptedException e)
			{
			}
		}, at);
		TaskService.getInstance().registerOnceTimeTask(task, at);
		assertTrue(running.await(20, TimeUnit.SECONDS));
		TaskService.getInstance().cancelTask(later);
		cancelled.countDown();
		waitFor(() -> !times.isEmpty());
		assertEquals(1, times.size());
	}
}
