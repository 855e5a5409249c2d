/*
 * Checks that TaskRunnable calls the interceptor's befor before the task and after once it ends,
 * and passes on the timer and status given to init. Ordinary exceptions are swallowed, while
 * ZdbRollbackException is let through.
 */
package com.jalrevex.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import limax.zdb.exception.ZdbRollbackException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TaskRunnableTest
{
    /**
     * Records befor and after into the given list; the TaskService tests reuse it to see a task
     * wrapped by the interceptor.
     */
    static ITaskIntereptor recordingIntereptor(List<String> events)
    {
        return new ITaskIntereptor()
        {
            @Override
            public void befor()
            {
                events.add("befor");
            }

            @Override
            public void after()
            {
                events.add("after");
            }
        };
    }

    @Test
    void runWrapsTheTaskInTheIntereptor()
    {
        List<String> events = new ArrayList<>();
        ITaskIntereptor intereptor = recordingIntereptor(events);

        TaskRunnable runnable = new TaskRunnable((timer, status) -> events.add("run " + timer + " " + status), intereptor);
        runnable.init(1000L, 3);
        runnable.run();
        assertEquals(List.of("befor", "run 1000 3", "after"), events);

        // An ordinary exception is logged and swallowed.
        events.clear();
        new TaskRunnable((timer, status) -> {
            throw new IllegalStateException("task fails");
        }, intereptor).run();
        // after is still recorded when the task throws an ordinary exception.
        assertEquals(List.of("befor", "after"), events);

        events.clear();
        TaskRunnable rollback = new TaskRunnable((timer, status) -> {
            throw new ZdbRollbackException();
        }, intereptor);
        // The rollback exception is not caught, so run throws it, yet befor and after are both
        // still recorded.
        assertThrows(ZdbRollbackException.class, rollback::run);
        assertEquals(List.of("befor", "after"), events);
    }
}
