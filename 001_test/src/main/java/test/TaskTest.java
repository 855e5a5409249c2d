/*
 * Starts the timer manager, schedules a one-shot InnTask, then hands a fixed GMT+8 moment, as
 * epoch milliseconds, to the base-time setter.
 */
package test;

import com.jalrevex.core.task.TaskService;
import com.jalrevex.core.timer.TimerMgr;

import java.util.Calendar;
import java.util.TimeZone;

public class TaskTest {

	public static void main(String[] args) {
		TimerMgr.getTimerMgr().start();
		// Due ten minutes from now: 10 * 60 * 1000 = 600000 ms.
		TaskService.getInstance().registerOnceTimeTask(new InnTask(), System.currentTimeMillis() + 10 * 60 * 1000);
		Calendar baseCalendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getTimeZone("GMT+8");
		baseCalendar.setTimeZone(tz);
		baseCalendar.set(2016, 1, 3, 18, 47, 0);
		// set() keeps the milliseconds from getInstance(), so they are zeroed.
		baseCalendar.set(Calendar.MILLISECOND, 0);
		TaskService.getInstance().SetBaseTime(baseCalendar.getTime().getTime());
	}
}
