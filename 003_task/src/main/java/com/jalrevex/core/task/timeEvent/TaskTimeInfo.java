/*
 * Holds when a task is triggered: an open and close time, a period type and count, and a list of
 * timer/status pairs. The constructor puts the given pairs into the object's own list. compare
 * orders two instances field by field: open time, then close time, period type, period count, list
 * length, and finally each pair's timer and status in turn. toString renders all times through
 * TimeUtils.
 */
package com.jalrevex.core.task.timeEvent;

import com.jalrevex.core.timer.TimeUtils;
import com.jalrevex.core.timer.event.TimerPair;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 任务触发的时间信息
 * @package : com.jalrevex.core.task.timeEvent
 */
public class TaskTimeInfo {
    private long openTime;
    private long closeTime;
    private int periodType;
    private int periodCount;
    private List<TimerPair> timerList = new ArrayList<>();
    public int compare(TaskTimeInfo other){
        if(this.equals(other) || this == other){
            return 0;
        }
        // The first field that differs decides the result; later fields are not read.
        if(openTime != other.openTime){
            return Long.compare(openTime, other.openTime);
        }
        if(closeTime != other.closeTime){
            return Long.compare(closeTime, other.closeTime);
        }
        if(periodType != other.periodType){
            // Plain int subtraction: a periodType of 3 against 1 gives 2, so this instance sorts
            // after the other.
            return periodType - other.periodType;
        }
        if(periodCount != other.periodCount){
            return periodCount - other.periodCount;
        }
        if(timerList.size() != other.timerList.size()){
            return timerList.size() - other.timerList.size();
        }
        // Both lists have the same size here, so indexing the other list by i stays in bounds.
        for(int i = 0; i < timerList.size(); i++){
            if(timerList.get(i).timer != other.timerList.get(i).timer){
                return Long.compare(timerList.get(i).timer, other.getTimerList().get(i).timer);
            }
            if(timerList.get(i).status != other.timerList.get(i).status){
                return timerList.get(i).status - other.getTimerList().get(i).status;
            }
        }
        return 0;
    }
    public TaskTimeInfo(long openTime, long closeTime, int periodType, int periodCount, List<TimerPair> timerList) {
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.periodType = periodType;
        this.periodCount = periodCount;
        // A null timerList argument makes addAll throw NullPointerException.
        this.timerList.addAll(timerList);
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getCloseTime() {
        return closeTime;
    }

    public int getPeriodType() {
        return periodType;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter later compare and
     * toString results.
     */
    public List<TimerPair> getTimerList() {
        return timerList;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    public void setCloseTime(long closeTime) {
        this.closeTime = closeTime;
    }

    @Override
    public String toString() {
        String result = String.format("TaskTimeInfo: openTime %s closeTime %s periodType %d count %d, timerList is ",
                TimeUtils.getInstance().getTimeString(openTime),
                TimeUtils.getInstance().getTimeString(closeTime),
                this.periodType,
                this.periodCount);
        // Pairs are appended one after another with no separator between entries.
        for (int i = 0; i < timerList.size(); i++) {
            result += String.format("timer: %s, status : %d",
                    TimeUtils.getInstance().getTimeString(timerList.get(i).timer),
                    timerList.get(i).status);
        }
        return result;
    }
}
