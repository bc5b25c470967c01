package com.sina.sinareader.common.model;

/**
 * Public-field holder; a new record starts zeroed, unsynced, with a null label.
 */
public final class FeedStatsRecord {
    public String label;
    public int itemCount;
    public int pageCount;
    public long lastUpdated;
    public boolean synced;
    public int version;
}
