package com.sina.sinavideo.core.http;

/**
 * 优先级任务
 * 
 */
public abstract class PriorityTask implements Comparable, Runnable {
    /** 优先级. */
    private int priority;

    /**
     * Instantiates a new priority task.
     */
    public PriorityTask() {
        // Tasks built without a priority rank at 0.
        priority = 0;
    }

    /**
     * Instantiates a new priority task.
     * 
     * @param priority 优先级 越大越高
     */
    public PriorityTask(final int priority) {
        this.priority = priority;
    }

    /**
     * Compare task.
     * 
     * @param o the task
     * 
     * @return the int
     */
    @Override
    public int compareTo(final Object o) {
        // A larger priority sorts first. Example: with 5 against 2 the call returns 2 - 5 = -3, so
        // 5 runs first. Priorities must stay small enough that their difference fits in an int.
        return ((PriorityTask) o).priority - this.priority;
    }

}
