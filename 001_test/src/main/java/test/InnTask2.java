/*
 * Task that prints its own name with the current wall-clock time, ignoring both arguments.
 */
package test;

import com.jalrevex.core.task.Task;
import com.jalrevex.core.timer.TimeUtils;

public class InnTask2 implements Task{

	public void run(long timer, int status) {
		System.out.println("InnTask2 run" + TimeUtils.getInstance().getTimeString(System.currentTimeMillis()));
		
	}
}
