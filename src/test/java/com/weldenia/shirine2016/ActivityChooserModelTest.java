package com.weldenia.shirine2016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityChooserModelTest {
    private static ResolveInfo target(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.share";
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void ranksTheTargetChosenMoreOftenFirstAndKeepsItInTheHistoryFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("Mail"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, target("Chat"));
        ActivityChooserModel model = ActivityChooserModel.getInstance(context, "share_history");
        model.setIntent(send);
        assertEquals("Mail", model.getDefaultActivity().activityInfo.name);
        model.chooseActivity(1); // Chat, which now ranks first
        model.chooseActivity(0); // Chat
        model.chooseActivity(1); // Mail
        assertEquals("Chat", model.getDefaultActivity().activityInfo.name);

        // Another instance on the same file (share_history.xml) reads the history back.
        ActivityChooserModel again = ActivityChooserModel.getInstance(context, "share_history.xml");
        again.setIntent(send);
        for (int i = 0; i < 500 && !"Chat".equals(again.getDefaultActivity().activityInfo.name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Chat", again.getDefaultActivity().activityInfo.name);
        assertEquals("Mail", again.getActivity(1).activityInfo.name);
    }
}
