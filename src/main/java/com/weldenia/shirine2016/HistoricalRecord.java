package com.weldenia.shirine2016;

import android.content.ComponentName;

/**
 * One past choice: which activity, when, and how much it weighs.
 */
final class HistoricalRecord {
    final ComponentName activity;

    final long time;

    final float weight;

    HistoricalRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /** Records are equal when activity, time and weight all match, as a read-back record does. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HistoricalRecord)) {
            return false;
        }
        HistoricalRecord other = (HistoricalRecord) o;
        return activity.equals(other.activity) && time == other.time && weight == other.weight;
    }

    @Override
    public int hashCode() {
        return (activity.hashCode() * 31 + Long.hashCode(time)) * 31 + Float.hashCode(weight);
    }
}
