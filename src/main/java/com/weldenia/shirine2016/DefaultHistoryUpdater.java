/*
 * Recomputes every weight from scratch on each update. Weights reset to zero, each history record
 * adds its weight to the activity its component names, and the list is then sorted heaviest first
 * by ActivityRecord's compare.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the summed weights of its history records and sorts the heaviest
 * first; activities of equal weight keep their order.
 */
final class DefaultHistoryUpdater implements HistoryUpdater {
    private final Map<ComponentName, ActivityRecord> records = new HashMap<ComponentName, ActivityRecord>();

    DefaultHistoryUpdater(ActivityChooserModel model) {
    }

    @Override
    public void update(List activities, List history) {
        records.clear();
        for (Object o : activities) {
            ActivityRecord record = (ActivityRecord) o;
            record.weight = 0.0F;
            // Keyed by package and class name, which is the component a history record names.
            records.put(new ComponentName(record.resolveInfo.activityInfo.packageName,
                    record.resolveInfo.activityInfo.name), record);
        }
        for (Object o : history) {
            HistoricalRecord historical = (HistoricalRecord) o;
            ActivityRecord record = records.get(historical.activity);
            // History of activities not in the list is skipped; records of 1.0 and 0.5 for one
            // activity give it 1.5.
            if (record != null) {
                record.weight += historical.weight;
            }
        }
        // Sorts the caller's list in place.
        Collections.sort(activities);
    }
}
