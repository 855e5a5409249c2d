package com.jalrevex.core.task.timeEvent;

import com.jalrevex.core.timer.event.ITimeEvent;

/**
 * @Description : 时间事件接口
 * @package : com.jalrevex.core.task.timeEvent
 */
public interface IOnceTimeEvent extends ITimeEvent {
}
