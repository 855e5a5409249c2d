/*
 * Bridges timer callbacks to the task service by unpacking a timer value and status from each
 * trigger and passing them on.
 */
package com.jalrevex.core.task.timeEvent;

import com.jalrevex.core.event.IEvent;
import com.jalrevex.core.task.TaskService;
import com.jalrevex.core.timer.event.ITimeListener;

/**
 * @Description : 事件接收类
 * @package : com.jalrevex.core.task.timeEvent
 */
public class TaskTimeEventListener implements ITimeListener {
    private TaskService service;
    public TaskTimeEventListener(TaskService service) {
        this.service = service;
    }

    @Override
    public void trigger(Class<? extends IEvent> source, Object[] arg) {
        // arg must hold a Long at index 0 and an Integer at index 1, or these casts throw.
        long timer = (long) arg[0];
        int status = (int) arg[1];
        service.executeTask(source, timer, status);
    }
}
