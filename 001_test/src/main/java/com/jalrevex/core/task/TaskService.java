/*
 * Keeps a single shared service that groups scheduled and one-shot tasks by time-event class,
 * registers one timer per task with TimerMgr, and runs the matching tasks when a timer fires.
 * Registration builds an event and an EventTimeInfo, adds the timer with the shared taskListener,
 * and only then stores a TaskInfo in taskMaps and a handler in handlerList. executeTask receives
 * the fired event class, timer and status, then looks up that class's list. It runs matching
 * entries, drops one-shot or expired ones, and re-adds the timer for periodic ones. The
 * interceptor should be set through init before registering, because each TaskRunnable takes the
 * interceptor value current at registration.
 */
package com.jalrevex.core.task;

import com.jalrevex.core.event.EventManager;
import com.jalrevex.core.event.IEvent;
import com.jalrevex.core.task.timeEvent.IOnceTimeEvent;
import com.jalrevex.core.task.timeEvent.IScheduleDayEvent;
import com.jalrevex.core.task.timeEvent.IScheduleHourEvent;
import com.jalrevex.core.task.timeEvent.IScheduleMinuteEvent;
import com.jalrevex.core.task.timeEvent.IScheduleMonthEvent;
import com.jalrevex.core.task.timeEvent.IScheduleSecondEvent;
import com.jalrevex.core.task.timeEvent.IScheduleWeekEvent;
import com.jalrevex.core.task.timeEvent.TaskTimeEventListener;
import com.jalrevex.core.task.timeEvent.TaskTimeInfo;
import com.jalrevex.core.timer.TimeUtils;
import com.jalrevex.core.timer.TimerMgr;
import com.jalrevex.core.timer.event.EventTimeInfo;
import com.jalrevex.core.timer.event.ITimeEvent;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务服务，注册待执行的任务和相应的触发时间，底层将相关的时间触发事件注册到时间触发器中.<br>
 * 当底层对应的时间触发器触发时，对应的时间触发事件会触发注册过该事件的TaskService任务服务进行任务执行. 
 */
public class TaskService
{	
	/**
	 * 注册的任务的详细信息
	 */
	public class TaskInfo
	{
		/**
		 * Runnable wrapper built from the task and the interceptor at registration; cancelTask
		 * matches tasks through its task field.
		 */
		TaskRunnable 	taskRun;	/// 待处理的任务 
		
		/**
		 * For one-shot tasks this is a synthetic TaskTimeInfo with close time timer + 10 and zero
		 * period fields.
		 */
		TaskTimeInfo	timeInfo;	/// 任务触发的时间信息
		
		/**
		 * Stays null for one-shot tasks, which are never re-registered.
		 */
		EventTimeInfo 	eventInfo;	/// 事件信息
		
		/**
		 * Copied from the TimerPair status, so it equals the status value executeTask is called
		 * with; schedule tasks leave it at 0.
		 */
		int 			index;		/// 索引信息，只有一次性事件会用到
	}
	
	private Logger logger = LoggerFactory.getLogger(TaskService.class);
	
	/**
	 * 记录每个时间触发事件上注册的任务列表
	 */
	private Map<Class<? extends ITimeEvent>, List<TaskInfo>> taskMaps = new ConcurrentHashMap<Class<? extends ITimeEvent>, List<TaskInfo>>();
	
	/**
	 * 简单地记录所有注册过的事件监听器
	 */
	private ConcurrentLinkedDeque<TaskCallbackHandler> handlerList = new ConcurrentLinkedDeque<TaskCallbackHandler>(); 
	
	/**
	 * Read only when a TaskRunnable is created, so calling init later does not change tasks
	 * already registered.
	 */
	private ITaskIntereptor intereptor;	/// 任务执行前的拦截器
	private TaskTimeEventListener taskListener; /// 时间事件处理的监听器
	
	/**
	 * 一次性时间触发事件的状态信息,作为一次性时间触发事件的索引
	 */
	private AtomicInteger onceTimeEventStatusCounter = new AtomicInteger(0);
	
	/**
	 * Created eagerly at class load; the private constructor keeps this the only instance.
	 */
	private static final TaskService service = new TaskService(); 
	
	/**
	 * 获取TaskService实例
	 * @return TaskService单例
	 */
	public static TaskService getInstance()
	{
		return service;
	}
	
	private TaskService()
	{
		// The same listener instance is passed to every addEventTimer call and holds a reference
		// back to this service.
		taskListener = new TaskTimeEventListener(this); 
	}
	
	/**
	 * 初始化TaskSerivce
	 * @param intereptor 任务执行的拦截器
	 */
	public void init(ITaskIntereptor intereptor)
	{
		this.intereptor = intereptor;
	}
	
	/**
	 * 获取当前注册的拦截器对象
	 * @return 当前注册的拦截器
	 */
	public ITaskIntereptor getIntereptor()
	{
		return intereptor;
	}
	
	/**
	 * 注册基于一定时间周期下的事件
	 * @param task 待处理的任务
	 * @param timeInfo 任务触发的时间信息
	 * @return 注册的回调对象,通过TaskCallbackHandler的setTaskCallback函数可以设置对应监听器
	 */
	public synchronized TaskCallbackHandler registerScheduleTask(Task task, TaskTimeInfo timeInfo)
	{
		List<TaskInfo> taskList = null ;
		EventTimeInfo eventInfo = null;
		Class<? extends ITimeEvent> eventClass = null;
		// The six branches differ only in the event class. The timer is added first, and if
		// TimerMgr refuses it, null is returned before any TaskInfo or handler is stored.
		if(TimeUtils.Day == timeInfo.getPeriodType())
		{
			eventClass = IScheduleDayEvent.class;
			IScheduleDayEvent event = EventManager.getInstance().createEvent(IScheduleDayEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleDayEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleDayEvent.class);
			// Every method that inserts into taskMaps is synchronized on this service, so no other
			// insert can slip between this get and the putIfAbsent.
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleDayEvent.class, taskList);
			}
		}
		else if(TimeUtils.Week == timeInfo.getPeriodType())
		{
			eventClass = IScheduleWeekEvent.class;
			IScheduleWeekEvent event = EventManager.getInstance().createEvent(IScheduleWeekEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleWeekEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleWeekEvent.class);
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleWeekEvent.class, taskList);
			}
		}
		else if(TimeUtils.Month == timeInfo.getPeriodType())
		{
			eventClass = IScheduleMonthEvent.class;
			IScheduleMonthEvent event = EventManager.getInstance().createEvent(IScheduleMonthEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleMonthEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleMonthEvent.class);
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleMonthEvent.class, taskList);
			}
		}
		else if(TimeUtils.Hour == timeInfo.getPeriodType())
		{
			eventClass = IScheduleHourEvent.class;
			IScheduleHourEvent event = EventManager.getInstance().createEvent(IScheduleHourEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleHourEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleHourEvent.class);
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleHourEvent.class, taskList);
			}
		}
		else if(TimeUtils.Minute == timeInfo.getPeriodType())
		{
			eventClass = IScheduleMinuteEvent.class;
			IScheduleMinuteEvent event = EventManager.getInstance().createEvent(IScheduleMinuteEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleMinuteEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleMinuteEvent.class);
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleMinuteEvent.class, taskList);
			}
		}
		else if(TimeUtils.Second == timeInfo.getPeriodType())
		{
			eventClass = IScheduleSecondEvent.class;
			IScheduleSecondEvent event = EventManager.getInstance().createEvent(IScheduleSecondEvent.class,false);
			eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(), 
					timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());
			if(!TimerMgr.getTimerMgr().addEventTimer(IScheduleSecondEvent.class, eventInfo, taskListener))
			{
				return null;
			}
			taskList = taskMaps.get(IScheduleSecondEvent.class);
			if(null == taskList)
			{
				taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
				taskMaps.putIfAbsent(IScheduleSecondEvent.class, taskList);
			}
		}
		else
		{
			// Any period type other than the six above throws before any timer or task is
			// recorded.
			throw new UnsupportedOperationException("Unsupported PeriodType TimeEvent");
		}
		// handlerList only grows; cancelTask does not remove handlers from it.
		TaskCallbackHandler handler = new TaskCallbackHandler(timeInfo.getTimerList(), eventClass);
		handlerList.add(handler);
		TaskInfo info = new TaskInfo();
		info.taskRun = new TaskRunnable(task, intereptor);
		info.timeInfo = timeInfo;
		info.eventInfo = eventInfo;
		taskList.add(info);
		logger.debug("registerScheduleTask task {} timeInfo {}", task, timeInfo.toString());
		return handler;
	}
	
	/**
	 * 注册一次性触发的任务
	 * @param task 待处理的任务
	 * @param timer 触发时间
	 * @return 注册的回调对象,注册失败返回null
	 */
	public synchronized TaskCallbackHandler registerOnceTimeTask(Task task, long timer)
	{
		List<TaskInfo> taskList = taskMaps.get(IOnceTimeEvent.class);
		if(null == taskList)
		{
			taskList = Collections.synchronizedList(new ArrayList<TaskInfo>());
			taskMaps.putIfAbsent(IOnceTimeEvent.class, taskList);
		}
		
		IOnceTimeEvent event = EventManager.getInstance().createEvent(IOnceTimeEvent.class, false);
		//注册定时器	
		List<TimerPair> timerList = new ArrayList<TimerPair>();
		TimerPair pair = new TimerPair();
		pair.timer = timer; 
		//一次性事件添加一个索引信息,用于一次性事件的相同时间触发
		pair.status = onceTimeEventStatusCounter.getAndIncrement(); 
		timerList.add(pair);
		// Open, close and period fields are zero; only the single timer pair drives this event.
		EventTimeInfo timeInfo = new EventTimeInfo(event, 0, 0, 0, 0, timerList);
		if(!TimerMgr.getTimerMgr().addEventTimer(IOnceTimeEvent.class, timeInfo, taskListener))
		{
			return null;
		}
		else
		{
			logger.debug("registerOnceTimeTask timer {} success index {}", TimeUtils.getInstance().getTimeString(timer), pair.status);
		}
		TaskCallbackHandler handler = new TaskCallbackHandler(timerList, IOnceTimeEvent.class);
		handlerList.add(handler);
		TaskInfo info = new TaskInfo();
		info.taskRun = new TaskRunnable(task, intereptor);
		info.timeInfo = new TaskTimeInfo(0, timer + 10, 0, 0, timerList);//结束时间略晚于触发时间
		info.index = pair.status;
		taskList.add(info);
		return handler;
	}	
	
	/**
	 * 取消指定任务的注册信息
	 * @param task 待取消的任务
	 * @return 总是返回true
	 */
	public synchronized boolean cancelTask(Task task)
	{
		// Removes every TaskInfo whose task equals the argument, under all event classes, and
		// drops lists that become empty. Timers already held by TimerMgr stay registered, and a
		// later firing finds no matching entry or a null list, so it does nothing.
		Iterator<Map.Entry<Class<? extends ITimeEvent>, List<TaskInfo>>> iter = taskMaps.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<Class<? extends ITimeEvent>, List<TaskInfo>> entry = iter.next();
			Iterator<TaskInfo> taskIter = entry.getValue().iterator();
			while (taskIter.hasNext()) 
			{
				TaskInfo info = taskIter.next();
				if(info.taskRun.task.equals(task))
				{
					taskIter.remove();
				}
			}
			if(entry.getValue().isEmpty())
			{
				iter.remove();
			}
		}
		return true;
	}
	
	/**
	 * 执行定时器对应任务，顺序扫描所有注册的任务
	 * @param source 定时器的schedule事件
	 * @param timer 定时器对应的定时时间
	 * @param status 定时器的状态索引
	 */
	public synchronized void executeTask(Class<? extends IEvent> source, long timer, int status)
	{
		
		// Unregistered classes fall out at the null check below.
		Class<? extends ITimeEvent> curSource = (Class<? extends ITimeEvent>)source;
		List<TaskInfo> taskList = taskMaps.get(curSource);
		if(null == taskList) return;
		
		//由于单次执行事件只可能被触发一次,所以逻辑上有所微调		
		if(curSource == IOnceTimeEvent.class)
		{
			// The index advances only when nothing was removed. With [A, B], if A fires it is
			// removed and B moves to index 0, so B is still checked.
			for(int i = 0; i< taskList.size();)
			{
				TaskInfo info = taskList.get(i);	
				boolean incFlag = true;
				for(TimerPair pair : info.timeInfo.getTimerList())
				{
					// Status and time must both match. Matching time alone would run every
					// one-shot task set for the same instant.
					if(pair.status == status && TimeUtils.getInstance().isSameTime(pair.timer, timer, info.timeInfo.getPeriodCount(), info.timeInfo.getPeriodType()))
					{
						// No init call here; the task has no next period to record.
						info.taskRun.run();//不需要init，直接触发指定时间,索引
						logger.debug("OnceTimeEvent trigger timer {} index {}",TimeUtils.getInstance().getTimeString(timer), status);
						taskList.remove(i); //单次执行事件，所以不必将当前已经执行的任务再增加一次触发
						incFlag = false;
						break;
					}
				}
				if(incFlag)
				{
					++i;
				}
			}
		}
		else
		{
			// Same manual-index pattern: the removal below uses continue without advancing i.
			for(int i = 0; i< taskList.size();)
			{
				TaskInfo info = taskList.get(i);
				// A close time of 0 means the task never ends. Expiry is judged against
				// GetLogicalMillis, so the base time set by SetBaseTime affects which tasks are
				// dropped here.
				if(info.timeInfo.getCloseTime() != 0 && info.timeInfo.getCloseTime() <= GetLogicalMillis())
				{
					taskList.remove(i);
					logger.debug("ScheduleTime run over closeTime {} now {}", TimeUtils.getInstance().getTimeString(info.timeInfo.getCloseTime()) , TimeUtils.getInstance().getTimeString(GetLogicalMillis()));
					continue;
				}
				// A task may carry several timer pairs; only those whose status equals the fired
				// status are examined.
				for(TimerPair pair : info.timeInfo.getTimerList())
				{
					if(pair.status != status)
					{
						continue;
					}
					if(TimeUtils.getInstance().isSameTime(pair.timer, timer, info.timeInfo.getPeriodCount(), info.timeInfo.getPeriodType()))
					{
						// Passes the pair's current trigger time and status to the runnable before
						// it runs.
						info.taskRun.init(pair.timer, pair.status);//更新参数
						info.taskRun.run();
						// Steps forward by whole periods until the time is strictly after the
						// fired time. For an hourly pair at 10:00 fired at 10:00, one step gives
						// 11:00.
						while(pair.timer <= timer)
						{
							pair.timer = TimeUtils.getInstance().getNextTime(pair.timer, info.timeInfo.getPeriodCount(), info.timeInfo.getPeriodType());
						}
						// When the next time reaches the close time, the timer is not re-added.
						// The TaskInfo stays in the list until a later executeTask pass for this
						// class removes it through the expiry check above.
						if(info.timeInfo.getCloseTime() != 0 && pair.timer >= info.timeInfo.getCloseTime())
						{
							logger.debug("after executeTask run without next timer {} closeTime {} ", TimeUtils.getInstance().getTimeString(pair.timer), TimeUtils.getInstance().getTimeString(info.timeInfo.getCloseTime()));
						}
						else
						{
							logger.debug("after executeTask add next ScheduleTimer " + TimeUtils.getInstance().getTimeString(pair.timer));
							// Re-adds the same EventTimeInfo built at registration, with the same
							// listener, for the next period.
							TimerMgr.getTimerMgr().addEventTimer(curSource, info.eventInfo, taskListener);
						}
					}
				}
				++i;
			}
		}		
	}

	/**
	 * Delegates to TimeUtils. The shifted base time feeds GetLogicalMillis and so the expiry
	 * checks in executeTask.
	 */
	public void SetBaseTime(long expectTime)
	{
		TimeUtils.getInstance().SetBaseTime(expectTime);
	}

	public void SetBaseTime(int year, int month, int day,int hour, int minute, int second)
	{
		TimeUtils.getInstance().SetBaseTime(year, month, day, hour, minute, second);
	}
	
	public void ClearBaseTime()
	{
		TimeUtils.getInstance().ClearBaseTime();
	}
	
	/**
	 * Logical current time used for close-time comparisons instead of the raw system clock.
	 */
	private long GetLogicalMillis()
	{
		return TimeUtils.getInstance().GetLogicalMillis();
	}
	
	/**
	 * 获取当前注册的总任务数量,包含所有类型的任务数量
	 * @return 当前注册的总任务数量
	 */
	public int getAllTaskCount()
	{
		int taskCount = 0;
		for(List<TaskInfo> taskList : taskMaps.values())
		{
			taskCount += taskList.size();
		}
		return taskCount;
	}
}
