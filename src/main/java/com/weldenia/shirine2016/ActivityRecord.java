package com.weldenia.shirine2016;

import android.content.pm.ResolveInfo;

/**
 * One activity of the model's list with the weight its history gives it; heavier sorts first.
 */
final class ActivityRecord implements Comparable<ActivityRecord> {
    final ResolveInfo resolveInfo;

    float weight;

    ActivityRecord(ActivityChooserModel model, ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    @Override
    public int compareTo(ActivityRecord other) {
        return Float.compare(other.weight, weight);
    }
}
