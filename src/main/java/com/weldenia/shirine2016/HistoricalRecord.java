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
}
