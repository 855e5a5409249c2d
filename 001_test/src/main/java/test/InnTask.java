package test;

import com.jalrevex.core.task.Task;
import com.jalrevex.core.timer.TimeUtils;

public class InnTask implements Task{

	public void run(long timer, int status) {
		// Prints the actual firing time; the timer and status arguments are ignored.
		System.out.println("InnTask run" + TimeUtils.getInstance().getTimeString(System.currentTimeMillis()));
		
	}

}
