/*
 * These are Robolectric tests of ActivityChooserModel. They cover ranking share targets by how
 * often each was chosen and keeping that history in an XML file. They also cover merging a choice
 * made before the file is read with the records already in it, notifying observers when the
 * resolved targets change, and handing the chosen intent to a choose listener. Each test uses its
 * own history name.
 */
package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityChooserModelTest {
    /**
     * This builds a resolve entry for an activity of the given name in one fixed package, which is
     * enough for the package manager shadow to offer it as a target.
     */
    private static ResolveInfo target(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.share";
        info.activityInfo.name = name;
        return info;
    }

    /** A text share that the target "Mail" takes. */
    private static Intent sendToMail(Context context) {
        // The shadow is told that this exact intent resolves to Mail; a test can add more targets
        // for the same intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("Mail"));
        return send;
    }

    @Test
    public void ranksTheTargetChosenMoreOftenFirstAndKeepsItInTheHistoryFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent send = sendToMail(context);
        // Chat is registered after Mail, so with no history Mail, the first one resolved, is the
        // default.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("Chat"));
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, "share_history");
        model.setIntent(send);
        // Each index refers to the order at the time of that call. After the three choices, Chat
        // has two and Mail one, so Chat ranks first.
        assertEquals("Mail", model.getDefaultActivity().activityInfo.name);
        model.chooseActivity(1); // Chat, which now ranks first
        model.chooseActivity(0); // Chat
        model.chooseActivity(1); // Mail
        assertEquals("Chat", model.getDefaultActivity().activityInfo.name);

        // Another instance on the same file (share_history.xml) reads the history back.
        ActivityChooserModel again = ActivityChooserModel.getInstance(context, "share_history.xml");
        again.setIntent(send);
        // The history is read back off the main thread. The loop therefore idles the main looper
        // up to 500 times, 10 ms apart, until Chat leads; the assertion below fails if it never
        // does.
        for (int i = 0; i < 500 && !"Chat".equals(again.getDefaultActivity().activityInfo.name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Chat", again.getDefaultActivity().activityInfo.name);
        assertEquals("Mail", again.getActivity(1).activityInfo.name);
    }

    @Test
    public void aChoiceMadeBeforeTheHistoryIsReadKeepsTheOldRecordsAndTheNewOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent send = sendToMail(app);
        // The five hand-written records have times 1 to 5 and weight 1.0; the same values are
        // collected in expected, in file order.
        List<HistoricalRecord> expected = new ArrayList<HistoricalRecord>();
        try (Writer out = new OutputStreamWriter(app.openFileOutput("early_choice.xml", 0), "UTF-8")) {
            out.write("<historical-records>");
            for (int i = 1; i <= 5; i++) {
                expected.add(new HistoricalRecord(new ComponentName("org.example.share", "org.example.share.Old"), i, 1.0F));
                // The short package/.Old form is expected to read back as the full
                // org.example.share.Old name.
                out.write("<historical-record activity=\"org.example.share/.Old\" time=\"" + i
                        + "\" weight=\"1.0\" />");
            }
            out.write("</historical-records>");
        }
        // The model's read of the file waits until the choice has been made.
        final CountDownLatch chosen = new CountDownLatch(1);
        // The wrapper returns itself as the application context, so a model that takes the
        // application context still reads through it. Its openFileInput blocks until the latch is
        // released.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                try {
                    chosen.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.openFileInput(name);
            }
        };
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, "early_choice");
        model.setIntent(send);
        // The choice is made while the reader is blocked, so it is in the history before any old
        // record has been read.
        model.chooseActivity(0);
        // The model's fields are read only while holding mInstanceLock, because the reader changes
        // them from another thread.
        synchronized (model.mInstanceLock) {
            // The new record is added last to expected, after the five old ones, which is the
            // order the merge is checked against.
            expected.add((HistoricalRecord) model.mHistory.get(0));
        }
        chosen.countDown();
        boolean written = false;
        // This polls up to 500 times, 10 ms apart, for mCanPersist; the test takes it turning true
        // as the merged history having been written.
        for (int i = 0; i < 500 && !written; i++) {
            Thread.sleep(10);
            synchronized (model.mInstanceLock) {
                written = model.mCanPersist;
            }
        }
        synchronized (model.mInstanceLock) {
            // The expected list holds six records: the five from the file in their order, then the
            // new choice.
            assertEquals(expected, model.mHistory);
        }

        // Reading the written file again gives the same six records, in order and once each.
        new HistoryReaderTask(model).run();
        synchronized (model.mInstanceLock) {
            assertEquals(expected, model.mHistory);
        }
    }

    @Test
    public void anIntentThatNothingResolvesEmptiesTheListAndTellsItsObservers() {
        Context context = RuntimeEnvironment.getApplication();
        Intent send = sendToMail(context);
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, "no_target");
        // counts[0] counts the notifications, and counts[1] keeps the target count seen at the
        // latest one.
        final int[] counts = new int[2];
        model.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                counts[0]++;
                counts[1] = model.getActivityCount();
            }
        });
        // The first intent resolves to Mail and notifies once. The second resolves to nothing and
        // notifies again with no targets, which gives 2 and 0.
        model.setIntent(send);
        model.setIntent(new Intent("org.example.action.NOTHING"));
        assertEquals(2, counts[0]);
        assertEquals(0, counts[1]);
    }

    @Test
    public void aChooseListenerThatLaunchesGetsTheChosenIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent send = sendToMail(context);
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, "listener_choice");
        model.setIntent(send);
        final Intent[] handed = new Intent[1];
        // Returning true reports that the listener has handled the launch itself, so
        // chooseActivity returns null rather than an intent.
        model.setOnChooseActivityListener(intent -> {
            handed[0] = intent;
            return true;
        });
        assertNull(model.chooseActivity(0));
        assertEquals(Intent.ACTION_SEND, handed[0].getAction());
        // The handed intent names the chosen target explicitly, as package plus the resolved
        // activity name.
        assertEquals(new ComponentName("org.example.share", "Mail"), handed[0].getComponent());
    }
}
