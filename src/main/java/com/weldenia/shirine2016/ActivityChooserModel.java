/*
 * Keeps a shared list of the activities that can handle an intent, together with a history of past
 * choices, and passes both to a history updater whenever either changes. getInstance returns one
 * model per history-file argument from a static registry, and on a model's first call it queues a
 * background read when a file name is set. setIntent fills the list from the package manager.
 * chooseActivity and setDefaultActivity each add a history record, which prunes the history,
 * queues a background write and updates the model before observers are notified. mInstanceLock
 * guards instance state, sLock guards the registry, and every read and write shares one executor.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable {
    static final String TAG;

    private static final Object sLock;

    /**
     * Maps each historyFile argument of getInstance, as passed and before ".xml" is appended, to
     * its single model; guarded by sLock.
     */
    private static final Map sRegistry;

    /**
     * One worker thread serves every model, so queued history reads and writes run one at a time
     * in the order they were queued.
     */
    private static final Executor sExecutor;

    /**
     * Guards this instance's activity list, history and flags; getInstance takes it while already
     * holding sLock.
     */
    final Object mInstanceLock;

    private final List mActivities;

    final List mHistory;

    private HistoryUpdater mHistoryUpdater;

    /**
     * Largest number of history records kept; pruneHistory drops the oldest records beyond it.
     */
    private int mHistorySize;

    /**
     * getInstance queues a read only while this flag and mCanPersist are both true, and clears
     * this flag when it does.
     */
    private boolean mReadShouldRefresh;

    private boolean mHistoryLoaded;

    final Context mContext;

    /**
     * Set when the history has changed and may be written; cleared when a write is queued.
     */
    boolean mCanPersist;

    final Handler mHandler;

    final String mHistoryFileName;

    private Intent mIntent;

    private ChooseActivityListener mChooseListener;

    private ActivityChooserModel(Context context, String historyFile) {
        super();
        this.mInstanceLock = new Object();
        this.mActivities = new ArrayList();
        this.mHistory = new ArrayList();
        this.mHistoryUpdater = new DefaultHistoryUpdater(this);
        this.mHistorySize = 50;
        this.mReadShouldRefresh = true;
        this.mHistoryLoaded = false;
        this.mCanPersist = true;
        // The no-argument Handler binds to the Looper of the thread that constructs the model, so
        // that thread must have one.
        this.mHandler = new Handler();
        this.mContext = context.getApplicationContext();
        // A non-empty name gets ".xml" appended unless it already ends with it, so "recents"
        // becomes "recents.xml"; a null or empty name is kept, and then no read or write task is
        // ever queued.
        if (!TextUtils.isEmpty(historyFile) && !historyFile.endsWith(".xml")) {
            historyFile = (new StringBuilder()).append(historyFile)
                    .append(".xml").toString();
        }
        this.mHistoryFileName = historyFile;
    }

    public static ActivityChooserModel getInstance(
            Context context, String historyFile) {
        ActivityChooserModel model;
        synchronized (sLock) {
            // The lookup uses the raw argument, so "recents" and "recents.xml" give two separate
            // models even though both end up with the same file name.
            model = (ActivityChooserModel) sRegistry
                    .get(historyFile);
            if (model == null) {
                model = new ActivityChooserModel(
                        context, historyFile);
                sRegistry.put(historyFile, model);
            }
            synchronized (model.mInstanceLock) {
                // Both flags start true, so the first call for a new model always takes this
                // branch and sets mHistoryLoaded, even when no file name is set.
                if (model.mReadShouldRefresh
                        && model.mCanPersist) {
                    model.mReadShouldRefresh = false;
                    model.mHistoryLoaded = true;
                    if (!TextUtils
                            .isEmpty(model
                                    .mHistoryFileName)) {
                        sExecutor.execute(new HistoryReaderTask(
                                model));
                    }
                }
            }
        }
        return model;
    }

    private boolean addHistoricalRecord(
            HistoricalRecord record) {
        boolean added;
        synchronized (mInstanceLock) {
            added = mHistory.add(record);
            if (added) {
                // Marked as changed before pruning, so the write step below finds mCanPersist
                // true.
                mCanPersist = true;
                pruneHistory();
                // Java monitors are reentrant, so taking mInstanceLock again while it is already
                // held does not block.
                synchronized (mInstanceLock) {
                    // getInstance sets mHistoryLoaded on a model's first call, so a model obtained
                    // through it passes this check.
                    if (!mHistoryLoaded) {
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    }
                    // Write the changed history in the background
                    if (mCanPersist) {
                        mCanPersist = false;
                        // With mCanPersist now cleared, later getInstance calls queue no read
                        // until mCanPersist is set again, even though mReadShouldRefresh is true.
                        mReadShouldRefresh = true;
                        if (!TextUtils.isEmpty(mHistoryFileName)) {
                            sExecutor.execute(new HistoryWriterTask(
                                    this));
                        }
                    }
                }
                // Updates and notifies only after pruning and queuing the write, still under the
                // lock.
                updateModel();
            }
        }
        return added;
    }

    /**
     * Re-ranks the activities by history, unless no activities are known or no updater is set,
     * and notifies observers.
     */
    final void updateModel() {
        synchronized (mInstanceLock) {
            if (mHistoryUpdater != null
                    && !mActivities.isEmpty()) {
                mHistoryUpdater.update(mActivities,
                        Collections.unmodifiableList(mHistory));
            }
            // Observers are notified while mInstanceLock is held.
            notifyChanged();
        }
    }

    /**
     * Called by addHistoricalRecord with mInstanceLock held; records are appended, so index 0 is
     * the oldest. With 53 records and a cap of 50, excess is 3 and the first three are removed; at
     * or under the cap nothing changes.
     */
    final void pruneHistory() {
        List<?> list = mHistory;
        int excess = list.size() - mHistorySize;
        if (excess > 0) {
            mCanPersist = true;
            for (int j = 0; j < excess; j++) {
                list.remove(0);
            }
        }
    }

    public final int getActivityCount() {
        synchronized (mInstanceLock) {
            return mActivities.size();
        }
    }

    /**
     * Matches by reference rather than equals, so only a ResolveInfo taken from this model, such
     * as one returned by getActivity, is found; any other gives -1.
     */
    public final int getActivityIndex(ResolveInfo resolveInfo) {
        List list = mActivities;
        int count = list.size();
        for (int index = 0; index < count; index++) {
            if (((ActivityRecord) list.get(index)).resolveInfo == resolveInfo) {
                return index;
            }
        }
        return -1;
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to count - 1.
     */
    public final ResolveInfo getActivity(int index) {
        synchronized (mInstanceLock) {
            return ((ActivityRecord) mActivities.get(index)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent) {
        synchronized (mInstanceLock) {
            // Passing the same Intent object again does nothing at all, while a different but
            // equal Intent is queried again.
            if (mIntent != intent) {
                mIntent = intent;
                mActivities.clear();
                if (mIntent != null) {
                    List<ResolveInfo> resolveInfos = mContext.getPackageManager()
                            .queryIntentActivities(mIntent, 0);
                    int count = resolveInfos.size();
                    for (int index = 0; index < count; index++) {
                        ResolveInfo resolveInfo = resolveInfos.get(index);
                        mActivities.add(new ActivityRecord(
                                this, resolveInfo));
                    }
                    updateModel();
                } else {
                    // notifyChanged alone gives the same result as updateModel here, because
                    // updateModel skips the updater when the list is empty.
                    notifyChanged();
                }
            }
        }
    }

    public final void setOnChooseActivityListener(
            ChooseActivityListener listener) {
        mChooseListener = listener;
    }

    /**
     * Returns a copy of the current intent, made explicit for the activity at index. The listener
     * gets a further copy, so changes it makes do not reach the returned intent. When the listener
     * does not take over, a history record of weight 1.0 is added.
     */
    public final Intent chooseActivity(int index) {
        ActivityRecord record = (ActivityRecord) mActivities.get(index);
        ComponentName componentName = new ComponentName(
                record.resolveInfo.activityInfo.packageName,
                record.resolveInfo.activityInfo.name);
        Intent intent = new Intent(mIntent);
        intent.setComponent(componentName);
        // The listener may take over the launch
        if (mChooseListener != null) {
            Intent choiceIntent = new Intent(intent);
            if (mChooseListener.onChooseActivity(choiceIntent)) {
                // Returning null tells the caller the listener handled the launch; no history
                // record is added in that case.
                return null;
            }
        }
        addHistoricalRecord(new HistoricalRecord(
                componentName, System.currentTimeMillis(), 1.0F));
        return intent;
    }

    /**
     * Returns whatever entry is first after the last update, or null when the list is empty.
     */
    public final ResolveInfo getDefaultActivity() {
        List list = mActivities;
        ResolveInfo defaultActivity;
        synchronized (mInstanceLock) {
            if (!mActivities.isEmpty()) {
                defaultActivity = ((ActivityRecord) list.get(0)).resolveInfo;
            } else {
                defaultActivity = null;
            }
        }
        return defaultActivity;
    }

    public final void setDefaultActivity(int index) {
        List list = mActivities;
        float weight;
        ActivityRecord record = (ActivityRecord) list
                .get(index);
        // list.get(0) throws when the list is empty, as well as for an index out of range.
        ActivityRecord first = (ActivityRecord) list.get(0);
        // Weigh the chosen activity above the current first one
        if (first != null) {
            // For example, a first weight of 3.0 and a chosen weight of 1.0 give 3.0 - 1.0 + 5.0 =
            // 7.0. If index is 0, record and first are the same entry, so the weight is 5.0.
            weight = first.weight - record.weight + 5.0F;
        } else {
            weight = 1.0F;
        }
        ComponentName componentName = new ComponentName(
                record.resolveInfo.activityInfo.packageName,
                record.resolveInfo.activityInfo.name);
        long time = System.currentTimeMillis();
        addHistoricalRecord(new HistoricalRecord(
                componentName, time, weight));
    }

    static {
        TAG = ActivityChooserModel.class.getSimpleName();
        sLock = new Object();
        sRegistry = new HashMap();
        sExecutor = Executors.newSingleThreadExecutor();
    }
}
