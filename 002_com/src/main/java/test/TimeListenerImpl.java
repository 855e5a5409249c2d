package test;

import com.jalrevex.core.event.IEvent;
import com.jalrevex.core.timer.event.ITimeListener;

public class TimeListenerImpl implements ITimeListener 
{
	public void trigger(Class<? extends IEvent> event, Object...args) 
	{
		// Expects at least two arguments, the fired time first and the status second.
		System.out.println("TimeListenerImpl time :" + System.currentTimeMillis() + "  eventid timerID " + args[0] + " status " + args[1]);
	}
}
