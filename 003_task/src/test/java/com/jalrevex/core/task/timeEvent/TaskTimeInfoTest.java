/*
 * Checks that TaskTimeInfo.compare orders daily schedules by open time, and by close time when the
 * open times are equal, for times thirty or forty days apart.
 */
package com.jalrevex.core.task.timeEvent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.timer.TimeUtils;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.List;

import org.junit.jupiter.api.Test;

public class TaskTimeInfoTest
{
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Each info uses a one-day period with a single timer at its open time.
     */
    static TaskTimeInfo info(long openTime, long closeTime)
    {
        return new TaskTimeInfo(openTime, closeTime, TimeUtils.Day, 1, List.of(new TimerPair(openTime, 0)));
    }

    @Test
    void compareOrdersTimesMoreThanAMonthApart()
    {
        assertTrue(info(0, 0).compare(info(30 * DAY, 0)) < 0);
        assertTrue(info(30 * DAY, 0).compare(info(0, 0)) > 0);
        assertTrue(info(0, 40 * DAY).compare(info(0, 0)) > 0);
    }
}
