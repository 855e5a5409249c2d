/*
 * Wraps one Task as a Runnable with optional interceptor hooks around it. init stores the timer
 * and status later passed to the task, so it must precede run when those values matter; until then
 * both are 0.
 */
package com.jalrevex.core.task;

import limax.zdb.exception.ZdbRollbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskRunnable implements Runnable
{
    private long timer;
    private int status;
    Task task;
    private ITaskIntereptor taskIntereptor;

    private Logger logger = LoggerFactory.getLogger(TaskRunnable.class);

    public TaskRunnable(Task t, ITaskIntereptor intereptor)
    {
        this.task = t;
        this.taskIntereptor = intereptor;
    }

    public void init(long timer, int status)
    {
        this.timer = timer;
        this.status = status;
    }

    @Override
    public void run() {
        // A ZdbRollbackException is rethrown so it reaches the caller. Any other Exception,
        // including one thrown by befor, is logged and swallowed. after runs in every case.
        try {
            if (this.taskIntereptor != null) {
                this.taskIntereptor.befor();
            }

            this.task.run(this.timer, this.status);
        } catch (ZdbRollbackException ze) {
            throw ze;
        } catch (Exception e) {
            this.logger.error("run task exception details:", e);
        } finally {
            if (this.taskIntereptor != null) {
                this.taskIntereptor.after();
            }

        }
    }
}
