package com.jalrevex.core.event;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of each event type and creates the events that reach them.
 */
public class EventManager
{
	private static final EventManager instance = new EventManager();
	
	private Map<Class<? extends IEvent>, CopyOnWriteArrayList<IEventListener>> listenerMap = new ConcurrentHashMap<>();
	
	public static EventManager getInstance()
	{
		return instance;
	}
	
	private EventManager()
	{
	}
	
	/**
	 * A listener registered again for the same type is still called once.
	 */
	public void registerListener(Class<? extends IEvent> source, IEventListener listener)
	{
		listenerMap.computeIfAbsent(source, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
	}
	
	/**
	 * Creates an event of the given interface. With immediate false, each call returns an
	 * EventResult holding the type and the arguments, and flush hands it to the listeners later;
	 * with immediate true the call reaches the listeners at once and returns null.
	 */
	public <T extends IEvent> T createEvent(Class<T> source, boolean immediate)
	{
		Object event = Proxy.newProxyInstance(source.getClassLoader(), new Class<?>[] { source }, (proxy, method, args) ->
		{
			if (method.getDeclaringClass() == IEvent.class)
			{
				EventResult result = (EventResult) args[0];
				fire(result.source, result.args);
				return null;
			}
			if (immediate)
			{
				fire(source, args);
				return null;
			}
			return new EventResult(source, args);
		});
		return source.cast(event);
	}
	
	private void fire(Class<? extends IEvent> source, Object[] args)
	{
		List<IEventListener> listeners = listenerMap.get(source);
		if (listeners == null)
			return;
		for (IEventListener listener : listeners)
			listener.trigger(source, args);
	}
}
