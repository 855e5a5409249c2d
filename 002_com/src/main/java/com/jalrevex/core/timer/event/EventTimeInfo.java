/*
 * Holds one scheduled timer event: the event, an open and close window, a period type and count,
 * and an ordered list of fire-time and status pairs. compare orders two schedules by open time,
 * then close time, then period type, then period count, then the timers one position at a time.
 * checkType instead returns a code saying what changed. The copy constructor can turn a periodic
 * schedule into a one-off by moving each timer forward into the window with TimeUtils.getNextTime.
 * For a one-off source it first removes expired timers from the source's own list.
 */
package com.jalrevex.core.timer.event;

import com.jalrevex.core.timer.TimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTimeInfo<T extends ITimeEvent>
{
    private Logger logger = LoggerFactory.getLogger(EventTimeInfo.class);

    private T event;
    /**
     * A close time of 0 means the schedule has no end.
     */
    private long openTime;
    private long closeTime;
    /**
     * A period type of 0 marks a one-off schedule; the copy constructor sets it when changeToOnce
     * is true.
     */
    private int periodType;
    private int periodCount;
    private List<TimerPair> timerList;

    public int compare(EventTimeInfo<? extends ITimeEvent> timeEvent)
    {
        // equals is not overridden in this class, so both checks test identity; only the same
        // instance returns 0 here.
        if (this.equals(timeEvent) || this == timeEvent) { return 0; }

        if (openTime != timeEvent.openTime) { return Long.compare(openTime, timeEvent.openTime); }

        if (closeTime != timeEvent.closeTime) { return Long.compare(closeTime, timeEvent.closeTime); }

        // Plain int subtraction gives the sign; equal fields fall through to the next key.
        if (periodType != timeEvent.periodType) { return periodType - timeEvent.periodType; }

        if (periodCount != timeEvent.periodCount) { return periodCount - timeEvent.periodCount; }

        if (timerList.size() != timeEvent.timerList.size()) { return timerList.size() - timeEvent.timerList.size(); }

        for (int i = 0; i < timerList.size(); i++)
        {
            // Pairs are compared by position, timer first and then status, e.g. [(100,1)] against
            // [(100,2)] returns -1.
            if (timerList.get(i).timer != timeEvent.timerList.get(i).timer) { return Long.compare(timerList.get(i).timer, timeEvent.getTimerList().get(i).timer); }
            else if (timerList.get(i).status != timeEvent.timerList.get(i).status) { return timerList.get(i).status - timeEvent.getTimerList().get(i).status; }
        }

        return 0;
    }

    public EventTimeInfo(EventTimeInfo<T> timeEvent, boolean changeToOnce)
    {
        timerList = new ArrayList<>();

        if (timeEvent.periodType == 0)
        {
            long logicalTime = GetLogicalMillis();
            Iterator<TimerPair> it = timeEvent.timerList.iterator();
            while (it.hasNext()){
                TimerPair pair = it.next();
                // 回传过来的once存在过期定位事件
                if (pair.timer < logicalTime)
                {
                    // Removes the expired pair from the source's list, so the caller's schedule
                    // shrinks too.
                    it.remove();
                }
            }
            if (timeEvent.timerList.isEmpty())
            {
                // Returning here leaves event null, the times at 0 and timerList empty.
                return;
            }
        }

        event = timeEvent.event;
        openTime = timeEvent.openTime;
        closeTime = timeEvent.closeTime;

        if (changeToOnce)
        {
            periodType = 0;
            periodCount = 0;
        }
        else
        {
            periodCount = timeEvent.periodCount;
            periodType = timeEvent.periodType;
        }

        if (timeEvent.timerList != null)
        {
            if (changeToOnce)
            {
                for (TimerPair pair : timeEvent.timerList)
                {
                    TimerPair tmp = new TimerPair(pair.timer, pair.status);

                    // Uses the source's period, because this instance's period may already be
                    // reset to 0. For example, timer 100, open 250 and a step of 100 go 100 → 200
                    // → 300.
                    while (tmp.timer < openTime)
                    {
                        tmp.timer = TimeUtils.getInstance().getNextTime(tmp.timer, timeEvent.periodCount, timeEvent.periodType);
                    }

                    if (closeTime == 0L || tmp.timer <= closeTime)
                    {
                        timerList.add(tmp);
                    }
                }
            }
            else
            {
                // The same TimerPair objects are shared with the source, so changing one changes
                // both.
                timerList.addAll(timeEvent.timerList);
            }
        }
        else
        {
            timerList.clear();
        }
    }

    public EventTimeInfo(T event, long openTime, long closeTime, int periodType, int periodCount,
            List<TimerPair> timerList)
    {
        // A fresh list is used, so later changes to the caller's list don't reach this one, but
        // the pairs are shared.
        this.timerList = new ArrayList<TimerPair>();
        this.event = event;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.periodType = periodType;
        this.periodCount = periodCount;
        if (timerList != null)
        {
            this.timerList.addAll(timerList);
        }
        else
        {
            this.timerList.clear();
        }
    }

    public ITimeEvent getEvent()
    {
        return event;
    }

    public long getOpenTime()
    {
        return openTime;
    }

    public long getCloseTime()
    {
        return closeTime;
    }

    public int getPeriodType()
    {
        return periodType;
    }

    public int getPeriodCount()
    {
        return periodCount;
    }

    public List<TimerPair> getTimerList()
    {
        // Returns the live list; changes to it affect compare and checkType.
        return timerList;
    }

    public void addTimerEnd(TimerPair timer)
    {
        this.timerList.add(timer);
    }

    public void setOpenTime(long openTime)
    {
        this.openTime = openTime;
    }

    public void setCloseTime(long closeTime)
    {
        this.closeTime = closeTime;
    }

    /**
     * 检查类型，返回需要修改的类型
     */
    public int checkType(EventTimeInfo<T> timeEvent)
    {
        if (this.equals(timeEvent) || this == timeEvent) { return 0; }

        // Returns 4 for an open time change and 8 for a period change. Otherwise it sums 1 for a
        // close time change and 2 for timer changes.
        if (openTime != timeEvent.openTime) { return 4; }
        if (periodType != timeEvent.periodType) { return 8; }
        if (periodCount != timeEvent.periodCount) { return 8; }

        int result = 0;

        if (closeTime != timeEvent.closeTime) { result += 1; }
        if (timerList.size() != timeEvent.timerList.size()) { result += 2; }
        else
        {
            for (int i = 0; i < timerList.size(); i++)
            {
                // Compares references, not values, and adds 2 for each differing position. For
                // example, a new close time with two replaced pairs gives 1+2+2 = 5.
                if (timerList.get(i) != timeEvent.timerList.get(i))
                {
                    result += 2;
                }
            }
        }

        return result;
    }

    /**
     * Reads TimeUtils' logical clock; the copy constructor uses it to prune one-off timers that
     * are already past.
     */
    private long GetLogicalMillis()
    {
        return TimeUtils.getInstance().GetLogicalMillis();
    }
}
