/*
 * Holds two per-minute arrays for one day: recording types and event flags, index i being minute i
 * after midnight.
 */
package com.tallazo.security.model;

/**
 * Recordings of one timeline row (one day of one recording index): for every minute of the day
 * the recording type (0 = none) and the event flags.
 */
public class TimeSegment {
    /**
     * Index 90 is 01:30, and the last index, 1439, is 23:59.
     */
    public static final int MINUTES_PER_DAY = 1440;

    private final byte[] recordData;
    private final byte[] eventData;

    public TimeSegment() {
        this(new byte[MINUTES_PER_DAY], new byte[MINUTES_PER_DAY]);
    }

    public TimeSegment(byte[] recordData, byte[] eventData) {
        // The arrays are kept without copying, and the getters return them as they are, so writes
        // through either one change the segment.
        this.recordData = recordData;
        this.eventData = eventData;
    }

    /**
     * @return Recording type per minute of the day, 0 = no recording
     */
    public byte[] getRecordData() {
        return recordData;
    }

    /**
     * @return Event flags per minute of the day, 0 = no event
     */
    public byte[] getEventData() {
        return eventData;
    }
}
