package test;

import com.jalrevex.core.event.IEvent;
import com.jalrevex.core.timer.event.ITimeListener;

public class TimeListenerImpl implements ITimeListener 
{
	public void trigger(Class<? extends IEvent> event, Object...argc) 
	{
		// Expects at least two arguments, the timer id first and the status second.
		System.out.println("TimeListenerImpl time :" + System.currentTimeMillis() + "  eventid timerID " + argc[0] + " status " + argc[1]);
	}
}
