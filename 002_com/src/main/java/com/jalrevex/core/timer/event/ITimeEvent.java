package com.jalrevex.core.timer.event;

import com.jalrevex.core.event.EventResult;
import com.jalrevex.core.event.IEvent;

/**
 * 定时事件基类接口，需要实现对应的onTimer方法
 */
public interface ITimeEvent extends IEvent
{
    /**
     * 定时事件触发时，调用该方式
     *
     * @param timer   定时时间
     * @param status  状态
     * @return 返回响应的结果
     */
    EventResult onTimer(long timer, int status);
}
