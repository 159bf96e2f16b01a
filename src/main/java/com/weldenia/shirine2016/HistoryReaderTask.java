package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file on the model's executor and re-ranks on the model's handler.
 * Afterwards the history holds the file's records, followed by the choices made since the read
 * was queued that the file does not hold yet. A missing file leaves the history as it is.
 */
final class HistoryReaderTask implements Runnable {
    private final ActivityChooserModel model;

    HistoryReaderTask(ActivityChooserModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        List<HistoricalRecord> read = new ArrayList<HistoricalRecord>();
        FileInputStream in;
        try {
            in = model.mContext.openFileInput(model.mHistoryFileName);
        } catch (FileNotFoundException e) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                    read.add(new HistoricalRecord(
                            ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
                            Long.parseLong(parser.getAttributeValue(null, "time")),
                            Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(ActivityChooserModel.TAG, "Error reading historical record file: " + model.mHistoryFileName, e);
            return;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        synchronized (model.mInstanceLock) {
            for (Object record : model.mHistory) {
                if (!read.contains(record)) {
                    read.add((HistoricalRecord) record);
                }
            }
            model.mHistory.clear();
            model.mHistory.addAll(read);
        }
        model.mHandler.post(new Runnable() {
            @Override
            public void run() {
                model.updateModel();
            }
        });
    }
}
