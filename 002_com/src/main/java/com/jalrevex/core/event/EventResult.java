package com.jalrevex.core.event;

/**
 * A call made on an event, held until the event's flush hands it to the listeners.
 */
public class EventResult
{
	final Class<? extends IEvent> source;
	final Object[] args;
	
	EventResult(Class<? extends IEvent> source, Object[] args)
	{
		this.source = source;
		this.args = args;
	}
}
