package com.jalrevex.core.event;

/**
 * Receives the calls made on events of the types it is registered for.
 */
public interface IEventListener
{
	void trigger(Class<? extends IEvent> source, Object... args);
}
