/*
 * A mutable fire time and status pair; its public fields let a schedule advance the time in place.
 */
package com.jalrevex.core.timer.event;

/**
 * 定时事件定时信息
 */
public class TimerPair
{

    public TimerPair(long timer, int status)
    {
        super();
        this.timer = timer;
        this.status = status;
    }

    public TimerPair()
    {

    }

    // 起始时间
    public long timer;
    // 状态
    public int status;
}
