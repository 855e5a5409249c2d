/*
 * Sets a base time in TimeUtils, then prints the wall clock and the logical clock. It prints them
 * again after sleeping just over a minute, to show how the logical clock moves against real time.
 */
package test;

import com.jalrevex.core.timer.TimeUtils;

import java.util.Date;

public class test_2 {

	public static void main(String[] args) 
	{
		long nowTime = System.currentTimeMillis();
		
		TimeUtils.getInstance().SetBaseTime(2016, 2, 2, 0, 0, 0);
		
		long logicalTime = TimeUtils.getInstance().GetLogicalMillis();
		
		System.out.println(new Date(nowTime));
		System.out.println(new Date(logicalTime));
		
		try 
		{
			Thread.sleep(60 * 1000 + 5);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		nowTime = System.currentTimeMillis();
		logicalTime = TimeUtils.getInstance().GetLogicalMillis();
		
		System.out.println(new Date(nowTime));
		System.out.println(new Date(logicalTime));
		
	}

}
