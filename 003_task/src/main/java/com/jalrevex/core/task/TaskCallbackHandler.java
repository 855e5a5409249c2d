/*
 * Remembers the timer pairs one registration added and the event class they were added under, so
 * cancel can remove each of those pairs from the TimerMgr singleton.
 */
package com.jalrevex.core.task;

import com.jalrevex.core.timer.TimerMgr;
import com.jalrevex.core.timer.event.ITimeEvent;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.List;

public class TaskCallbackHandler
{
    private Class<? extends ITimeEvent> source;
    private List<TimerPair> timerList;

    public TaskCallbackHandler(List<TimerPair> timerList, Class<? extends ITimeEvent> source)
    {
        this.source = source;
        this.timerList = timerList;
    }

    public void cancel()
    {
        for (TimerPair timer : timerList)
            TimerMgr.getTimerMgr().removeEventTimer(source, timer.timer, timer.status);
    }
}
