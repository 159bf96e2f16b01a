package com.weldenia.shirine2016;

import java.util.List;

/**
 * Re-ranks the activity records from the history records.
 */
interface HistoryUpdater {
    void update(List activities, List history);
}
