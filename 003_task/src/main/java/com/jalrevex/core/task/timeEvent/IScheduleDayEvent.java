/*
 * Empty marker interface extending ITimeEvent; only its type distinguishes it.
 */
package com.jalrevex.core.task.timeEvent;

import com.jalrevex.core.timer.event.ITimeEvent;

public interface IScheduleDayEvent extends ITimeEvent {
}
