/*
 * Marker interface that adds nothing to ITimeEvent, for test timer events.
 */
package test;

import com.jalrevex.core.timer.event.ITimeEvent;

public interface ITestTimeEvent extends ITimeEvent
{

}
