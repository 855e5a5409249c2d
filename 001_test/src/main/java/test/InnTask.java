package test;

import com.jalrevex.core.task.Task;
import com.jalrevex.core.timer.TimeUtils;

public class InnTask implements Task{

	public void run(long timer, int count) {
		// Prints the actual firing time; the timer and count arguments are ignored.
		System.out.println("InnTask run" + TimeUtils.getInstance().getTimeString(System.currentTimeMillis()));
		
	}

}
