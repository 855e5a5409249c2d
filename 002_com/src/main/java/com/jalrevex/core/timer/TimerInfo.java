/*
 * Holds one scheduled firing of an event: its target time, its status and its index in the event's
 * timer list. TimerMgr reads and advances these fields directly.
 */
package com.jalrevex.core.timer;

import com.jalrevex.core.timer.event.EventTimeInfo;
import com.jalrevex.core.timer.event.ITimeEvent;

public class TimerInfo
{
	private static int id = 1;
	/**
	 * Takes the shared counter's current value; the constructor then advances the counter.
	 */
	int timerId = id;
	int index;
	long targetTime;
	int status;
	EventTimeInfo<? extends ITimeEvent> eventInfo;
	
	public TimerInfo(EventTimeInfo<? extends ITimeEvent> eventInfo , int index , long targetTime , int status)
	{
		id++;
		this.index = index;
		this.targetTime = targetTime;
		this.status = status;
		this.eventInfo = eventInfo;
	}
}
