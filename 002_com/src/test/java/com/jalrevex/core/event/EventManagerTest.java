/*
 * Checks that a deferred event built by EventManager holds a call until flush, then reaches only
 * the listeners of its own type, once each.
 */
package com.jalrevex.core.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.timer.event.ITimeEvent;
import com.jalrevex.core.timer.event.ITimeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class EventManagerTest
{
	interface SampleEvent extends ITimeEvent
	{
	}
	
	interface OtherEvent extends ITimeEvent
	{
	}
	
	@Test
	void onTimerReachesTheListenersOfItsTypeAtFlush()
	{
		List<List<Object>> calls = new CopyOnWriteArrayList<>();
		List<List<Object>> otherCalls = new CopyOnWriteArrayList<>();
		ITimeListener listener = (source, args) -> calls.add(List.of(source, args[0], args[1]));
		EventManager manager = EventManager.getInstance();
		manager.registerListener(SampleEvent.class, listener);
		// Registered twice, as TimerMgr does after removeTimeEvent: still called once.
		manager.registerListener(SampleEvent.class, listener);
		manager.registerListener(OtherEvent.class, (source, args) -> otherCalls.add(List.of(source)));
		
		SampleEvent event = manager.createEvent(SampleEvent.class, false);
		// With immediate false, onTimer returns an EventResult holding SampleEvent and the
		// arguments 1234 and 7 instead of calling any listener.
		EventResult result = event.onTimer(1234L, 7);
		assertTrue(calls.isEmpty());
		
		event.flush(result);
		assertEquals(List.of(List.of(SampleEvent.class, 1234L, 7)), calls);
		// OtherEvent's listener stays silent because fire looks listeners up by the type stored in
		// the result.
		assertTrue(otherCalls.isEmpty());
	}
}
