/*
 * Checks how TimeUtils steps calendar units and matches whole periods, using instants built in
 * GMT+8. Also checks that the logical clock starts at a set base time, runs at the real rate and
 * falls back to the system clock once cleared.
 */
package com.jalrevex.core.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

public class TimeUtilsTest
{
	private static final TimeUtils utils = TimeUtils.getInstance();
	private static final long DAY = 24 * 3600 * 1000L;
	
	static long gmt8(int year, int month, int day, int hour, int minute, int second)
	{
		// Gives the epoch millisecond of a GMT+8 wall-clock time, so the expected values do not
		// depend on the zone the test runs in.
		return ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
	}
	
	static void assertBetween(long low, long value, long high)
	{
		assertTrue(low <= value && value <= high, low + " <= " + value + " <= " + high);
	}
	
	@Test
	void getNextTimeStepsEachUnitInGmtPlus8()
	{
		// 03:00 on 31 January in GMT+8 is still 30 January in UTC.
		long start = gmt8(2021, 1, 31, 3, 0, 0);
		assertEquals(gmt8(2022, 1, 31, 3, 0, 0), utils.getNextTime(start, 1, TimeUtils.Year));
		// Expects the day to be clamped to the end of February, which has no 31st.
		assertEquals(gmt8(2021, 2, 28, 3, 0, 0), utils.getNextTime(start, 1, TimeUtils.Month));
		assertEquals(gmt8(2021, 2, 14, 3, 0, 0), utils.getNextTime(start, 2, TimeUtils.Week));
		// Starting late in the evening makes the one-day step cross midnight and the month
		// boundary in GMT+8.
		assertEquals(gmt8(2021, 2, 1, 23, 30, 0), utils.getNextTime(gmt8(2021, 1, 31, 23, 30, 0), 1, TimeUtils.Day));
		assertEquals(gmt8(2021, 1, 31, 6, 0, 0), utils.getNextTime(start, 3, TimeUtils.Hour));
		assertEquals(gmt8(2021, 1, 31, 3, 45, 0), utils.getNextTime(start, 45, TimeUtils.Minute));
		assertEquals(gmt8(2021, 1, 31, 3, 0, 30), utils.getNextTime(start, 30, TimeUtils.Second));
		// An unknown unit gives 0 instead of a time.
		assertEquals(0, utils.getNextTime(start, 1, TimeUtils.Unknown));
	}
	
	@Test
	void isSameTimeMatchesWholePeriodsOnly()
	{
		long time = gmt8(2021, 1, 31, 3, 0, 0);
		assertTrue(utils.isSameTime(time, time, 1, TimeUtils.Day));
		// Times a whole number of days apart match for a one-day period, in either order; one
		// second more does not, and a zero time never matches.
		assertTrue(utils.isSameTime(time, time + 3 * DAY, 1, TimeUtils.Day));
		assertTrue(utils.isSameTime(time + 3 * DAY, time, 1, TimeUtils.Day));
		assertFalse(utils.isSameTime(time, time + 3 * DAY + 1000, 1, TimeUtils.Day));
		assertFalse(utils.isSameTime(0, time, 1, TimeUtils.Day));
		// An unknown unit never matches, even for times exactly one day apart.
		assertFalse(utils.isSameTime(time, time + DAY, 1, TimeUtils.Unknown));
	}
	
	@Test
	void logicalClockRunsFromTheBaseTimeAtTheRealRate() throws InterruptedException
	{
		try
		{
			// The logical clock starts counting somewhere between before and after, so the reading
			// after the sleep must lie between the base plus the shortest and the longest possible
			// elapsed real time.
			long before = System.currentTimeMillis();
			utils.SetBaseTime(2016, 2, 2, 0, 0, 0);
			long after = System.currentTimeMillis();
			Thread.sleep(100);
			long realBefore = System.currentTimeMillis();
			long logical = utils.GetLogicalMillis();
			long realAfter = System.currentTimeMillis();
			assertBetween(gmt8(2016, 2, 2, 0, 0, 0) + realBefore - after, logical, gmt8(2016, 2, 2, 0, 0, 0) + realAfter - before);
			
			before = System.currentTimeMillis();
			// SetBaseTime also accepts epoch milliseconds directly.
			utils.SetBaseTime(123456789000L);
			logical = utils.GetLogicalMillis();
			assertBetween(123456789000L, logical, 123456789000L + System.currentTimeMillis() - before);
		}
		finally
		{
			// Cleared in finally so a failed assertion does not leave a shifted clock for other
			// tests sharing the TimeUtils instance.
			utils.ClearBaseTime();
		}
		// Once cleared, the logical time must fall between two system-clock readings.
		long before = System.currentTimeMillis();
		long logical = utils.GetLogicalMillis();
		assertBetween(before, logical, System.currentTimeMillis());
	}
}
