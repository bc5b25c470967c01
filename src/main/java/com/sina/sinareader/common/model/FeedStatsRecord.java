package com.sina.sinareader.common.model;

/**
 * Public-field holder; a new record starts zeroed, its index unfinished, with a null uid.
 */
public final class FeedStatsRecord {
    public String uid;
    public int completedArticleCounts;
    public int downloadArticleCounts;
    public long currentIndex;
    public boolean indexFinished;
    public int downloadState;
}
