/*
 * Schedules periodic time events and fires them from its own thread. Each registered event class
 * maps to its entries in eventTimerMap. The same TimerInfo objects sit in allTimerLists, which is
 * kept sorted by target time. The run loop takes due entries from the head under the list's lock
 * and builds a TimerTask for each. It then moves each entry to its next period or drops it,
 * re-sorts the list, and hands the tasks to the executor. All timing reads the TimeUtils logical
 * clock.
 */
package com.jalrevex.core.timer;

import com.jalrevex.core.event.EventManager;
import com.jalrevex.core.threadPool.OrderedThreadPoolExecutor;
import com.jalrevex.core.timer.event.EventTimeInfo;
import com.jalrevex.core.timer.event.ITimeEvent;
import com.jalrevex.core.timer.event.ITimeListener;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerMgr extends Thread
{
	public final static int Month = 1;
	public final static int Week = 2;
	public final static int Day = 3;
	private static final int THREAD_LOOP_INTERVAL = 10;
	
	private static final Logger logger = LoggerFactory.getLogger(TimerMgr.class);
	
	//排序插入，优先级队列
	private List<TimerInfo> allTimerLists = Collections.synchronizedList(new ArrayList<>());
	//已经注册的活动事件列表
	private class LocalEventTimerInfo
	{
		EventTimeInfo eventInfo;
		/**
		 * Shares its objects with allTimerLists, so targetTime changes made in run show here too.
		 */
		List<TimerInfo> timerLists;
	}
	
	private Map<Class<? extends ITimeEvent> , LocalEventTimerInfo> eventTimerMap = new ConcurrentHashMap<>();
	
	private Comparator<TimerInfo> comparator = new ComparatorTimeInfo();
	
	private static final TimerMgr timerMgr = new TimerMgr();
	
	/**
	 * Receives the TimerTasks built in run, so flush calls happen off the timer thread.
	 */
	private OrderedThreadPoolExecutor executor = new OrderedThreadPoolExecutor(1, 5, 5, TimeUnit.MINUTES, "TimeMgr.Executor");
	
	/**
	 * Due entries whose target is before this value build no TimerTask but are still rescheduled.
	 */
	private long resetTime;

	public static TimerMgr getTimerMgr()
	{
		return timerMgr;
	}
	
	
	public void setResetTime(long resetTime)
	{
		this.resetTime = resetTime;
	}
	
	/**
	 * For a new class, this builds entries from the pair list. For a known class, checkType
	 * decides: 0 ignores the call and a result above 3 replaces the registration. Otherwise bit
	 * 0x1 updates the close time and bit 0x2 reconciles the timer list. Every path ends by
	 * re-sorting allTimerLists.
	 */
	private void registerTimeEventImpl(Class<? extends ITimeEvent> source , EventTimeInfo<?> timeInfo)
	{
		LocalEventTimerInfo localInfo = eventTimerMap.get(source);
		if(localInfo == null)
		{
			List<TimerPair> timerList = timeInfo.getTimerList();
			List<TimerInfo> tmpList = new ArrayList<TimerInfo>();
			for(int i = 0 ; i < timerList.size() ; i++)
			{
				//算出一个开服后的时间
				long timer = timerList.get(i).timer;
				// Rolls each start forward by whole periods until it is not before the open time.
				// A daily 10:00 set three days before opening becomes the first 10:00 on or after
				// opening.
				while( timer < timeInfo.getOpenTime() )
					timer = TimeUtils.getInstance().getNextTime(timer, timeInfo.getPeriodCount(), timeInfo.getPeriodType());
				TimerInfo info = new TimerInfo(timeInfo , i , timer , timerList.get(i).status);
				synchronized (allTimerLists)
				{
					allTimerLists.add(info);
				}
				tmpList.add(info);
			}
			
			localInfo = new LocalEventTimerInfo();
			localInfo.eventInfo = timeInfo;
			localInfo.timerLists = tmpList;
			eventTimerMap.put(source, localInfo);
		}
		else
		{
			int result = localInfo.eventInfo.checkType(timeInfo);
			logger.debug("registerTimeEventImpl check timeinfo result {}" , result);
			if(result == 0)
			{
				//和注册的类型一样
				logger.debug("registerTimeEventImpl found same time already exist then igored renturn");
			}
			else if(result > 3)
			{
				//无法修改事件类型，删除原事件
				removeTimeEvent(source);
				// removeTimeEvent has already dropped the map entry, so this call takes the
				// new-class branch.
				registerTimeEventImpl(source , timeInfo);
			}
			else
			{
				if((result & 0x1) == 0x1 )
				{
					localInfo.eventInfo.setCloseTime(timeInfo.getCloseTime());
				}

				if((result & 0x2) == 0x2)
				{
					int index = localInfo.timerLists.size();
					//周期一样，时间列表变化了,判断时间是否存在，不存在删除，存在添加
					List<TimerPair> newTimerList = timeInfo.getTimerList();
					// i advances only on a match. A removal shifts later entries down, so the same
					// i is read again while index shrinks.
					for(int i = 0 ; i < index ; )
					{
						TimerInfo timer = localInfo.timerLists.get(i);
						// A running timer has moved on by whole periods, so it matches as in removeEventTimer.
						TimerPair same = null;
						for(TimerPair pair : newTimerList)
						{
							if(pair.status == timer.status && TimeUtils.getInstance().isSameTime(pair.timer, timer.targetTime, timeInfo.getPeriodCount(), timeInfo.getPeriodType()))
								same = pair;
						}
						if(same != null)
						{
							// Takes the matched pair out of the list returned by getTimerList, so
							// the pairs left afterwards are the ones added below.
							newTimerList.remove(same);
							i++;
						}
						else
						{
							//新事件列表不包含此旧定时时间，移除此旧定时器
							getTimerMgr().removeEventTimer(source, timer.targetTime , timer.status);
							localInfo.timerLists.remove(timer);
							index--;
							if(index <= 0)
								break;
						}
					}
					
					//再添加新定时列表
					List<TimerInfo> tmpList = new ArrayList<TimerInfo>();
					for(int i = 0 ; i < newTimerList.size() ; i++)
					{
						// New entries are numbered after the kept ones and use the pair time as
						// given, with no open-time roll-forward.
						TimerInfo info = new TimerInfo(timeInfo , index + i , newTimerList.get(i).timer , newTimerList.get(i).status);
						synchronized (allTimerLists)
						{
							allTimerLists.add(info);
						}
						tmpList.add(info);
					}
					localInfo.timerLists.addAll(tmpList);
				}
			}
		}
		
		synchronized (allTimerLists)
		{
			Collections.sort(allTimerLists, comparator);
		}
	}
	
	/**
	 * The listener is registered with EventManager under the event class before any timer is
	 * scheduled; a null listener skips this step.
	 */
	public void registerTimeEvent(Class<? extends ITimeEvent> source , EventTimeInfo<?> timeInfo , ITimeListener listener)
	{
		if(listener != null)
			EventManager.getInstance().registerListener(source, listener);
		
		registerTimeEventImpl(source, timeInfo);
	}

	public boolean addEventTimer(Class<? extends ITimeEvent> source , EventTimeInfo<?> timeInfo , ITimeListener listener)
	{
		EventTimeInfo<?> tmpInfo = new EventTimeInfo<>(timeInfo, true);
		// If the copy's timer list is empty, the method returns false and registers nothing.
		if(tmpInfo.getTimerList().isEmpty())
		{
			logger.debug("addEventTimer timerList is adjusted to empty because of error time, source {}" , source);
			return false;
		}

		LocalEventTimerInfo localInfo = eventTimerMap.get(source);
		if(localInfo != null)
		{
			for(TimerPair timer : tmpInfo.getTimerList())
			{
				boolean exist = false;
				for(TimerInfo oldTimer : localInfo.timerLists)
				{
					// Matches duplicates by exact time and status, not by whole periods as
					// removeEventTimer does.
					if(timer.timer == oldTimer.targetTime && timer.status == oldTimer.status)
					{
						exist = true;
						break;
					}
				}
				
				if(!exist)
				{
					localInfo.eventInfo.addTimerEnd(timer);
					int index = 0;
					if(!localInfo.timerLists.isEmpty())
						index = localInfo.timerLists.get(localInfo.timerLists.size()-1).index+1;
					
					TimerInfo info = new TimerInfo(localInfo.eventInfo, index, timer.timer, timer.status);
					localInfo.timerLists.add(info);
					synchronized (allTimerLists)
					{
						allTimerLists.add(info);
					}
				}
			}
			
			synchronized (allTimerLists)
			{
				Collections.sort(allTimerLists, comparator);
			}
			
			logger.debug("TimerMgr.addEventTimer found event {} already exist then addtoList" , source);
		}
		else
		{
			registerTimeEvent(source, tmpInfo , listener);
			logger.debug("TimerMgr.addEventTimer register event {} success" , source);
		}
		
		return true;
	}
	
	/**
	 * Removes the first entry of the class with the same status whose target lies a whole number
	 * of periods from timer, since a running entry has moved past its first time. info is reset
	 * after each miss, so it is non-null only on a match. The match then leaves allTimerLists by
	 * reference, because TimerInfo keeps Object equality.
	 */
	public void removeEventTimer(Class<? extends ITimeEvent> source , long timer , int status)
	{
		logger.debug("removeEventTimer source {} timer {} status {}" , source ,  TimeUtils.getInstance().getTimeString(timer) , status);
		LocalEventTimerInfo localInfo = eventTimerMap.get(source);
		if(localInfo != null)
		{
			TimerInfo info = null;
			Iterator<TimerInfo> iter = localInfo.timerLists.iterator();
			while(iter.hasNext())
			{
				info = iter.next();
				//对比时间要有一定的模糊性
				if(TimeUtils.getInstance().isSameTime(info.targetTime, timer, info.eventInfo.getPeriodCount(), info.eventInfo.getPeriodType()) && info.status == status)
				{
					iter.remove();
					break;
				}
				info = null;
			}
			
			if(info != null)
			{
				synchronized (allTimerLists)
				{
					for(Iterator<TimerInfo> iterTarget = allTimerLists.iterator() ; iterTarget.hasNext() ; )
					{
						TimerInfo targetInfo = iterTarget.next();
						if(info.equals(targetInfo))
							iterTarget.remove();
					}
				}
			}
		}
		
	}
	
	public void removeTimeEvent(Class<? extends ITimeEvent> event)
	{
		LocalEventTimerInfo localInfo = eventTimerMap.get(event);
		if(localInfo == null)
			return;
		
		// The map entry goes first, so the class reads as unregistered before its entries leave
		// allTimerLists.
		eventTimerMap.remove(event);
		
		for(TimerInfo info : localInfo.timerLists)
		{
			synchronized (allTimerLists)
			{
				if(allTimerLists.contains(info))
				{
					logger.debug("removeTimeEvent event {} timer {} status {}",event,TimeUtils.getInstance().getTimeString(info.targetTime),info.status);
					allTimerLists.remove(info);
				}
			}
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			long curTime = GetLogicalMillis();
			List<TimerInfo> tempAddTimeInfo = new ArrayList<TimerInfo>();
			List<TimerTask> dstLists = new ArrayList<TimerTask>();
			
			synchronized(allTimerLists)
			{
				for(Iterator<TimerInfo> iterator = allTimerLists.iterator() ; iterator.hasNext();)
				{
					TimerInfo info = iterator.next();
					//时间判断
					if(info.targetTime > curTime)
						break;
					
					//重置时间
					// The task is built before targetTime moves on, so onTimer gets the fired time.
					if(info.targetTime >= resetTime)
						dstLists.add(new TimerTask(info));
					// Every due entry leaves the list; only entries that get a next time are added
					// back.
					iterator.remove();

					//检查是否是无意义的时间,将当前时间变为下次时间
					long next = TimeUtils.getInstance().getNextTime(info.targetTime, info.eventInfo.getPeriodCount(), info.eventInfo.getPeriodType());
					// Re-adds the entry when a next time exists and either no close time is set or
					// the next time is not past it. Take a daily 10:00 entry with close at day 2
					// 09:00: its next time of day 2 10:00 is past close, so the entry ends.
					if(next > 0 && (info.eventInfo.getCloseTime() <= 0 || next <= info.eventInfo.getCloseTime()))
					{
						info.targetTime = next;
						tempAddTimeInfo.add(info);
					}
				}
				
				// Re-sorting keeps the earliest entry first, which the break on a future target
				// depends on.
				allTimerLists.addAll(tempAddTimeInfo);
				Collections.sort(allTimerLists, comparator);
			}
			
			// Tasks are submitted outside the lock. Each TimerTask's constructor ran onTimer on
			// this thread, under the lock above.
			for(int i = 0 ; i < dstLists.size() ; i++)
			{
				executor.execute(dstLists.get(i));
			}
			
			long newTime = GetLogicalMillis();
			// Sleeps for the rest of the 10 ms slot. A 3 ms pass sleeps 7 ms, and a pass of 10 ms
			// or more, or one during which the logical clock went back, sleeps 0.
			long interval = newTime - curTime;
			try
			{
				if (interval >= THREAD_LOOP_INTERVAL || interval < 0)
					interval = 0;
				else
					interval = THREAD_LOOP_INTERVAL - interval;
				
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and the loop goes on.
				logger.error(e.toString());
			}
		}
	}
	
	private TimerMgr()
	{
	}
	
	class ComparatorTimeInfo implements Comparator<TimerInfo> 
	{
		@Override
		public int compare(TimerInfo o1, TimerInfo o2)
		{
			long result = o1.targetTime - o2.targetTime;
			if(result > 0)
				return 1;
			if(result < 0)
				return -1;
			return 0;
		}
	}
	
	/**
	 * These methods shift the shared TimeUtils clock that run reads on each pass, which changes
	 * which entries are due.
	 */
	public void SetBaseTime(long expectTime)
	{
		TimeUtils.getInstance().SetBaseTime(expectTime);
	}
	
	public void SetBaseTime(int year, int month, int day, int hour , int minute, int second) 
	{
		TimeUtils.getInstance().SetBaseTime(year, month, day, hour, minute, second);
	}
	
	public void ClearBaseTime()
	{
		TimeUtils.getInstance().ClearBaseTime();
	}
	
	private long GetLogicalMillis()
	{
		return TimeUtils.getInstance().GetLogicalMillis();
	}
}
