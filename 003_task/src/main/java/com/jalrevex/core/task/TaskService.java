/*
 * Singleton registry that turns tasks into timer events and runs them when those timers fire.
 * Registration creates an event of the class matching the period, hands it to TimerMgr together
 * with the shared taskListener, and files a TaskInfo under that class in taskMaps. It returns a
 * TaskCallbackHandler that can later remove the timers. executeTask looks up the class that fired
 * and runs each TaskInfo whose pair matches the given status and time. It then drops one-time
 * tasks, or advances recurring ones and registers them again. Registration, cancellation and
 * execution all synchronize on the instance, because the per-class lists are plain ArrayLists.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskService
{
    /**
     * 代表一个task
     *
     */
    public class TaskInfo
    {
        // 定时信息
        TaskTimeInfo timeInfo;
        // 时间事件
        EventTimeInfo eventInfo;
        // 执行任务
        TaskRunnable taskRun;
        // 一次性定时任务需要index，添加到TimerList里一起管理
        int index;
    }

    /**
     * Each TaskRunnable captures this at registration, so init must be called before registering
     * for tasks to get the hooks.
     */
    private ITaskIntereptor intereptor;
    // <定时类型，定时任务>
    private Map<Class<? extends ITimeEvent>, List<TaskInfo>> taskMaps;
    // 已注册任务的回调处理Handler
    private ConcurrentLinkedDeque<TaskCallbackHandler> handlerList;
    /**
     * This one listener is passed to every addEventTimer call in this class. It is built with this
     * service as its argument.
     */
    private TaskTimeEventListener taskListener;

    /**
     * Created eagerly at class load; the private constructor keeps it the only instance.
     */
    private static final TaskService service = new TaskService();

    public static TaskService getInstance()
    {
        return service;
    }

    private TaskService()
    {
        this.taskMaps = new ConcurrentHashMap<>();
        this.handlerList = new ConcurrentLinkedDeque<>();
        this.taskListener = new TaskTimeEventListener(this);
    }

    private Logger logger = LoggerFactory.getLogger(TaskService.class);

    /**
     * Affects only later registrations, because runnables already created keep the interceptor
     * they captured.
     */
    public void init(ITaskIntereptor intereptor)
    {
        this.intereptor = intereptor;
    }

    public ITaskIntereptor getIntereptor()
    {
        return intereptor;
    }

    /**
     * 创建一个新的定时任务
     *
     * @param task
     *            具体执行的任务
     * @param timeInfo
     *            定时信息
     */
    public synchronized TaskCallbackHandler registerScheduleTask(Task task, TaskTimeInfo timeInfo)
    {
        // Each supported period type below follows the same steps. It creates an event of its
        // class and wraps it in an EventTimeInfo with the open and close times, period type, count
        // and timer list. It then registers that with TimerMgr and finds or creates the list for
        // that class. If TimerMgr refuses, null is returned before any task or handler is stored.
        List<TaskInfo> taskList = null;
        EventTimeInfo eventInfo = null;
        Class<? extends ITimeEvent> eventClass = null;

        // 周期类型: 2 月, 3 周, 4 天, 5 小时, 6 分钟, 7 秒
        if (TimeUtils.Day == timeInfo.getPeriodType())
        {
            eventClass = IScheduleDayEvent.class;
            IScheduleDayEvent event = EventManager.getInstance().createEvent(IScheduleDayEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleDayEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleDayEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleDayEvent.class, taskList);
            }
        } else if (TimeUtils.Week == timeInfo.getPeriodType())
        {
            eventClass = IScheduleWeekEvent.class;
            IScheduleWeekEvent event = EventManager.getInstance().createEvent(IScheduleWeekEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleWeekEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleWeekEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleWeekEvent.class, taskList);
            }
        } else if (TimeUtils.Month == timeInfo.getPeriodType())
        {
            eventClass = IScheduleMonthEvent.class;
            IScheduleMonthEvent event = EventManager.getInstance().createEvent(IScheduleMonthEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleMonthEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleMonthEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleMonthEvent.class, taskList);
            }
        } else if (TimeUtils.Hour == timeInfo.getPeriodType())
        {
            eventClass = IScheduleHourEvent.class;
            IScheduleHourEvent event = EventManager.getInstance().createEvent(IScheduleHourEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleHourEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleHourEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleHourEvent.class, taskList);
            }
        } else if (TimeUtils.Minute == timeInfo.getPeriodType())
        {
            eventClass = IScheduleMinuteEvent.class;
            IScheduleMinuteEvent event = EventManager.getInstance().createEvent(IScheduleMinuteEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleMinuteEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleMinuteEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleMinuteEvent.class, taskList);
            }
        } else if (TimeUtils.Second == timeInfo.getPeriodType())
        {
            eventClass = IScheduleSecondEvent.class;
            IScheduleSecondEvent event = EventManager.getInstance().createEvent(IScheduleSecondEvent.class, false);
            eventInfo = new EventTimeInfo(event, timeInfo.getOpenTime(), timeInfo.getCloseTime(),
                    timeInfo.getPeriodType(), timeInfo.getPeriodCount(), timeInfo.getTimerList());

            if (!TimerMgr.getTimerMgr().addEventTimer(IScheduleSecondEvent.class, eventInfo, taskListener))
                return null;

            taskList = taskMaps.get(IScheduleSecondEvent.class);
            if (null == taskList)
            {
                taskList = new ArrayList<TaskInfo>();
                taskMaps.put(IScheduleSecondEvent.class, taskList);
            }
        } else
        {
            // Any other period value throws here, before any timer, handler or task is created.
            throw new UnsupportedOperationException("Unsupported PeriodType TimeEvent");
        }

        // 保存任务处理回调
        TaskCallbackHandler handler = new TaskCallbackHandler(timeInfo.getTimerList(), eventClass);
        // The handler is built from the same getTimerList() result that went into the
        // EventTimeInfo, so cancel targets the pairs registered above.
        this.handlerList.add(handler);

        // 保存任务
        TaskInfo info = new TaskInfo();
        // The runnable captures whichever interceptor is set at this moment.
        info.taskRun = new TaskRunnable(task, intereptor);
        info.timeInfo = timeInfo;
        info.eventInfo = eventInfo;
        // Tasks of one period class share this list, and executeTask walks it in registration
        // order.
        taskList.add(info);

        logger.debug("registerScheduleTask task {} timeInfo {}", task, timeInfo.toString());
        return handler;
    }

    /**
     * Registers a task that fires once at the absolute time timer. Each such task gets its own
     * index, carried as the TimerPair status, so executeTask can tell apart tasks due at the same
     * moment.
     */
    public synchronized TaskCallbackHandler registerOnceTimeTask(Task task, long timer)
    {
        // 获取待执行的一次性任务列表
        List<TaskInfo> taskList = taskMaps.get(IOnceTimeEvent.class);
        if (null == taskList)
        {
            taskList = new ArrayList<TaskInfo>();
            taskMaps.put(IOnceTimeEvent.class, taskList);
        }

        // 更新一次性任务index,TimerPair.status做index，取列表中最后一个任务的index加1
        int statusIndex = 0;
        // The index is one more than the last stored task's index, not a count. With indexes 0, 1
        // and 4 stored, the next task gets 5. An empty list starts again at 0, so indexes are
        // reused once all pending one-time tasks have fired.
        if (!taskList.isEmpty())
            statusIndex = taskList.get(taskList.size() - 1).index + 1;

        // 创建一次性定时事件
        IOnceTimeEvent event = EventManager.getInstance().createEvent(IOnceTimeEvent.class, false);
        List<TimerPair> timerList = new ArrayList<>();
        TimerPair pair = new TimerPair();
        pair.timer = timer;
        pair.status = statusIndex;
        timerList.add(pair);
        // Open time, close time, period type and count are all 0 for a one-time event; only its
        // single pair matters.
        EventTimeInfo timeInfo = new EventTimeInfo(event, 0, 0, 0, 0, timerList);

        // 定时事件注册到定时轮
        if (!TimerMgr.getTimerMgr().addEventTimer(IOnceTimeEvent.class, timeInfo, taskListener))
        {
            // On failure no task or handler is kept, though a list created above stays in taskMaps
            // empty.
            return null;
        }

        logger.debug("registerOnceTimeTask timer {} success index {}", TimeUtils.getInstance().getTimeString(timer),
                statusIndex);

        // 保存任务的回调处理Handler
        TaskCallbackHandler handler = new TaskCallbackHandler(timerList, IOnceTimeEvent.class);
        this.handlerList.add(handler);

        // 保存创建的新任务
        TaskInfo info = new TaskInfo();
        info.taskRun = new TaskRunnable(task, intereptor);
        // 一次性唯一定时方便获取index
        info.timeInfo = new TaskTimeInfo(0, timer + 10, 0, 0, timerList);
        // 用于计算下一个一次性任务的index
        info.index = statusIndex;
        taskList.add(info);

        return handler;
    }

    /**
     * Removes every stored TaskInfo whose task equals the given one, across all event classes, and
     * drops classes left with no tasks. It always returns true. Only the stored entries go:
     * TimerMgr and handlerList are not touched here, so a timer that still fires finds no matching
     * task and runs nothing.
     */
    public synchronized boolean cancelTask(Task task)
    {
        Iterator<Map.Entry<Class<? extends ITimeEvent>, List<TaskInfo>>> iter = taskMaps.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<Class<? extends ITimeEvent>, List<TaskInfo>> entry = iter.next();
            Iterator<TaskInfo> taskIter = entry.getValue().iterator();

            while (taskIter.hasNext())
            {
                TaskInfo info = taskIter.next();
                // Matching uses equals, so a Task registered several times loses all its
                // registrations at once.
                if (info.taskRun.task.equals(task))
                {
                    taskIter.remove();
                }
            }

            if (entry.getValue().isEmpty())
            {
                iter.remove();
            }
        }

        return true;
    }

    /**
     * Runs the tasks stored under source whose pair has the given status and whose time matches
     * timer according to TimeUtils.isSameTime. The cast is unchecked, so any other class simply
     * finds no list and returns.
     */
    public synchronized void executeTask(Class<? extends IEvent> source, long timer, int status)
    {
        @SuppressWarnings("unchecked")
        Class<? extends ITimeEvent> curSource = (Class<? extends ITimeEvent>) source;
        List<TaskInfo> taskList = taskMaps.get(curSource);
        if (null == taskList)
            return;

        // One-time tasks use status as their index, so a call matches at most the task holding
        // that index. The matched task is removed right after it runs.
        if (curSource == IOnceTimeEvent.class)
        {
            // 处理一次性任务，一次性任务直接取出
            for (int i = 0; i < taskList.size();)
            {
                TaskInfo info = taskList.get(i);
                boolean incFlag = true;
                for (final TimerPair pair : info.timeInfo.getTimerList())
                {
                    if (pair.status != status)
                        continue;

                    if (TimeUtils.getInstance().isSameTime(pair.timer, timer, info.timeInfo.getPeriodCount(),
                            info.timeInfo.getPeriodType()))
                    {
                        info.taskRun.run();

                        logger.debug("OnceTimeEvent trigger timer {} index {}",
                                TimeUtils.getInstance().getTimeString(timer), status);
                        // 删除已经触发的事件
                        taskList.remove(i);

                        incFlag = false;
                        break;
                    }
                }

                // i advances only when nothing was removed, because remove(i) shifts the next task
                // into slot i.
                if (incFlag)
                {
                    i++;
                }
            }
        } else
        {
            // 处理定时任务
            for (int i = 0; i < taskList.size(); /* ;循环时i++ */)
            {
                TaskInfo info = taskList.get(i);
                // A nonzero close time at or before the logical now expires the task. It is
                // removed before any timer check, and continue skips ++i because the list has
                // shifted. A close time of 0 means no end.
                if (info.timeInfo.getCloseTime() != 0 && info.timeInfo.getCloseTime() <= this.GetLogicalMillis())
                {
                    // 任务过期删除
                    taskList.remove(i);
                    logger.debug("ScheduleTime run over closeTime {} now {}",
                            TimeUtils.getInstance().getTimeString(info.timeInfo.getCloseTime()),
                            TimeUtils.getInstance().getTimeString(this.GetLogicalMillis()));
                    continue;
                }

                for (final TimerPair pair : info.timeInfo.getTimerList())
                {
                    if (pair.status != status)
                        continue;

                    // 触发与当前时间匹配的定时
                    if (TimeUtils.getInstance().isSameTime(pair.timer, timer, info.timeInfo.getPeriodCount(),
                            info.timeInfo.getPeriodType()))
                    {
                        // init comes first so the task sees which pair fired.
                        info.taskRun.init(pair.timer, pair.status);
                        info.taskRun.run();

                        // 更新定时
                        while (pair.timer <= timer)
                        {
                            // 获取指定时间经过周期后的时间
                            pair.timer = TimeUtils.getInstance().getNextTime(pair.timer, info.timeInfo.getPeriodCount(),
                                    info.timeInfo.getPeriodType());
                        }

                        // 超出关闭时间不再添加
                        if (info.timeInfo.getCloseTime() != 0 && pair.timer >= info.timeInfo.getCloseTime())
                        {
                            logger.debug("after executeTask run without next timer {} closeTime {} ",
                                    TimeUtils.getInstance().getTimeString(pair.timer),
                                    TimeUtils.getInstance().getTimeString(info.timeInfo.getCloseTime()));
                            continue;
                        }

                        // 重新注册时间事件
                        logger.debug("after executeTask add next ScheduleTimer "
                                + TimeUtils.getInstance().getTimeString(pair.timer));
                        // The task's stored eventInfo is handed to TimerMgr again under the same
                        // class; the boolean result is not checked.
                        TimerMgr.getTimerMgr().addEventTimer(curSource, info.eventInfo, taskListener);
                    }
                }
                ++i;
            }
        }
    }

    /**
     * The base-time methods only forward to TimeUtils. Its logical millis are the "now" that
     * executeTask uses for close-time checks.
     */
    public void SetBaseTime(long expectTime)
    {
        TimeUtils.getInstance().SetBaseTime(expectTime);
    }

    public void SetBaseTime(int year, int month, int day, int hour, int minute, int second)
    {
        TimeUtils.getInstance().SetBaseTime(year, month, day, hour, minute, second);
    }

    public void ClearBaseTime()
    {
        TimeUtils.getInstance().ClearBaseTime();
    }

    private long GetLogicalMillis()
    {
        return TimeUtils.getInstance().GetLogicalMillis();
    }

    /**
     * Counts stored TaskInfo entries over all classes, so a task registered twice counts twice.
     * One-time tasks leave the count once they fire; recurring ones leave it only when found
     * expired or when cancelled.
     */
    public int getAllTaskCount()
    {
        int taskCount = 0;
        for (List<TaskInfo> taskList : this.taskMaps.values())
        {
            taskCount += taskList.size();
        }
        return taskCount;
    }
}
