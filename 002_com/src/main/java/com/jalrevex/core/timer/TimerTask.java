/*
 * Splits one firing in two. The constructor calls the event's onTimer with the fired time and
 * status on the constructing thread. run then passes that result to flush on the executor and logs
 * any exception.
 */
package com.jalrevex.core.timer;

import com.jalrevex.core.event.EventResult;
import com.jalrevex.core.threadPool.task.Task;
import com.jalrevex.core.timer.event.ITimeEvent;

import org.slf4j.LoggerFactory;

public class TimerTask extends Task
{
	private ITimeEvent event;
	private EventResult result;
	
	public TimerTask(TimerInfo info)
	{
		event = info.eventInfo.getEvent();
		result = event.onTimer(info.targetTime,info.status);
	}
	
	@Override
	public void run()
	{
		try
		{
			event.flush(result);
		}
		catch(Exception e)
		{
			LoggerFactory.getLogger(TimerTask.class).error("TimerTask.Run exception ",e);
		}
	}

	public boolean isUrgency()
	{
		return false;
	}
	
	public Object getKey()
	{
		// Every timer task returns this same key.
		return "Timer.Trigger";
	}
	
}
