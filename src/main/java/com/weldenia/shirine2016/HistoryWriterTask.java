/*
 * Serializes the history as a historical-records XML document of historical-record elements, each
 * with activity, time and weight attributes, the form HistoryReaderTask parses back.
 */
package com.weldenia.shirine2016;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the history as it stands when the task runs to the model's history file, on the model's
 * executor; afterwards the model may persist (and so re-read) again.
 */
final class HistoryWriterTask implements Runnable {
    private final ActivityChooserModel model;

    HistoryWriterTask(ActivityChooserModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoricalRecord> records;
        synchronized (model.mInstanceLock) {
            // The history is copied under the lock and written from the copy, so the slow file
            // write holds no lock; choices added after the copy are not in this file.
            records = new ArrayList<HistoricalRecord>(model.mHistory);
        }
        FileOutputStream out = null;
        try {
            out = model.mContext.openFileOutput(model.mHistoryFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");
            for (HistoricalRecord record : records) {
                serializer.startTag(null, "historical-record");
                // Attributes match what HistoryReaderTask parses: the flattened component name,
                // and time and weight as decimal strings.
                serializer.attribute(null, "activity", record.activity.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }
            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (IOException e) {
            Log.e(ActivityChooserModel.TAG, "Error writing historical record file: " + model.mHistoryFileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            synchronized (model.mInstanceLock) {
                // In finally, so mCanPersist becomes true whether the write succeeded or failed;
                // it is set under the same lock that guards the history.
                model.mCanPersist = true;
            }
        }
    }
}
