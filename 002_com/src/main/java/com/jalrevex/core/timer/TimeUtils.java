/*
 * Does calendar arithmetic on millisecond timestamps in a fixed GMT+timeZone zone, and keeps a
 * shifted logical clock. getNextTime advances a timestamp by a count of one period type.
 * isSameTime repeats getNextTime to test whether two timestamps lie a whole number of periods
 * apart. GetLogicalMillis subtracts the gap stored by SetBaseTime from the system clock. One
 * shared instance is reached through getInstance.
 */
package com.jalrevex.core.timer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils
{
	public final static int Unknown = 0;
	public final static int Year = 1;
	public final static int Month = 2;
	public final static int Week = 3;
	public final static int Day = 4;
	public final static int Hour = 5;
	public final static int Minute = 6;
	public final static int Second = 7;
	
	private static TimeUtils instance = new TimeUtils();
	private int timeZone = 8;
	
	public static TimeUtils getInstance() 
	{
		return instance;
	}

	public int getTimeZone()
	{
		return timeZone;
	}

	private TimeUtils()
	{
	}

	/**
	 * Uses Calendar.add, so months and years follow calendar lengths: Jan 31 plus one Month gives
	 * the last day of February. An unknown type returns 0, which callers read as having no next
	 * time.
	 */
	public long getNextTime(long curr, int durationCount , int durationType)
	{
		Calendar nowCalendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT+"+timeZone);
		nowCalendar.setTimeZone(tz);
		nowCalendar.setTimeInMillis(curr);
		
		switch(durationType)
		{
			case TimeUtils.Year:
				nowCalendar.add(Calendar.YEAR, durationCount);
				break;
			case TimeUtils.Month:
				nowCalendar.add(Calendar.MONTH, durationCount);
				break;
			case TimeUtils.Week:
				nowCalendar.add(Calendar.WEEK_OF_YEAR, durationCount);
				break;
			case TimeUtils.Day:
				nowCalendar.add(Calendar.DAY_OF_YEAR, durationCount);
				break;
			case TimeUtils.Hour:
				nowCalendar.add(Calendar.HOUR_OF_DAY, durationCount);
				break;
			case TimeUtils.Minute:
				nowCalendar.add(Calendar.MINUTE, durationCount);
				break;
			case TimeUtils.Second:
				nowCalendar.add(Calendar.SECOND, durationCount);
				break;
			default:
				return 0;
		}
		return nowCalendar.getTimeInMillis();
	}
	
	/**
	 * Steps the earlier time forward one period at a time until it hits or passes the later one.
	 * With one Hour, 10:00 and 12:00 match through 11:00 and 12:00. 10:00 and 12:30 do not match,
	 * because 13:00 passes 12:30. A zero time matches only another zero.
	 */
	public boolean isSameTime(long first , long second , int durationCount , int durationType)
	{
		if(first == second)
			return true;
		
		if(first == 0 || second == 0)
			return false;
		
		if(first < second)
		{
			while( first < second )
			{
				long next = getNextTime(first, durationCount, durationType);
				if(next == second)
					return true;
				if(next == 0)
					return false;
				first = next;
			}
		}
		else
		{
			while( first > second )
			{
				long next = getNextTime(second, durationCount, durationType);
				if(next == first)
					return true;
				if(next == 0)
					return false;
				second = next;
			}
		}
		
		return false;
	}
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
	/**
	 * Synchronized because SimpleDateFormat holds mutable state. It formats in the JVM default
	 * zone, not in timeZone.
	 */
	public synchronized String getTimeString(long timer)
	{
		return dateFormat.format(timer);
	}
	
	//---------------------------逻辑时间------------------------------------------
	private volatile long timeGap = 0;					//当前真实时间和逻辑时间差值
	
	public void SetBaseTime(long expectTime)	//当前真实系统时间和预期的逻辑时间值
	{
		long currentTime = System.currentTimeMillis();
		// Real time 1,000,000 and expected time 400,000 give a gap of 600,000, so five seconds
		// later GetLogicalMillis returns 405,000.
		timeGap = currentTime - expectTime;
	}
	
	public void SetBaseTime(int year, int month, int day, int hour, int minute, int second)
	{
		long currentTime = System.currentTimeMillis();
		Calendar baseCalendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT+" + timeZone);
		baseCalendar.setTimeZone(tz);
		// The month argument is 1-based and Calendar months are 0-based, hence the minus one.
		// Milliseconds are cleared so the base falls on a whole second.
		baseCalendar.set(year, month - 1, day, hour, minute, second);
		baseCalendar.set(Calendar.MILLISECOND, 0);
		
		timeGap = currentTime - baseCalendar.getTime().getTime();
	}
	
	public void ClearBaseTime()
	{
		timeGap = 0;
	}
	
	public long GetLogicalMillis()
	{
		return System.currentTimeMillis() - timeGap;
	}
}
