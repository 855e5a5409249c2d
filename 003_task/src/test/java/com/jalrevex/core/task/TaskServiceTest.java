/*
 * Checks TaskService on the shared timer thread and logical clock. Once tasks must run at their
 * time inside the installed interceptor and are refused for a past time. Schedule tasks repeat
 * each period up to their close time. Cancelling by task or by handler stops further runs without
 * touching other tasks. Tasks record the timer values they are given, and each test polls until
 * the expected runs appear or 20 seconds pass, then waits past the time when a wrong extra run
 * would come.
 */
package com.jalrevex.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrevex.core.task.timeEvent.TaskTimeInfo;
import com.jalrevex.core.timer.TimeUtils;
import com.jalrevex.core.timer.TimerMgr;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TaskServiceTest
{
    private final TaskService service = TaskService.getInstance();
    // The times each task was run with.
    private final List<Long> times = new CopyOnWriteArrayList<>();
    private final Task task = (timer, status) -> times.add(timer);

    @BeforeAll
    static void startTimer()
    {
        if (TimerMgr.getTimerMgr().getState() == Thread.State.NEW)
            TimerMgr.getTimerMgr().start();
    }

    static long now()
    {
        return TimeUtils.getInstance().GetLogicalMillis();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    /**
     * A one-second schedule with no open time, the given close time and a single first timer
     * carrying the given status.
     */
    static TaskTimeInfo everySecond(long first, long closeTime, int status)
    {
        return new TaskTimeInfo(0, closeTime, TimeUtils.Second, 1, List.of(new TimerPair(first, status)));
    }

    @Test
    void onceTaskRunsAtItsTimeInsideTheIntereptor() throws InterruptedException
    {
        List<String> events = new CopyOnWriteArrayList<>();
        long at = now() + 800;
        // init(null) comes before the task fires, yet befor and after are expected around the run,
        // so the interceptor in place at registration is the one used.
        service.init(TaskRunnableTest.recordingIntereptor(events));
        try
        {
            // The task records whether the logical clock had reached at when it ran, so an early
            // run would show as false.
            assertNotNull(service.registerOnceTimeTask((timer, status) -> events.add("run on time " + (now() >= at)), at));
        }
        finally
        {
            service.init(null);
        }
        waitFor(() -> events.size() >= 3);
        waitFor(() -> now() > at + 1000);
        assertEquals(List.of("befor", "run on time true", "after"), events);

        int count = service.getAllTaskCount();
        // A time a second in the past is refused with null and adds nothing to the task count.
        assertNull(service.registerOnceTimeTask(task, now() - 1000));
        assertEquals(count, service.getAllTaskCount());
    }

    @Test
    void scheduleTaskRunsEachPeriodUntilItsCloseTime() throws InterruptedException
    {
        long first = now() + 1000;
        // A close time of first + 2500 allows runs at first, first + 1000 and first + 2000; first
        // + 3000 would be past it.
        assertNotNull(service.registerScheduleTask(task, everySecond(first, first + 2500, 11)));
        waitFor(() -> times.size() >= 3);
        waitFor(() -> now() > first + 4000);
        assertEquals(List.of(first, first + 1000, first + 2000), times);

        // The expired task is dropped only when a task of its event class fires.
        int count = service.getAllTaskCount();
        List<Long> laterTimes = new CopyOnWriteArrayList<>();
        Task later = (timer, status) -> laterTimes.add(timer);
        long at = now() + 500;
        // Closes 100 ms after its first timer, so only the run at at is expected.
        service.registerScheduleTask(later, everySecond(at, at + 100, 12));
        try
        {
            waitFor(() -> !laterTimes.isEmpty());
            assertEquals(List.of(at), laterTimes);
            assertEquals(count, service.getAllTaskCount());
        }
        finally
        {
            service.cancelTask(later);
        }
        // A yearly unit is refused when a schedule task is registered.
        assertThrows(UnsupportedOperationException.class,
                () -> service.registerScheduleTask(task, new TaskTimeInfo(0, 0, TimeUtils.Year, 1, List.of(new TimerPair(now(), 0)))));
    }

    @Test
    void cancelledTasksRunNoMore() throws InterruptedException
    {
        long at = now() + 800;
        List<Long> keptTimes = new CopyOnWriteArrayList<>();
        service.registerOnceTimeTask((timer, status) -> keptTimes.add(timer), at);
        service.registerOnceTimeTask(task, at);
        // cancelTask returns true for the registered task and removes its timer, while the other
        // task due at the same time still runs, as the keptTimes check shows.
        assertTrue(service.cancelTask(task));

        long first = now() + 1000;
        TaskCallbackHandler handler = service.registerScheduleTask(task, everySecond(first, 0, 13));
        try
        {
            waitFor(() -> !times.isEmpty());
            // Cancelled half a period after the first run, when its next timer is registered.
            waitFor(() -> now() > first + 500);
            handler.cancel();
            // Three periods past the first run give any run after the cancel time to show up as a
            // second entry.
            waitFor(() -> now() > first + 3500);
            assertEquals(List.of(first), times);
            assertEquals(1, keptTimes.size());
        }
        finally
        {
            // Cancelled by task in finally as well, in case an assertion fails before the handler
            // has stopped it.
            service.cancelTask(task);
        }
    }

    @Test
    void cancelTaskWhileATaskRunsKeepsTheOtherTasks() throws InterruptedException
    {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        Task later = (timer, status) -> {};
        long at = now() + 500;
        // Due a minute later, so it is still registered when cancelTask removes it while the
        // blocking task runs.
        service.registerOnceTimeTask(later, at + 60000);
        service.registerOnceTimeTask((timer, status) -> {
            running.countDown();
            try
            {
                // Holds the running task for up to a second until the test has cancelled later, so
                // the cancel happens during a run.
                cancelled.await(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        }, at);
        service.registerOnceTimeTask(task, at);
        assertTrue(running.await(20, TimeUnit.SECONDS));
        service.cancelTask(later);
        cancelled.countDown();
        waitFor(() -> !times.isEmpty());
        // The third task, due at the same time as the blocking one, must still run once after
        // later is cancelled.
        assertEquals(1, times.size());
    }
}
