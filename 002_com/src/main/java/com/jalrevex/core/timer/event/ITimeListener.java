package com.jalrevex.core.timer.event;

import com.jalrevex.core.event.IEventListener;

/**
 * 定时事件监听器，其他通过继承这个接口来实现定时事件监听
 */
public interface ITimeListener extends IEventListener
{
}
