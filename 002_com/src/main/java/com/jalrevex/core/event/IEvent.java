package com.jalrevex.core.event;

/**
 * Base of every event interface. An event created by EventManager holds each call until flush
 * hands it to the listeners of its type.
 */
public interface IEvent
{
	void flush(EventResult result);
}
