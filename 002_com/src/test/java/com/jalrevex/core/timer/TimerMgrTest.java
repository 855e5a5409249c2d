/*
 * Drives the shared TimerMgr thread with deferred events and checks the exact calls each one
 * delivers. One recorder listener stores the event type, the fired time and the status, and each
 * test waits on the logical clock before comparing the whole list. Each test uses its own event
 * interface, since listeners and timers are kept by class on shared singletons. Tests that shift
 * the clock or leave timers behind undo that in finally. The cases cover repeating timers bounded
 * by open and close times, removal, the reset time, adding and replacing timers, and a logical
 * clock moved forward or back.
 */
package com.jalrevex.core.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.event.EventManager;
import com.jalrevex.core.event.IEvent;
import com.jalrevex.core.timer.event.EventTimeInfo;
import com.jalrevex.core.timer.event.ITimeEvent;
import com.jalrevex.core.timer.event.ITimeListener;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import test.ITestTimeEvent;

public class TimerMgrTest
{
	/**
	 * One marker interface per case keeps each test's listeners and timers apart on the shared
	 * managers.
	 */
	interface OneTimerRemovedEvent extends ITimeEvent {}
	interface AllTimersRemovedEvent extends ITimeEvent {}
	interface ResetEvent extends ITimeEvent {}
	interface AddedTimerEvent extends ITimeEvent {}
	interface PastEvent extends ITimeEvent {}
	interface ReplacedEvent extends ITimeEvent {}
	interface ClockEvent extends ITimeEvent {}
	interface ClockBackEvent extends ITimeEvent {}
	interface AfterClockBackEvent extends ITimeEvent {}
	
	private static final TimerMgr timerMgr = TimerMgr.getTimerMgr();
	
	private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
	/**
	 * Keeps the first two onTimer arguments, the fired time and the status, so calls compare
	 * against the lists built by call.
	 */
	private final ITimeListener recorder = (source, args) -> calls.add(List.of(source, args[0], args[1]));
	
	@BeforeAll
	static void startTimer()
	{
		if (timerMgr.getState() == Thread.State.NEW)
			timerMgr.start();
	}
	
	static long now()
	{
		return TimeUtils.getInstance().GetLogicalMillis();
	}
	
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}
	
	/**
	 * A deferred event with zero open time, close time, unit and period, which these tests use for
	 * timers that fire once at each listed time.
	 */
	static <T extends ITimeEvent> EventTimeInfo<T> onceInfo(Class<T> type, TimerPair... pairs)
	{
		return new EventTimeInfo<>(EventManager.getInstance().createEvent(type, false), 0, 0, 0, 0, List.of(pairs));
	}
	
	static List<Object> call(Class<? extends IEvent> type, long time, int status)
	{
		return List.of(type, time, status);
	}
	
	@Test
	void registerTimeEventTellsEachFiredTimeUntilTheCloseTime() throws InterruptedException
	{
		long first = now() + 1500;
		ITestTimeEvent event = EventManager.getInstance().createEvent(ITestTimeEvent.class, false);
		// The first timer lies three periods before the open time, so the first firing is at first.
		timerMgr.registerTimeEvent(ITestTimeEvent.class, new EventTimeInfo<>(event, first - 500, first + 2000,
				TimeUtils.Second, 1, List.of(new TimerPair(first - 3000, 5))), recorder);
		try
		{
			waitFor(() -> !calls.isEmpty());
			// The same timer given again in a new list keeps the one that runs.
			timerMgr.registerTimeEvent(ITestTimeEvent.class, new EventTimeInfo<>(event, first - 500, first + 2000,
					TimeUtils.Second, 1, List.of(new TimerPair(first - 3000, 5))), recorder);
			// Three calls are expected: first, first + 1000 and first + 2000; a run at first +
			// 3000 would fall after the close time of first + 2000.
			waitFor(() -> calls.size() >= 3);
			// Waits past first + 3000, when a fourth call would have come, so an extra call fails
			// the assertion.
			waitFor(() -> now() > first + 4000);
			assertEquals(List.of(call(ITestTimeEvent.class, first, 5), call(ITestTimeEvent.class, first + 1000, 5),
					call(ITestTimeEvent.class, first + 2000, 5)), calls);
		}
		finally
		{
			// Removed in finally so no ITestTimeEvent timer stays registered on the shared manager
			// after the test.
			timerMgr.removeTimeEvent(ITestTimeEvent.class);
		}
	}
	
	@Test
	void removedTimersDoNotFire() throws InterruptedException
	{
		long at = now() + 800;
		timerMgr.registerTimeEvent(OneTimerRemovedEvent.class, onceInfo(OneTimerRemovedEvent.class,
				new TimerPair(at, 1), new TimerPair(at + 200, 2)), recorder);
		timerMgr.registerTimeEvent(AllTimersRemovedEvent.class, onceInfo(AllTimersRemovedEvent.class,
				new TimerPair(at, 1), new TimerPair(at + 200, 2)), recorder);
		// Only the timer matching both time and status is removed, so the one at at + 200 still
		// fires; removeTimeEvent drops both of AllTimersRemovedEvent's timers.
		timerMgr.removeEventTimer(OneTimerRemovedEvent.class, at, 1);
		timerMgr.removeTimeEvent(AllTimersRemovedEvent.class);
		
		waitFor(() -> !calls.isEmpty());
		// Waits past both timer times, so a call that should have been removed would be caught.
		waitFor(() -> now() > at + 1200);
		assertEquals(List.of(call(OneTimerRemovedEvent.class, at + 200, 2)), calls);
	}
	
	@Test
	void timersEarlierThanTheResetTimeDoNotFire() throws InterruptedException
	{
		long at = now() + 800;
		// Timers earlier than at + 200 are expected to be skipped, so of the two only the one at
		// at + 400 fires.
		timerMgr.setResetTime(at + 200);
		try
		{
			timerMgr.registerTimeEvent(ResetEvent.class, onceInfo(ResetEvent.class,
					new TimerPair(at, 1), new TimerPair(at + 400, 2)), recorder);
			waitFor(() -> !calls.isEmpty());
			waitFor(() -> now() > at + 1200);
			assertEquals(List.of(call(ResetEvent.class, at + 400, 2)), calls);
		}
		finally
		{
			// Set back to 0 in finally so this test's reset time does not apply to later tests.
			timerMgr.setResetTime(0);
		}
	}
	
	@Test
	void addEventTimerAndRegisteringAgainChangeTheTimers() throws InterruptedException
	{
		long at = now() + 800;
		timerMgr.registerTimeEvent(AddedTimerEvent.class, onceInfo(AddedTimerEvent.class, new TimerPair(at, 1)), recorder);
		// With a null listener, the timer is added to the already registered event, and its
		// recorder receives both calls.
		assertTrue(timerMgr.addEventTimer(AddedTimerEvent.class, onceInfo(AddedTimerEvent.class, new TimerPair(at + 200, 2)), null));
		// A timer already a second in the past is refused with false.
		assertFalse(timerMgr.addEventTimer(PastEvent.class, onceInfo(PastEvent.class, new TimerPair(now() - 1000, 1)), recorder));
		// A changed timer list replaces the timers registered before.
		timerMgr.registerTimeEvent(ReplacedEvent.class, onceInfo(ReplacedEvent.class, new TimerPair(at, 1)), recorder);
		timerMgr.registerTimeEvent(ReplacedEvent.class, onceInfo(ReplacedEvent.class, new TimerPair(at + 400, 2)), recorder);
		
		// Expects both AddedTimerEvent timers but only the later ReplacedEvent timer.
		waitFor(() -> calls.size() >= 3);
		waitFor(() -> now() > at + 1400);
		assertEquals(List.of(call(AddedTimerEvent.class, at, 1), call(AddedTimerEvent.class, at + 200, 2),
				call(ReplacedEvent.class, at + 400, 2)), calls);
	}
	
	@Test
	void firesByTheLogicalClock() throws InterruptedException
	{
		// A timer a day ahead can fire within the wait only if the logical clock is moved forward.
		long at = now() + 24 * 3600 * 1000L;
		timerMgr.registerTimeEvent(ClockEvent.class, onceInfo(ClockEvent.class, new TimerPair(at, 1)), recorder);
		try
		{
			// The base is 500 ms before the timer, so it fires about half a second later by the
			// logical clock.
			timerMgr.SetBaseTime(at - 500);
			waitFor(() -> !calls.isEmpty());
			assertEquals(List.of(call(ClockEvent.class, at, 1)), calls);
		}
		finally
		{
			// The clock is cleared before the event is removed, so later tests run on system time.
			timerMgr.ClearBaseTime();
			timerMgr.removeTimeEvent(ClockEvent.class);
		}
	}
	
	@Test
	void firesAfterTheLogicalClockIsSetBackDuringAPass() throws InterruptedException
	{
		long ahead = now() + 24 * 3600 * 1000L;
		// An immediate event reaches its listener on the timer thread, so the clock goes back during the pass.
		timerMgr.registerTimeEvent(ClockBackEvent.class, new EventTimeInfo<>(EventManager.getInstance().createEvent(ClockBackEvent.class, true),
				0, 0, 0, 0, List.of(new TimerPair(ahead, 1))), (source, args) -> timerMgr.ClearBaseTime());
		try
		{
			timerMgr.SetBaseTime(ahead);
			// Waits until the clock is back, so the next timer is set against real time.
			waitFor(() -> now() < ahead);
			long at = now() + 200;
			timerMgr.registerTimeEvent(AfterClockBackEvent.class, onceInfo(AfterClockBackEvent.class, new TimerPair(at, 1)), recorder);
			waitFor(() -> !calls.isEmpty());
			// The new timer must still fire at its own time although the clock moved back a day
			// during a pass.
			assertEquals(List.of(call(AfterClockBackEvent.class, at, 1)), calls);
		}
		finally
		{
			timerMgr.ClearBaseTime();
			timerMgr.removeTimeEvent(ClockBackEvent.class);
		}
	}
}
