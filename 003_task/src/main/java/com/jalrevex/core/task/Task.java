/*
 * Work a task performs when one of its timer pairs fires.
 */
package com.jalrevex.core.task;

public interface Task
{
    // 实现timer定时任务
    void run(long timer,int status);
}
